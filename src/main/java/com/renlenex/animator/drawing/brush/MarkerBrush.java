/*
 * Strokes a path as a round, anti-aliased line whose edge is softened by a BlurMaskFilter built
 * from hardness, thickness and scale. setScale and setParams rebuild that filter through
 * updateMaskFilter and keep it in maskFilter. draw puts it back on the paint unless the scaled
 * width is under 1.5. A hardness within 0.1 of MAX_HARDNESS clears the filter, giving a hard edge.
 * copy builds a fresh brush and copies the paint, params, filter and base params into it.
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

public final class MarkerBrush extends Brush {

    /**
     * Hardness at which the blur is removed; the blur radius grows as hardness falls below it.
     */
    private static final float MAX_HARDNESS = 2;

    private Paint paint;
    private Params params = defaultParams();
    /**
     * Last filter built by updateMaskFilter, or null for a hard edge; draw puts it back because
     * draw itself clears the paint's filter for thin strokes.
     */
    private MaskFilter maskFilter;

    public static Params defaultParams() {
        Params params = new Params();
        params.setThickness(12);
        params.setHardness(2);
        return params;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    MarkerBrush() {
        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The starting filter uses MAX_HARDNESS, so the radius is only the offset term: 0.01 * 12
        // * scale / 4.
        paint.setMaskFilter(maskFilter = new BlurMaskFilter(computeBlurRadius(MAX_HARDNESS, 12), Blur.NORMAL));
    }

    public static MarkerBrush newInstance() {
        return new MarkerBrush();
    }

    @Override
    public void setScale(float scale) {
        super.setScale(scale);
        updateMaskFilter();
    }

    @Override
    public void setParams(Params params) {
        this.params.set(params);
        updateMaskFilter();
    }

    @Override
    public void copyParamsTo(Params destination) {
        destination.set(this.params);
    }

    @Override
    public void draw(Stroke stroke, Canvas canvas) {
        // Width is held to at least 1; thickness 0.5 at scale 1 draws 1 wide, and because 1 < 1.5
        // that draw has no blur.
        float thickness = Math.max(1, params.getThickness() * scale);

        if (thickness < 1.5f) {
            paint.setMaskFilter(null);
        } else {
            paint.setMaskFilter(maskFilter);
        }

        paint.setColor(params.getColor());
        paint.setStrokeWidth(thickness);

        canvas.drawPath(stroke.getPath(), paint);
    }

    @Override
    public Brush copy() {
        MarkerBrush copy = new MarkerBrush();
        copy.paint.set(paint);
        copy.params.set(params);
        // Takes the filter from the copied paint, so the copy's draw puts back the same filter
        // that paint.set carried over.
        copy.maskFilter = copy.paint.getMaskFilter();
        copy.setBaseParams(baseParams);
        return copy;
    }

    @Override
    public void expandBounds(float start, float end, Stroke stroke, RectF bounds) {
        stroke.computeBounds(bounds, true);
        // Pads by half of the larger of MAX_HARDNESS and the unscaled thickness, plus one, so
        // thickness 1 still pads by 2 on each side.
        float padding = -Math.max(MAX_HARDNESS, params.getThickness()) / 2 - 1;
        bounds.inset(padding, padding);
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void setXfermode(Xfermode xfermode) {
        paint.setXfermode(xfermode);
    }

    @Override
    public String toString() {
        return "Marker";
    }

    private void updateMaskFilter() {
        // Example: hardness 1.95 counts as full hardness and removes the blur.
        if (Math.abs(params.getHardness() - MAX_HARDNESS) <= 0.1f) {
            paint.setMaskFilter(maskFilter = null);
        } else {
            // The radius is held to at least 1; hardness 1.5, thickness 12 and scale 1 give 0.51 *
            // 12 / 4 = 1.53.
            float blurRadius = Math.max(1, computeBlurRadius(params.getHardness(), params.getThickness()));
            paint.setMaskFilter(maskFilter = new BlurMaskFilter(blurRadius, Blur.NORMAL));
        }
    }

    private float computeBlurRadius(float hardness, float thickness) {
        // Radius rises linearly with softness, thickness and scale; the 0.01 keeps it above zero
        // at hardness 2.
        return (MAX_HARDNESS - hardness + 0.01f) * thickness * scale / 4;
    }

}
