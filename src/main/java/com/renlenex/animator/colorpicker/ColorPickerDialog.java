/*
 * Shows a colour picker whose diamond and bars all share one ColorModel, seeded from currentColor.
 * The dialog also listens to that model and repaints the new-colour preview on each change, while
 * the old preview keeps initialColor. One static history list is shared by every dialog. OK
 * applies the model's colour, moves it to the front and trims the list to 16; tapping a history
 * cell loads that colour back into the model. Each of the three buttons dismisses the dialog after
 * its action.
 */
package com.renlenex.animator.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.mobilelabs.animator.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a colour with the diamond and the HSV and RGB bars. OK hands the colour to the selection
 * handler; the eye dropper button hands over to picking from the canvas. Opacity is a brush
 * parameter, so the colours here stay opaque.
 */
public class ColorPickerDialog extends Dialog implements ColorModel.ColorModelListener, View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Colours applied with OK, newest first, kept while the process lives.
     */
    static final List<Integer> history = new ArrayList<Integer>();
    private static final int HISTORY_SIZE = 16;
    private final ColorModel.ColorSelectionHandler selectionHandler;
    private final ColorModel.EditingModeSwitcher modeSwitcher;
    private final int initialColor;
    /**
     * Seeds the model in onCreate; initialColor only fills the old preview.
     */
    private final int currentColor;
    /**
     * When false, the grid is hidden and never gets an item listener.
     */
    private final boolean showHistory;
    ColorModel model;
    private ColorPickerPreview newPreview;

    public ColorPickerDialog(Context context, ColorModel.ColorSelectionHandler selectionHandler, ColorModel.EditingModeSwitcher modeSwitcher,
            int initialColor, int currentColor, boolean showOpacity, boolean showHistory, byte unused) {
        super(context);
        this.selectionHandler = selectionHandler;
        this.modeSwitcher = modeSwitcher;
        this.initialColor = initialColor;
        this.currentColor = currentColor;
        this.showHistory = showHistory;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.color_picker_dialog);
        float[] hsv = new float[3];
        // colorToHSV fills hue in 0-360 and saturation and value in 0-1.
        Color.colorToHSV(this.currentColor, hsv);
        this.model = new ColorModel(hsv);
        // Every view gets the model before its first layout, which reads it.
        ((SaturationValueDiamondView) findViewById(R.id.color_picker_diamond)).setColorData(this.model);
        ((HueBarView) findViewById(R.id.color_picker_hue)).setColorData(this.model);
        ((SaturationBarView) findViewById(R.id.color_picker_saturation)).setColorData(this.model);
        ((ValueBarView) findViewById(R.id.color_picker_value)).setColorData(this.model);
        ((RedBarView) findViewById(R.id.color_picker_red)).setColorData(this.model);
        ((GreenBarView) findViewById(R.id.color_picker_green)).setColorData(this.model);
        ((BlueBarView) findViewById(R.id.color_picker_blue)).setColorData(this.model);
        ((ColorPickerPreview) findViewById(R.id.color_picker_old)).setColor(this.initialColor);
        this.newPreview = (ColorPickerPreview) findViewById(R.id.color_picker_new);
        this.newPreview.setColor(this.model.argbColor);
        // Registered after the preview is first set, so later model changes reach
        // onColorModelChanged.
        this.model.addListener(this);
        GridView historyGrid = (GridView) findViewById(R.id.color_picker_history);
        if (this.showHistory) {
            // The adapter is handed the static list itself, so grid positions match the indices
            // read in onItemClick.
            historyGrid.setAdapter(new PaletteAdapter(getContext(), history));
            historyGrid.setOnItemClickListener(this);
        } else {
            historyGrid.setVisibility(View.GONE);
        }
        findViewById(R.id.btn_color_ok).setOnClickListener(this);
        findViewById(R.id.btn_color_cancel).setOnClickListener(this);
        findViewById(R.id.btn_eye_dropper).setOnClickListener(this);
    }

    @Override
    public final void onColorModelChanged() {
        this.newPreview.setColor(this.model.argbColor);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int color = history.get(position);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // The saved colour goes into the model both as ARGB and as HSV, the form the views were
        // seeded from.
        this.model.argbColor = color;
        this.model.setHsv(hsv);
    }

    @Override
    public final void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_color_ok) {
            int color = this.model.argbColor;
            this.selectionHandler.applyPickedColor(color);
            // Integer.valueOf makes this remove by value rather than by index. A colour already in
            // the list is dropped before being re-added at the front, so applying the third entry
            // again moves it to position 0 without a duplicate.
            history.remove(Integer.valueOf(color));
            history.add(0, color);
            // Each OK adds at most one entry, so removing index 16 is enough to keep the list at
            // 16 colours.
            if (history.size() > HISTORY_SIZE) {
                history.remove(HISTORY_SIZE);
            }
        } else if (id == R.id.btn_eye_dropper) {
            this.modeSwitcher.enableColorPicker();
        } else {
            // Cancel, and any other view that routes here, restores the editing mode.
            this.modeSwitcher.restoreEditingMode();
        }
        dismiss();
    }

    /**
     * The values EditorActivity fills in before building the dialog.
     */
    public static final class ColorPickerBuilder {
        public ColorModel.ColorSelectionHandler selectionHandler;
        public ColorModel.EditingModeSwitcher modeSwitcher;
        public int initialColor;
        public int currentColor;
        public boolean showOpacity;
        public boolean showHistory;
    }
}
