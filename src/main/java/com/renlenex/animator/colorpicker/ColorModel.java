/*
 * Holds one color as an HSV triple plus a cached ARGB int, and tells registered listeners after
 * every change. The HSV setters clamp and round their input, then rebuild argbColor from hsv. The
 * RGB setters rebuild argbColor from its other two channels and convert back into hsv. Every
 * setter ends in setHsv, which calls notifyListeners. Two nested helpers pass a picked color or
 * the color-picker editing mode to an EditorActivity and its drawing view.
 */
package com.renlenex.animator.colorpicker;

import android.graphics.Color;

import com.renlenex.animator.activities.EditorActivity;
import com.renlenex.animator.drawing.view.DrawingView;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

public final class ColorModel {
    /**
     * Kept by reference from the constructor or setHsv, not copied, and the setters write into it
     * in place.
     */
    float[] hsv = new float[3];
    int argbColor;
    /**
     * A HashSet, so adding one listener twice registers it once, and the notification order is not
     * fixed.
     */
    private final Set<ColorModelListener> listeners;

    public ColorModel(float[] hsv) {
        this.hsv = hsv;
        listeners = new HashSet<ColorModelListener>(1);
        argbColor = Color.HSVToColor(this.hsv);
    }

    public ColorModel() {
        this(new float[]{180f, .5f, .5f});
    }

    public final void setHsv(float[] hsvValues) {
        hsv = hsvValues;
        notifyListeners();
    }

    public final float getHue() {
        return Math.round(hsv[0]);
    }

    public final float getSaturation() {
        return roundToTwoDecimals(hsv[1]);
    }

    public final float getValue() {
        return roundToTwoDecimals(hsv[2]);
    }

    public final void setHue(float hue) {
        // Out-of-range hues wrap to the opposite end instead of clamping: -5 becomes 360 and 361
        // becomes 0.
        if (hue < 0) {
            hue = 360;
        } else if (hue > 360) {
            hue = 0;
        }
        // Hue is stored as a whole number: 123.456 rounds to 123.46, then to 123.
        hsv[0] = Math.round(roundToTwoDecimals(hue));
        argbColor = Color.HSVToColor(hsv);
        // Passing the same array back only triggers notifyListeners.
        setHsv(hsv);
    }

    public final void setSaturation(float saturation) {
        // Zero is raised to 0.01, so saturation never reaches 0, and 0.456 is stored as 0.46.
        if (saturation <= 0) {
            saturation = 0.01f;
        } else if (saturation > 1) {
            saturation = 1f;
        }
        hsv[1] = roundToTwoDecimals(saturation);
        argbColor = Color.HSVToColor(hsv);
        setHsv(hsv);
    }

    public final void setValue(float value) {
        if (value <= 0) {
            value = 0.01f;
        } else if (value > 1) {
            value = 1f;
        }
        hsv[2] = roundToTwoDecimals(value);
        argbColor = Color.HSVToColor(hsv);
        setHsv(hsv);
    }

    public final void setRed(int val) {
        if(val<0) {
            val=0;
        } else if(val>255) {
            val=255;
        }
        // The other two channels come from the cached argbColor, and Color.rgb sets alpha to 255.
        // colorToHSV then overwrites hsv in place.
        argbColor = Color.rgb(val, Color.green(argbColor), Color.blue(argbColor));
        Color.colorToHSV(argbColor, hsv);
        setHsv(hsv);
    }

    public final void setGreen(int val) {
        if(val<0) {
            val=0;
        } else if(val>255) {
            val=255;
        }
        argbColor = Color.rgb(Color.red(argbColor), val, Color.blue(argbColor));
        Color.colorToHSV(argbColor, hsv);
        setHsv(hsv);
    }

    public final void setBlue(int val) {
        if(val<0) {
            val=0;
        } else if(val>255) {
            val=255;
        }
        argbColor = Color.rgb(Color.red(argbColor), Color.green(argbColor), val);
        Color.colorToHSV(argbColor, hsv);
        setHsv(hsv);
    }

    public final void addListener(ColorModelListener listener) {
        listeners.add(listener);
    }

    public final void notifyListeners() {
        for (final ColorModelListener listener : listeners) {
            listener.onColorModelChanged();
        }
    }

    public interface ColorModelListener {
        void onColorModelChanged();
    }

    private static float roundToTwoDecimals(float d) {
        // Rounds the decimal text of the float rather than its binary value, so 0.125f becomes
        // 0.13 under half-up rounding.
        return new BigDecimal(Float.toString(d)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    public static class ColorSelectionHandler {
        public EditorActivity activity;

        /**
         * Saves the color as the last one used, puts the drawing view back into DRAW mode with
         * that color, then runs the preview update.
         */
        public void applyPickedColor(int color) {
            EditorActivity.setLastColor(activity, color);
            EditorActivity.getDrawingView(activity).setDrawingMode(DrawingView.DrawingMode.DRAW);
            EditorActivity.getDrawingView(activity).setCurrentColor(color);
            EditorActivity.getUpdateColorPreview(activity).run();
        }

        public ColorSelectionHandler(EditorActivity activity) {
            this.activity = activity;
        }
    }

    public static class EditingModeSwitcher {
        public EditorActivity activity;

        public void enableColorPicker() {
            EditorActivity.markEditModeChanged(activity);
            EditorActivity.getDrawingView(activity).setEditingMode(DrawingView.EditingMode.COLOR_PICKER);
            EditorActivity.getDrawingView(activity).invalidate();
        }

        /**
         * Undoes enableColorPicker by putting back the mode held in activity.editingMode, then
         * redraws.
         */
        public void restoreEditingMode() {
            EditorActivity.getDrawingView(activity).setEditingMode(activity.editingMode);
            EditorActivity.getDrawingView(activity).invalidate();
        }

        public EditingModeSwitcher(EditorActivity activity) {
            this.activity = activity;
        }
    }
}
