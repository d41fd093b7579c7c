/*
 * Stamps a bitmap repeatedly along a stroke. Each copy is centred on a sampled point and scaled so
 * its width is thickness times density. The bitmap comes from a shared cache by key or is set
 * directly, and drawSegment reloads it from the cache when it is missing or recycled. The matrix
 * and position buffer are created on first draw and reused afterwards.
 */
package com.renlenex.animator.drawing.brush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.renlenex.animator.drawing.stroke.Stroke;

import junit.framework.Assert;

import garteto.cache.BitmapCache;

public final class StickerBrush extends Brush
{

    private String		imageKey;

    private Bitmap		stamp;
    private Params	params;
    private Paint paint;
    private Matrix		matrix;

    private float[]		pos;


    @Override
    public final Object clone() throws CloneNotSupportedException
    {
        return copy();
    }


    StickerBrush()
    {
        // A spacing of 0.99 puts stamps just under one stamp width apart.
        params = new Params().setSpacing(0.99f);
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }


    private StickerBrush(StickerBrush brush)
    {
        params = new Params();
        this.params.set(brush.params);
        paint = new Paint(brush.paint);
        // The blend mode comes from the source brush's baseParams rather than from its paint.
        paint.setXfermode(brush.baseParams.xfermode);

        setImageKey(brush.imageKey);
    }


    public final void setImageKey(String key)
    {
        // A null key falls back to "default" and loads that entry from the cache.
        imageKey = (key == null) ? "default" : key;
        stamp = (Bitmap) BitmapCache.getInstance().get(imageKey);
    }


    /**
     * Bypasses the key. If this bitmap is later recycled, drawSegment replaces it with the cached
     * image for imageKey.
     */
    public final void setStickerBitmap(Bitmap bitmap)
    {
        stamp = bitmap;
    }


    @Override
    public final Brush copy()
    {
        StickerBrush copy = new StickerBrush(this);
        copy.setParams(baseParams);
        // stampIndex is not set by the copy constructor, so it is carried over here.
        copy.stampIndex = stampIndex;

        return copy;
    }


    @Override
    public final int getType()
    {
        return 21;
    }


    @Override
    public final String toString()
    {
        return "Sticker brush";
    }


    @Override
    public final void setParams(Params brushParams)
    {
        params.set(brushParams);
    }


    @Override
    public final void copyParamsTo(Params brushParams)
    {
        brushParams.set(params);
    }
    

    @Override
    public final void draw(Stroke stroke, Canvas canvas)
    {
        drawSegment(stroke, 0, stroke.getLength(), canvas, null);
    }


    public final void drawSegment(Stroke stroke, float startDist, float endDist, Canvas canvas, RectF dirty)
    {
        Assert.assertNotNull(stroke);
        Assert.assertNotNull(canvas);
        
        paint.setAlpha(params.getAlpha());

        // If the cache has no bitmap either, nothing is drawn and dirty is left unchanged.
        if (stamp == null || stamp.isRecycled()) {
            stamp = (Bitmap) BitmapCache.getInstance().get(imageKey);
            if (stamp == null)
                return;
        }

        if (matrix == null)
            matrix = new Matrix();

        if (pos == null)
            pos = new float[2];

        final float density = RENDER_DENSITY;

        // Example: density 2, thickness 40 and a stamp 160 wide give a scale of 80/160 = 0.5, so
        // each stamp is drawn 80 px wide.
        float scale = (density * params.getThickness()) / stamp.getWidth();
        float step = density * params.getSpacing() * params.getThickness();
        // The lower bound keeps the step positive, so dist advances and the loop ends.
        if (step < 0.1f)
            step = 0.1f;

        int startIndex = (int) (startDist / step);
        if ((startIndex * step) < startDist)
            startIndex++;

        float dist;

        if (dirty != null) {
            stroke.getPosTan(startDist, pos, null);
            dirty.set(pos[0], pos[1], pos[0], pos[1]);
        }

        // Unlike SmokeBrush, endDist is exclusive here.
        for (int i = startIndex; (dist = i * step) < endDist; i++) {
            stroke.getPosTan(dist, pos, null);
            // The order matters: first centre the bitmap on the origin, then scale, then move it
            // to the stroke point.
            matrix.setTranslate(-stamp.getWidth() / 2f, -stamp.getHeight() / 2f);
            matrix.postScale(scale, scale);
            matrix.postTranslate(pos[0], pos[1]);
            canvas.drawBitmap(stamp, matrix, paint);
            if (dirty != null)
                dirty.union(pos[0], pos[1]);
        }

        // dirty holds only stamp centres, so it is grown by the stamp's scaled width and height
        // times insetScale.
        if (dirty != null)
            dirty.inset(-RENDER_DENSITY * params.getThickness() * BrushBounds.insetScale, -scale * stamp.getHeight() * BrushBounds.insetScale);
    }


    @Override
    public final void expandBounds(float fromLength, float toLength, Stroke stroke, RectF bounds)
    {
        // Ignores the distance range and covers the whole stroke, padded by one thickness in
        // device units.
        stroke.computeBounds(bounds, true);
        float e = -RENDER_DENSITY * params.getThickness();
        bounds.inset(e, e);
    }


    @Override
    public final void setXfermode(Xfermode xfermode)
    {
        paint.setXfermode(xfermode);
    }


    public int	stampIndex;
}
