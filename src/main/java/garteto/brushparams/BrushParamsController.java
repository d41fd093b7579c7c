/*
 * Builds thickness and opacity slider rows inside the dialog's basic_params group and writes user
 * edits into a shared Brush.Params object, which is then passed to dialog.onBrushParamsChanged.
 * The constructor inflates one row per entry of paramSpecs, then finds each row's seek bar and
 * label by id and attaches the two value listeners. setBrush supplies the params that the
 * listeners and step buttons write into, so it must run before the user edits anything. It also
 * queues updateFromParams to copy the brush's values back into the sliders. StepButtonListener
 * nudges a slider by its spec's step, clamps the result and applies it the same way a drag does.
 */
package garteto.brushparams;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mobilelabs.animator.R;
import com.renlenex.animator.draw.dialog.SelectBrushDialog;
import com.renlenex.commonsui.seek_bar.FloatSeekBar;
import com.renlenex.animator.drawing.brush.Brush;
import com.renlenex.animator.drawing.controller.StrokeTouchController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class BrushParamsController
{

    /**
     * Replaced by setBrush. The seek-bar listeners and step buttons change it in place before
     * handing it to the dialog.
     */
    Brush.Params params;
    /**
     * Gives access to the views and the inflater, and is told about each change to params.
     */
    SelectBrushDialog dialog;
    private ViewGroup basicParamsGroup;
    private ViewGroup opacityGroup;
    private ViewGroup thicknessGroup;
    private FloatSeekBar opacitySeekBar;
    TextView opacityLabel;
    private FloatSeekBar thicknessSeekBar;
    TextView thicknessLabel;
    /**
     * Thickness in pixels runs from 1 to 128 with a step of 1. The id also becomes the view id of
     * the inflated row.
     */
    private final ParamSpec thicknessSpec = new ParamSpec(R.id.brushParam_thickness, R.string.drawing_brush_option_thickness, 1.0F, 128F, 1.0F);
    /**
     * Opacity is shown as a percent from 0 to 100, while params keep alpha from 0 to 255.
     */
    private final ParamSpec opacitySpec = new ParamSpec(R.id.brushParam_opacity, R.string.drawing_brush_option_opacity, 0.0F, 100F, 1.0F);
    /**
     * The array order sets the row order, so thickness appears above opacity.
     */
    private final ParamSpec paramSpecs[];
    /**
     * Stored by setBrush for the visibility check.
     */
    private int brushType;
    private boolean hideHueJitter;
    private final FloatSeekBar.OnValueChangedListener opacityListener;
    private final FloatSeekBar.OnValueChangedListener thicknessListener;

    public BrushParamsController(SelectBrushDialog brushDialog, boolean hideHueJitter)
    {
        // Specs for the other brush parameters; only thickness and opacity are shown.
        new ParamSpec(R.id.brushParam_hardness, R.string.drawing_brush_option_hardness, 0.01F, 2.0F, 0.02F);
        new ParamSpec(R.id.brushParam_spacing, R.string.drawing_brush_option_spacing, 0.02F, 2.0F, 0.01F);
        new ParamSpec(R.id.brushParam_scatter, R.string.drawing_brush_option_scatter, 0.0F, 100F, 1.0F);
        new ParamSpec(R.id.brushParam_sizeJitter, R.string.drawing_brush_option_sizejitter, 0.0F, 1.0F, 0.01F);
        new ParamSpec(R.id.brushParam_angle, R.string.drawing_brush_option_angle, 0.0F, 359F, 1.0F);
        new ParamSpec(R.id.brushParam_angleJitter, R.string.drawing_brush_option_anglejitter, 0.0F, 180F, 1.0F);
        new ParamSpec(R.id.brushParam_squish, R.string.drawing_brush_option_squish, 0.01F, 1.0F, 0.01F);
        new ParamSpec(R.id.brushParam_hueJitter, R.string.drawing_brush_option_huejitter, 0.0F, 180F, 1.0F);
        paramSpecs = (new ParamSpec[] {
            thicknessSpec, opacitySpec
        });
        new CompoundButton.OnCheckedChangeListener() {

            @Override
            public final void onCheckedChanged(CompoundButton button, boolean checked)
            {
                switch (button.getId())
                {
                case R.id.cb_vary_thickness:
                    params.setVaryThickness(checked);
                    break;

                case R.id.cb_vary_opacity:
                    params.setVaryOpacity(checked);
                    break;

                case R.id.cb_independent_thickness:
                    StrokeTouchController.scaleWithZoom = checked;
                    break;

                case R.id.cb_auto_orient:
                    params.setAutoOrient(checked);
                    break;

                default:
                    break;
                }
                dialog.onBrushParamsChanged(params);
            }
        };
        opacityListener = new FloatSeekBar.OnValueChangedListener() {

            @Override
            public final void onValueChanged(FloatSeekBar seekBar, float value, boolean fromUser)
            {
                // The label always follows the bar, but params change and the dialog is told only
                // when fromUser is true.
                opacityLabel.setText((new StringBuilder()).append(String.valueOf(Math.round(value))).append("%").toString());
                if (fromUser)
                {
                    // Converts percent to alpha, for example 50 becomes 0.5, then 127.5 times 2
                    // (255F times 0.5), which rounds to 128.
                    params.setAlpha(Math.round(255F * (value / 100F)));
                    dialog.onBrushParamsChanged(params);
                }
            }
        };
        thicknessListener = new FloatSeekBar.OnValueChangedListener() {

            @Override
            public final void onValueChanged(FloatSeekBar seekBar, float value, boolean fromUser)
            {
                // The label rounds, for example 12.6 shows as "13px", but params receive the
                // unrounded float.
                thicknessLabel.setText((new StringBuilder()).append(String.valueOf(Math.round(value))).append("px").toString());
                if (fromUser)
                {
                    params.setThickness(value);
                    dialog.onBrushParamsChanged(params);
                }
            }
        };
        // Assigned after the listeners are created. The listeners read dialog only when they fire,
        // so the order is harmless.
        dialog = brushDialog;
        this.hideHueJitter = hideHueJitter;
        basicParamsGroup = (ViewGroup)brushDialog.findViewById(R.id.basic_params);
        if (params != null)
        {
            applyVisibilityForBrush(brushType);
            updateFromParams(params);
        }
        LayoutInflater layoutInflater = dialog.getLayoutInflater();
        new ArrayList<ParamSpec>().addAll(Arrays.asList(paramSpecs));
        // Fills basic_params with the rows. The lookups below depend on the ids that
        // inflateParamList gives each row.
        inflateParamList(layoutInflater, basicParamsGroup, Arrays.asList(paramSpecs));
        opacityGroup = (ViewGroup)basicParamsGroup.findViewById(R.id.brushParam_opacity);
        thicknessGroup = (ViewGroup)basicParamsGroup.findViewById(R.id.brushParam_thickness);
        // The seek bar and label of both rows share the ids seekBar and txt_progress, so each
        // lookup is scoped to its own row group.
        opacitySeekBar = (FloatSeekBar)opacityGroup.findViewById(R.id.seekBar);
        opacityLabel = (TextView)opacityGroup.findViewById(R.id.txt_progress);
        thicknessSeekBar = (FloatSeekBar)thicknessGroup.findViewById(R.id.seekBar);
        thicknessLabel = (TextView)thicknessGroup.findViewById(R.id.txt_progress);
        // Listeners are attached only after both labels are found, because every callback writes
        // to a label.
        opacitySeekBar.setOnValueChangedListener(opacityListener);
        thicknessSeekBar.setOnValueChangedListener(thicknessListener);
    }

    private void inflateParamList(LayoutInflater inflater, ViewGroup parent, List<ParamSpec> specs)
    {
        // Clearing the group first means repeated calls replace the rows instead of adding
        // duplicates.
        parent.removeAllViews();
        for (ParamSpec spec : specs)
        {
            ViewGroup itemGroup = (ViewGroup)inflater.inflate(R.layout.brush_param_list_item, parent, false);
            // Gives the row the spec id, so findViewById(R.id.brushParam_opacity) in the
            // constructor returns this row.
            itemGroup.setId(spec.id);
            TextView label = (TextView)itemGroup.findViewById(R.id.label);
            label.setText(spec.labelRes);
            FloatSeekBar seekBar = (FloatSeekBar)itemGroup.findViewById(R.id.seekBar);
            // The slider range comes from the spec. StepButtonListener later clamps to the same
            // bounds through minValue and maxValue.
            seekBar.setValueInterval(spec.min, spec.max);
            parent.addView(itemGroup);
            View decrementButton = itemGroup.findViewById(R.id.btn_decrement);
            View incrementButton = itemGroup.findViewById(R.id.btn_increment);
            StepButtonListener stepListener;
            // When hideHueJitter is set, a row whose label text equals "Hue jitter" gets null
            // click listeners, so its step buttons do nothing.
            if (hideHueJitter && label.getText().equals("Hue jitter"))
            {
                stepListener = null;
            } else
            {
                stepListener = new StepButtonListener(seekBar, spec);
            }
            decrementButton.setOnClickListener(stepListener);
            incrementButton.setOnClickListener(stepListener);
        }

    }

    final void updateFromParams(Brush.Params brushParams)
    {
        // Alpha is converted back to percent, for example 128 / 255 × 100 = 50.196, which shows as
        // "50%".
        opacityLabel.setText((new StringBuilder()).append(String.valueOf(Math.round((brushParams.getAlpha() / 255F) * 100F))).append("%").toString());
        thicknessLabel.setText((new StringBuilder()).append(String.valueOf(Math.round(brushParams.getThickness()))).append("px").toString());
        Math.round((brushParams.getHardness() * 100F) / 1.99F);
        // This is the same percent conversion as the label, but the bar keeps the unrounded value.
        opacitySeekBar.setValue((brushParams.getAlpha() / 255F) * 100F);
        thicknessSeekBar.setValue(brushParams.getThickness());
    }

    /**
     * The listed types show both groups; any other type returns early and leaves both groups as
     * they were. This method never hides a group.
     */
    private void applyVisibilityForBrush(int type)
    {
        switch (type)
        {
        default:
            return;

        case 0:
        case 1:
        case 2:
        case 4:
        case 5:
        case 7:
        case 8:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
            opacityGroup.setVisibility(View.VISIBLE);
            break;
        }
        thicknessGroup.setVisibility(View.VISIBLE);
    }

    public final void setBrush(int type, Brush.Params brushParams)
    {
        applyVisibilityForBrush(type);
        brushType = type;
        // From here on, the listeners and step buttons write into brushParams.
        params = brushParams;
        applyVisibilityForBrush(type);
        // View.post queues the refresh on the UI thread's message queue, so sliders and labels
        // update after the current work finishes rather than inside this call.
        basicParamsGroup.post(new Runnable() {

            @Override
            public final void run()
            {
                updateFromParams(brushParams);
            }
        });
    }

    /**
     * Handles the decrement and increment buttons of one row. It applies the change directly,
     * because the dialog is notified here and not through the seek-bar listener.
     */
    final class StepButtonListener
        implements View.OnClickListener
    {

        private final FloatSeekBar seekBar;
        private final ParamSpec spec;

        @Override
        public final void onClick(View view)
        {
            // Starts from the slider's current value rather than from params, so the step is
            // relative to what is shown.
            float value = seekBar.getValue();
            if (view.getId() == R.id.btn_decrement)
            {
                value -= spec.step;
            } else
            if (view.getId() == R.id.btn_increment)
            {
                value += spec.step;
            }
            // Clamps to the bar's own bounds, for example thickness 128 plus step 1 gives 129,
            // which is set back to 128.
            if (value < seekBar.minValue)
            {
                value = seekBar.minValue;
            } else
            if (value > seekBar.maxValue)
            {
                value = seekBar.maxValue;
            }
            seekBar.setValue(value);
            // Only the opacity and thickness ids map to a params setter. Any other spec only moves
            // its slider, but the dialog is still notified.
            switch (spec.id)
            {
            case R.id.brushParam_opacity:
                // This is the same percent-to-alpha conversion as the opacity listener, so both
                // paths store identical alpha for the same slider value.
                params.setAlpha(Math.round((value / 100F) * 255F));
                break;

            case R.id.brushParam_thickness:
                params.setThickness(value);
                break;

            default:
                break;
            }
            dialog.onBrushParamsChanged(params);
        }

        public StepButtonListener(FloatSeekBar seekBar, ParamSpec spec)
        {
            this.seekBar = seekBar;
            this.spec = spec;
        }
    }


    /**
     * Describes one slider row: its id is both the row's view id and the key StepButtonListener
     * switches on, min and max bound the slider, and step is the button increment.
     */
    static final class ParamSpec
    {

        public final int id;
        public final float max;
        public final float min;
        public final int labelRes;
        public final float step;

        public ParamSpec(int id, int labelRes, float min, float max, float step)
        {
            this.id = id;
            this.labelRes = labelRes;
            this.min = min;
            this.max = max;
            this.step = step;
        }
    }

}
