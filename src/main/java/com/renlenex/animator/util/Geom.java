package com.renlenex.animator.util;

import android.graphics.PointF;

/**
 * Small geometry helpers.
 */
public final class Geom {

    private Geom() {
    }

    public static float distance(PointF a, PointF b) {
        return distance(a.x, a.y, b.x, b.y);
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The value a fraction t of the way from start to end; t 0 gives start, 1 gives end.
     */
    public static float lerp(float start, float end, float t) {
        return start + (end - start) * t;
    }
}
