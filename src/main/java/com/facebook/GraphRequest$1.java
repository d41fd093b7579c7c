package com.facebook;

import android.graphics.Paint;

/**
 * The app's free-crop draw controller; only its name comes from the Facebook SDK. It hands out the
 * paint the crop mask strokes are drawn with. Each call returns a new paint, because callers
 * change it.
 */
public final class GraphRequest$1 {

    private GraphRequest$1() {
    }

    /**
     * Stroke paint for mask strokes: anti-aliased, with round joins and caps.
     */
    public static Paint a() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setFilterBitmap(true);
        return paint;
    }
}
