package com.renlenex.animator.util;

import android.graphics.Color;

public final class Util {

    private Util() {
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * Turns the hue by the given degrees and keeps saturation, value and alpha.
     */
    public static int applyHue(int color, float degrees) {
        if (degrees == 0) {
            return color;
        }
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[0] = ((hsv[0] + degrees) % 360 + 360) % 360;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
