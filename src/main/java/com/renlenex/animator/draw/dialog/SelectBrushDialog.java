package com.renlenex.animator.draw.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mobilelabs.animator.R;
import com.renlenex.animator.drawing.brush.Brush;
import com.renlenex.animator.drawing.brush.BrushHistory;

import garteto.brushparams.BrushParamsController;

/**
 * Brush chooser for the brush or the eraser ("extra.is.eraser"). Picking a kind or changing a
 * parameter stores it in the BrushHistory from "extra.brush.history", and the history goes back as
 * the result at once, so leaving with Back keeps the choice.
 */
public class SelectBrushDialog extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Brush type ids in list order; R.array.brush_names holds their names in the same order.
     */
    static final int[] BRUSH_IDS = {1, 0, 2, 5, 6, 7, 8, 21, 22, 28};
    private BrushHistory history;
    private boolean eraser;
    private int brushId;
    private BrushParamsController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_brush_dialog);
        this.history = (BrushHistory) getIntent().getSerializableExtra("extra.brush.history");
        this.eraser = getIntent().getBooleanExtra("extra.is.eraser", false);
        this.brushId = this.history.getSelectedBrushId(this.eraser);
        // The controller looks up basic_params, so it is built after the content view.
        this.controller = new BrushParamsController(this, this.eraser);
        ListView brushList = (ListView) findViewById(R.id.brush_list);
        brushList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.brush_names)));
        brushList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        for (int i = 0; i < BRUSH_IDS.length; i++) {
            if (BRUSH_IDS[i] == this.brushId) {
                brushList.setItemChecked(i, true);
            }
        }
        brushList.setOnItemClickListener(this);
        findViewById(R.id.btn_brush_done).setOnClickListener(this);
        this.controller.setBrush(this.brushId, this.history.getBrushSelectedParams(this.brushId, this.eraser));
        publish();
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.brushId = BRUSH_IDS[position];
        this.history.setSelectedBrushId(this.brushId, this.eraser);
        this.controller.setBrush(this.brushId, this.history.getBrushSelectedParams(this.brushId, this.eraser));
        publish();
    }

    @Override
    public final void onClick(View view) {
        finish();
    }

    public void onBrushParamsChanged(Brush.Params params) {
        this.history.setBrushSelectedParams(this.brushId, this.eraser, params);
        publish();
    }

    private void publish() {
        setResult(RESULT_OK, new Intent().putExtra("extra.brush.history", this.history));
    }
}
