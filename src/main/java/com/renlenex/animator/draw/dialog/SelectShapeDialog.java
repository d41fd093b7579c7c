/*
 * Lets the user pick a shape along with its thickness, opacity and stroke setting. Opacity is
 * shown as a percentage on its bar but carried in the extras as 0-255, converted on the way in and
 * on the way out. Both bars report to onValueChanged, which only refreshes the matching label;
 * onCreate calls it once per bar so the labels show the starting values. A tap on a grid cell maps
 * the position through ShapeResources.shapeNames, sets RESULT_OK with the extras and finishes.
 * Leaving any other way returns the default canceled result.
 */
package com.renlenex.animator.draw.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobilelabs.animator.R;
import com.renlenex.animator.draw.shape.ShapeResources;
import com.renlenex.commonsui.seek_bar.FloatSeekBar;

/**
 * Shape chooser. It starts from the previous thickness, opacity and stroke extras; tapping a shape
 * returns its name with the thickness, the opacity (0-255) and the stroke flag, and closes.
 */
public class SelectShapeDialog extends Activity implements AdapterView.OnItemClickListener, FloatSeekBar.OnValueChangedListener {
    private FloatSeekBar thicknessBar;
    private FloatSeekBar opacityBar;
    private TextView thicknessLabel;
    private TextView opacityLabel;
    private CheckBox strokeBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_shape_dialog);
        this.thicknessBar = (FloatSeekBar) findViewById(R.id.shape_thickness);
        this.opacityBar = (FloatSeekBar) findViewById(R.id.shape_opacity);
        this.thicknessLabel = (TextView) findViewById(R.id.shape_thickness_value);
        this.opacityLabel = (TextView) findViewById(R.id.shape_opacity_value);
        this.strokeBox = (CheckBox) findViewById(R.id.shape_stroke);
        // Thickness spans 1 to 128 pixels and opacity 0 to 100 percent, matching the px and %
        // labels.
        this.thicknessBar.setValueInterval(1.0F, 128F);
        this.opacityBar.setValueInterval(0.0F, 100F);
        this.thicknessBar.setOnValueChangedListener(this);
        this.opacityBar.setOnValueChangedListener(this);
        Bundle extras = getIntent().getExtras();
        // The previous thickness comes as a float, or as the int 20 when there were no params.
        Object thickness = extras != null ? extras.get("extra.previous.thickness") : null;
        // Any Number is read as a float; a missing extra or a non-number falls back to 20.
        this.thicknessBar.setValue(thickness instanceof Number ? ((Number) thickness).floatValue() : 20F);
        // Converts 0-255 to percent: the default 255 gives 100, and 128 gives about 50.2.
        this.opacityBar.setValue(getIntent().getIntExtra("extra.previous.opacity", 255) * 100F / 255F);
        this.strokeBox.setChecked(getIntent().getBooleanExtra("extra.previous.stroke", true));
        onValueChanged(this.thicknessBar, this.thicknessBar.getValue(), false);
        onValueChanged(this.opacityBar, this.opacityBar.getValue(), false);
        GridView shapeGrid = (GridView) findViewById(R.id.shape_list);
        shapeGrid.setAdapter(new ShapeAdapter());
        shapeGrid.setOnItemClickListener(this);
    }

    @Override
    public final void onValueChanged(FloatSeekBar seekBar, float value, boolean fromUser) {
        // Any bar other than the thickness bar is taken as the opacity bar. Labels are rounded, so
        // 50.2 shows as 50%.
        if (seekBar == this.thicknessBar) {
            this.thicknessLabel.setText(Math.round(value) + "px");
        } else {
            this.opacityLabel.setText(Math.round(value) + "%");
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        data.putExtra("extra.shape.name", ShapeResources.shapeNames[position]);
        data.putExtra("extra.shape.thickness", this.thicknessBar.getValue());
        // Converts back to 0-255 with rounding: 50 percent is 127.5 and becomes 128. The thickness
        // above is sent unrounded.
        data.putExtra("extra.shape.opacity", Math.round(this.opacityBar.getValue() * 255F / 100F));
        data.putExtra("extra.shape.style", this.strokeBox.isChecked());
        setResult(RESULT_OK, data);
        finish();
    }

    final class ShapeAdapter extends BaseAdapter {
        @Override
        public final int getCount() {
            return ShapeResources.shapeNames.length;
        }

        @Override
        public final Object getItem(int position) {
            return ShapeResources.shapeNames[position];
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as it is; only new cells get the square size and the scale
            // type.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                int size = getResources().getDimensionPixelSize(R.dimen.shape_cell_size);
                imageView = new ImageView(SelectShapeDialog.this);
                imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // Set on every call, since a recycled cell still shows its previous shape.
            imageView.setImageResource(ShapeResources.getDrawableId(ShapeResources.shapeNames[position]));
            return imageView;
        }
    }
}
