/*
 * Draws each stroke twice: first a blurred colored stroke as the glow, then a white stroke a
 * quarter as wide on top as the core. setScale and setParams rebuild the blur filter from
 * hardness, thickness and scale and keep it in maskFilter. draw applies that filter only when the
 * scaled width is at least 1.5. Both paints get the same xfermode, and copy carries both paints,
 * the params, the filter and the base params into a fresh brush.
 */
package com.renlenex.animator.drawing.brush;

import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.renlenex.animator.drawing.stroke.Stroke;

public final class NeonBrush extends Brush {

    private Paint paint;
    /**
     * Core line; it stays white while its width follows the outer stroke.
     */
    private Paint innerPaint;
    private Params params = new Params().setThickness(12);
    private MaskFilter maskFilter;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    NeonBrush() {
        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // Starting glow as if hardness were 2, giving a radius of 0.01 * 12 * scale / 4.
        paint.setMaskFilter(maskFilter = new BlurMaskFilter(computeBlurRadius(2, 12), Blur.NORMAL));

        innerPaint = new Paint();
        innerPaint.setColor(Color.WHITE);
        innerPaint.setStyle(Paint.Style.STROKE);
        innerPaint.setStrokeWidth(3);
        innerPaint.setAntiAlias(true);
        innerPaint.setStrokeCap(Paint.Cap.ROUND);
        innerPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public static Params defaultParams() {
        return new Params().setThickness(12);
    }

    @Override
    public void setScale(float scale) {
        super.setScale(scale);
        // Reads the stored params, so a change of scale rebuilds the blur with the current
        // hardness and thickness.
        paint.setMaskFilter(maskFilter = new BlurMaskFilter(computeBlurRadius(params.getHardness(),
                params.getThickness()), Blur.NORMAL));
    }

    @Override
    public void setParams(Params params) {
        this.params.set(params);
        // Reads the argument, whose values were just copied into this.params, so either source
        // gives the same radius.
        paint.setMaskFilter(maskFilter = new BlurMaskFilter(computeBlurRadius(params.getHardness(),
                params.getThickness()), Blur.NORMAL));
    }

    @Override
    public void copyParamsTo(Params destination) {
        destination.set(this.params);
    }

    @Override
    public void draw(Stroke stroke, Canvas canvas) {
        float thickness = params.getThickness() * scale;

        // Thin strokes lose the glow; thickness 1 at scale 1 is drawn without blur.
        if (thickness < 1.5f) {
            paint.setMaskFilter(null);
        } else {
            paint.setMaskFilter(maskFilter);
        }

        paint.setStrokeWidth(thickness);

        // The core is a quarter of the glow width, so 12 at scale 1 gives a 3-wide core, the same
        // as the constructor default.
        innerPaint.setStrokeWidth(thickness / 4);

        paint.setColor(params.getColor());
        // Set after the color, so the params' alpha replaces whatever alpha the color carried.
        paint.setAlpha(params.getAlpha());
        canvas.drawPath(stroke.getPath(), paint);
        // The core is drawn second so it sits on top of the glow.
        canvas.drawPath(stroke.getPath(), innerPaint);
    }

    @Override
    public Brush copy() {
        NeonBrush copy = new NeonBrush();
        copy.paint.set(paint);
        copy.innerPaint.set(innerPaint);
        copy.params.set(params);
        copy.maskFilter = copy.paint.getMaskFilter();
        copy.setBaseParams(baseParams);
        return copy;
    }

    @Override
    public void expandBounds(float start, float end, Stroke stroke, RectF bounds) {
        stroke.computeBounds(bounds, true);
        // Half the drawn width, plus the blur radius the glow extends by, plus 1.
        float padding = -params.getThickness() * scale / 2 - computeBlurRadius(params.getHardness(), params.getThickness()) - 1;
        bounds.inset(padding, padding);
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    public void setXfermode(Xfermode xfermode) {
        paint.setXfermode(xfermode);
        innerPaint.setXfermode(xfermode);
    }

    @Override
    public String toString() {
        return "Neon";
    }

    private float computeBlurRadius(float hardness, float thickness) {
        // Radius is (2 - hardness + 0.01) * thickness * scale / 4; hardness 1, thickness 12 and
        // scale 1 give 3.03.
        return (2 - hardness + 0.01f) * thickness * scale / 4;
    }

}
