/*
 * Draws one non-null bitmap centered on the transform origin. The bitmap's size fixes the overlay
 * bounds at construction and stays after recycle, and later draws skip the freed bitmap.
 */
package com.renlenex.animator.drawing.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A bitmap centered on the overlay origin.
 */
public final class ImageOverlay extends Overlay {

    private static final long serialVersionUID = 1L;

    private transient Bitmap bitmap;
    private transient Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public ImageOverlay(Bitmap bitmap) {
        this.bitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    @Override
    public final void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(transform.matrix);
        if (bitmap != null && !bitmap.isRecycled()) {
            // Offsetting by half the size puts the bitmap's center on the origin. The isRecycled
            // check also skips a bitmap that was recycled elsewhere.
            canvas.drawBitmap(bitmap, -width / 2f, -height / 2f, paint);
        }
        canvas.restore();
    }

    /**
     * Frees the bitmap; the overlay draws nothing afterwards.
     */
    public final void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
