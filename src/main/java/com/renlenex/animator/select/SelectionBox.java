package com.renlenex.animator.select;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.mobilelabs.animator.R;
import com.renlenex.animator.util.BitmapUtils;
import com.renlenex.animator.util.GeometryUtil;
import com.renlenex.animator.util.UiHelper;

/**
 * Holds the bounds, handle bitmaps and paints of a selection box.
 */
public final class SelectionBox {
    public boolean enabled;
    public boolean autoAdjust = true;
    /**
     * Pixel defaults; the constructor replaces them with dp conversions once the handle bitmaps
     * load.
     */
    float cornerHandleSize = 40;
    float sideHandleSize = 26.666666f;
    float rotateHandleSize = 40;

    Rect cornerRect = new Rect();
    Rect sideRect = new Rect();
    Rect rotateRect = new Rect();

    RectF originRect = new RectF();
    RectF initialRect = new RectF();
    /** Current selection bounds. */
    RectF bounds = new RectF();
    /** Pixel dimensions of the source bitmap. */
    Rect bitmapRect = new Rect();
    /** Pivot point relative to the bounds, where (0.5, 0.5) is the center. */
    PointF pivot = new PointF(0.5f, 0.5f);
    /** Rotation angle in degrees. */
    float angle;
    /** Position of the bounds center relative to the reference rect. */
    private PointF anchor = new PointF();
    /** Size of the bounds relative to the width of the reference rect. */
    private PointF scale = new PointF();
    private PointF tmpPoint = new PointF();

    int activeHandle = -1;
    float rotationOffset = 0;
    Listener listener;
    PointF scratch = new PointF();
    Integer hitHandle = null;
    /** True to invert the output in the X-direction. */
    boolean flipX = false;
    /** True to invert the output in the Y-direction. */
    boolean flipY = false;
    RectF baseBounds = new RectF();

    /** Current scale factor.  Negated when the view is being flipped. */
    float scaleX = 1;
    float scaleY = 1;
    float spareScaleX = 1;
    float spareScaleY = 1;
    RectF clipBounds = new RectF();

    Paint borderPaint;
    Paint outlinePaint;
    Paint bitmapPaint;

    Bitmap cornerBitmap;
    Bitmap sideBitmap;
    Bitmap rotateBitmap;
    Bitmap sourceBitmap;

    /**
     * With a null initialBounds, bounds stay empty and no reference is stored. startBounds, when
     * given, takes priority over initialBounds. srcBitmap must be non-null because its size is
     * read.
     */
    public SelectionBox(Context context, RectF initialBounds, RectF referenceRect, RectF startBounds, Bitmap srcBitmap) {
        if (initialBounds != null) {
            initialRect.set(initialBounds);

            if (startBounds != null) {
                bounds.set(startBounds);
            } else {
                bounds.set(initialBounds);
            }
            // Must follow bounds.set, because setReference reads the bounds.
            setReference(referenceRect);
        }

        // These fields are null at construction, so each handle bitmap is decoded exactly once
        // here. The side handle is 2/3 of the corner size: 40 dp gives 26.67 dp.
        if (cornerBitmap == null) {
            cornerBitmap = BitmapUtils.decodeResource(context.getResources(),
                    R.drawable.handle_rect_corner_renlenex_light2);
            cornerHandleSize = UiHelper.dpToPx(40f, context);
            cornerRect.set(0, 0, cornerBitmap.getWidth(), cornerBitmap.getHeight());
        }

        if (sideBitmap == null) {
            sideBitmap = BitmapUtils.decodeResource(context.getResources(),
                    R.drawable.handle_rect_side_renlenex_light);
            sideHandleSize = UiHelper.dpToPx(40f * 2 / 3, context);
            sideRect.set(0, 0, sideBitmap.getWidth(), sideBitmap.getHeight());
        }

        if (rotateBitmap == null) {
            rotateBitmap = BitmapUtils.decodeResource(context.getResources(),
                    R.drawable.handle_rotate_renlenex_light);
            rotateHandleSize = UiHelper.dpToPx(40f, context);
            rotateRect.set(0, 0, rotateBitmap.getWidth(), rotateBitmap.getHeight());
        }
        Log.e("ex", "handleCornerSize = " + cornerHandleSize);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1f);

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setColor(0x99000000);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(1f);

        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        this.sourceBitmap = srcBitmap;
        bitmapRect.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
    }

    /**
     * Stores the anchor and the relative size of the bounds within the given rect.
     */
    public final void setReference(RectF rect) {
        // rect must have a nonzero width. Both ratios divide by the width. Example: 100x50 bounds
        // in a 400-wide rect give a scale of (0.25, 0.125).
        GeometryUtil.toRelative(
                new PointF(bounds.centerX(), bounds.centerY()),
                anchor, rect);
        scale.x = bounds.width() / rect.width();
        scale.y = bounds.height() / rect.width();
    }

    /**
     * Updates the bounds from the outer rect, using the stored anchor and relative size.
     */
    public final void updateBounds(RectF outerRect) {
        // Set the center from the anchor point
        GeometryUtil.fromRelative(tmpPoint, anchor, outerRect);
        // Moves the center first; the inset below is symmetric, so it keeps that center. Example:
        // with scale (0.25, 0.125) and an outer width of 800, the bounds become 200x100.
        bounds.offset(tmpPoint.x - bounds.centerX(), tmpPoint.y - bounds.centerY());

        // Set the dimension; both follow the width of the outer rect.
        float newWidth = scale.x * outerRect.width();
        float newHeight = scale.y * outerRect.width();
        float dW = newWidth - bounds.width();
        float dH = newHeight - bounds.height();
        bounds.inset(-dW / 2, -dH / 2);
    }

    /**
     * Returns true if the rotated bounds contain a point.
     */
    public final boolean contains(PointF pt) {
        // The pivot is relative, where (0.5, 0.5) is the center. The point is turned back by
        // -angle about it and tested against the unrotated bounds. RectF.contains returns false
        // for empty or inverted bounds, and right/bottom are exclusive. A null point gives false.
        if (pt != null) {
            Matrix matrix = new Matrix();
            float cx = bounds.left + pivot.x * bounds.width();
            float cy = bounds.top + pivot.y * bounds.height();
            matrix.postRotate(-angle, cx, cy);
            float[] mapPt = new float[] {pt.x, pt.y};
            matrix.mapPoints(mapPt);
            return bounds.contains(mapPt[0], mapPt[1]);
        }
        return false;
    }

    public interface Listener {
        void onChanged();
        void onCommitted();
    }

    /**
     * A flipped axis leaves clipBounds with swapped edges, such as left > right.
     */
    final void updateClip() {
        float left = bounds.left;
        float top = bounds.top;
        float right = bounds.right;
        float bottom = bounds.bottom;
        if (flipX) {
            left = bounds.right;
            right = bounds.left;
        }
        if (flipY) {
            top = bounds.bottom;
            bottom = bounds.top;
        }
        clipBounds.set(left, top, right, bottom);
    }

    /**
     * Sizes come from baseBounds times |sx| and |sy| about its center. A sign change against the
     * stored scale toggles the flip once. Example: scaleX 1 with sx -0.5 toggles flipX and sets
     * scaleX to -1; further negative sx does not toggle. An sx of 0 collapses the width and does
     * not toggle.
     */
    public final void scaleTo(float sx, float sy) {
        float w = baseBounds.width();
        float h = baseBounds.height();
        w *= Math.abs(sx);
        h *= Math.abs(sy);
        bounds.left = baseBounds.centerX() - w / 2;
        bounds.right = baseBounds.centerX() + w / 2;
        bounds.top = baseBounds.centerY() - h / 2;
        bounds.bottom = baseBounds.centerY() + h / 2;

        // If the scale sign has changed, invert the respective flip value
        if (scaleX * sx < 0) {
            flipX = !flipX;
            scaleX = -scaleX;
        }
        if (scaleY * sy < 0) {
            flipY = !flipY;
            scaleY = -scaleY;
        }

        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * Maps a rect in 0..1 units into pixelRect. Example: left 0.25, pixel left 100 and width 400
     * give 200.
     */
    public static RectF mapToBounds(RectF rect, RectF pixelRect) {
        RectF res = new RectF();
        res.left = (rect.left * pixelRect.width() + pixelRect.left);
        res.right = (rect.right * pixelRect.width() + pixelRect.left);
        res.top = (rect.top * pixelRect.height() + pixelRect.top);
        res.bottom = (rect.bottom * pixelRect.height() + pixelRect.top);
        return res;
    }

    /**
     * sourceBitmap is left alone. Fields are nulled, so repeated calls do nothing.
     */
    public final void recycleBitmaps() {
        if (cornerBitmap != null && !cornerBitmap.isRecycled()) {
            BitmapUtils.recycle(cornerBitmap);
        }
        cornerBitmap = null;
        if (sideBitmap != null && !sideBitmap.isRecycled()) {
            BitmapUtils.recycle(sideBitmap);
        }
        sideBitmap = null;
        if (rotateBitmap != null && !rotateBitmap.isRecycled()) {
            BitmapUtils.recycle(rotateBitmap);
        }
        rotateBitmap = null;
    }
}
