/*
 * Records a finger stroke twice: strokePath in view coordinates for the live preview in draw, and
 * savedPath in bitmap pixels, which end hands to the PathListener. Strokes go begin, move for each
 * point, then end; move and end do nothing unless begin ran first. The conversion uses the bitmap
 * width over the width of imageBounds, the area the image occupies on screen.
 */
package com.renlenex.animator.select;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.renlenex.animator.util.UiHelper;
import com.renlenex.animator.utils.ParcelablePath;

public final class SelectionBrush {
    PathListener listener;

    float zoom = 2.0f;
    float brushSize = 3.0f;
    float startX;
    float startY;

    Path strokePath = new Path();
    ParcelablePath savedPath = new ParcelablePath();
    Path tempPath = new Path();

    RectF tmpRect = new RectF();
    Rect bounds = new Rect();

    boolean drawing = false;
    boolean erasing = false;
    Paint clearPaint;
    Paint redPaint;
    Paint srcPaint;
    Paint dstPaint;
    float strokeWidth = 10;
    boolean dirty = false;

    RectF imageBounds;
    Rect imageRect;

    private int imageWidth;

    public SelectionBrush(Context context, float zoom, float brushSize, RectF bounds, Rect imageRect, Bitmap bitmap) {
        this.zoom = zoom;
        this.brushSize = brushSize;
        imageBounds = bounds;
        this.imageRect = imageRect;
        imageWidth = bitmap.getWidth();

        // 25dp in view pixels; imageStrokeWidth gives the matching width in bitmap pixels.
        strokeWidth = UiHelper.dpToPx(25, context);

        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setStyle(Paint.Style.STROKE);
        clearPaint.setStrokeJoin(Paint.Join.ROUND);
        clearPaint.setStrokeCap(Paint.Cap.ROUND);
        // CLEAR makes the erase preview remove pixels where it is drawn instead of adding colour.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setFilterBitmap(true);
        clearPaint.setStrokeWidth(strokeWidth);
        // The add preview is translucent red, alpha 80 of 255.
        redPaint = new Paint();
        redPaint.setColor(Color.RED);
        redPaint.setAlpha(80);
        redPaint.setFilterBitmap(true);
        redPaint.setAntiAlias(true);
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeJoin(Paint.Join.ROUND);
        redPaint.setStrokeCap(Paint.Cap.ROUND);
        redPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        this.redPaint.setXfermode(null);
        this.redPaint.setStrokeWidth(strokeWidth);
        dstPaint = new Paint();
        dstPaint.setAntiAlias(true);
        dstPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        dstPaint.setFilterBitmap(true);
        srcPaint = createAntiAliasPaint();
    }

    /**
     * Maps a view x to bitmap pixels: with imageBounds left 100 and width 500 over a 1000 px
     * bitmap, 350 becomes 250 * 2 = 500.
     */
    final float toImageX(float value) {
        return (value - imageBounds.left) * ((float) imageWidth / (float) imageBounds.width());
    }

    /**
     * y uses the same width-based factor, with imageBounds.top as its origin.
     */
    final float toImageY(float value) {
        return (value - imageBounds.top) * ((float) imageWidth / (float) imageBounds.width());
    }

    /**
     * Starts a stroke at a view point. strokePath stays in view coordinates for the preview;
     * savedPath gets the same points in bitmap pixels.
     */
    final void begin(float x, float y, boolean erase) {
        strokePath.reset();
        strokePath.moveTo(x, y);
        // A fresh path per stroke, so the one the previous end gave to the listener is not changed
        // by later strokes.
        savedPath = new ParcelablePath();
        savedPath.moveTo(toImageX(x), toImageY(y));
        startX = x;
        startY = y;
        erasing = erase;
        dirty = false;
        drawing = true;
    }

    final void move(float x, float y) {
        if (drawing) {
            strokePath.lineTo(x, y);
            savedPath.lineTo(toImageX(x), toImageY(y));
            // dirty records that at least one point followed begin; end checks it.
            dirty = true;
        }
    }

    /**
     * Ends the stroke and hands savedPath to the listener. A stroke that never moved gets a tiny
     * segment, so a tap leaves a dot.
     */
    final void end() {
        if (!drawing) {
            return;
        }
        if (!dirty) {
            move(startX + 0.1f, startY);
        }
        drawing = false;
        // Clearing strokePath removes the preview; savedPath is kept for the listener.
        strokePath.reset();
        if (listener != null) {
            listener.onPathChanged(savedPath);
        }
    }

    /**
     * The stroke width in bitmap pixels, e.g. 75 px on a 500 px wide view of a 1000 px bitmap
     * gives 150.
     */
    final float imageStrokeWidth() {
        return strokeWidth * ((float) imageWidth / imageBounds.width());
    }

    /**
     * Draws the stroke in progress: red where it adds to the selection, cleared where it erases.
     */
    final void draw(Canvas canvas) {
        if (drawing) {
            canvas.drawPath(strokePath, erasing ? clearPaint : redPaint);
        }
    }

    public interface PathListener {
        void onPathChanged(ParcelablePath path);
    }

    public static Paint createAntiAliasPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        return paint;
    }

    /**
     * SRC_ATOP draws only where the destination already has pixels.
     */
    public static Paint createSrcAtopPaint() {
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        return paint;
    }
}
