package com.renlenex.animator.freecrop;

import android.graphics.Paint;

/**
 * The app's free-crop draw controller. It hands out the paint the crop mask strokes are drawn
 * with. Each call returns a new paint, because callers change it.
 */
public final class FreeCropDrawController {

    /**
     * drawing modes; only Lasso is referenced by the view code
     */
    public enum DrawMode {
        FreeCrop,
        Lasso
    }

    private FreeCropDrawController() {
    }

    /**
     * Stroke paint for mask strokes: anti-aliased, with round joins and caps.
     */
    public static Paint createStrokePaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setFilterBitmap(true);
        return paint;
    }
}
