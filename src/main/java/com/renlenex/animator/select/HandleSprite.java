/*
 * Loads a drawable into a bitmap scaled to fit a square of the given dp size. It keeps the bitmap
 * centered on (centerX, centerY) and, when visible, paints it turned by rotation degrees.
 * setCenter places it directly, while setDragOffset followed by scaleMove keeps a grabbed point's
 * offset during a drag. contains tests the unturned destination rect, and after recycle frees the
 * bitmap, draw does nothing.
 */
package com.renlenex.animator.select;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.renlenex.animator.util.BitmapUtils;
import com.renlenex.animator.util.UiHelper;

/**
 * Manages position, painting and hit-testing for a handle sprite.
 */
public final class HandleSprite {
    public float centerX;
    public float centerY;
    public boolean visible = false;

    /**
     * Side in pixels of the square the bitmap is fitted into.
     */
    private float handleSize = 0;

    private Bitmap bitmap;
    private RectF dstRect;
    private Rect srcRect = new Rect();

    private float offsetX = 0;
    private float offsetY = 0;
    int rotation;
    private int size;

    /**
     * A sizeDp of 0 falls back to 35 dp. drawableId must be >= 0, because the bitmap is read
     * right after decoding.
     */
    public HandleSprite(Context context, int sizeDp, int drawableId) {
        this.centerX = 0;
        this.centerY = 0;
        this.size = sizeDp;
        if (this.size == 0) {
            this.size = 35; // a default
        }
        this.handleSize = UiHelper.dpToPx(size, context);

        if (bitmap == null && drawableId >= 0) {
            bitmap = BitmapUtils.decodeResource(context.getResources(), drawableId);
        }

        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        // The smaller ratio fits the longer side and keeps the aspect: a 100x50 bitmap with
        // handleSize 70 scales by 0.7 to 70x35.
        float scale = Math.min(handleSize / width, handleSize / height);
        width = Math.round(width * scale);
        height = Math.round(height * scale);

        // Stays at the origin until setCenter or scaleMove recenters it.
        dstRect = new RectF(0, 0, width, height);
        srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public final void setDragOffset(float x, float y) {
        // Offset from the touch to the center, which scaleMove later scales: center 100 and touch
        // 90 give 10, and scaleMove(50, y, 2) then puts the center at 70.
        offsetX = centerX - x;
        offsetY = centerY - y;
    }

    public final void scaleMove(float x, float y, float scale) {
        centerX = x + offsetX * scale;
        centerY = y + offsetY * scale;
        updateRect();

    }

    private void updateRect() {
        if (dstRect != null) {
            // Keeps the size and moves the rect so its middle is the center.
            dstRect.set(centerX - dstRect.width() / 2, centerY - dstRect.height() / 2,
                    centerX + dstRect.width() / 2, centerY + dstRect.height() / 2);
        }
    }

    public final void setCenter(float x, float y) {
        this.centerX = x;
        this.centerY = y;
        updateRect();
    }

    public final void draw(Canvas canvas, Paint paint) {
        if (visible) {
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.save();
                canvas.rotate(rotation, centerX, centerY);
                canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
                canvas.restore();
            }
        }
    }

    public final boolean contains(float x, float y) {
        if (dstRect != null) {
            return dstRect.contains(x, y);
        }

        return false;
    }

    public final void recycle() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        bitmap = null;
    }
}
