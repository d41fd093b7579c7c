/*
 * Strokes a path with a round-capped, anti-aliased Paint that carries an emboss mask filter, at a
 * width equal to the stored thickness times the brush scale. setParams, setScale and
 * setMaskDisabled each re-run updateMaskFilter, which keeps the filter on the paint in step with
 * the latest thickness, scale and disable flag. draw then only sets color and width before
 * stroking. copy, and clone through it, builds a new brush from a copied Paint and params and
 * passes on the base params.
 */
package com.renlenex.animator.drawing.brush;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.renlenex.animator.drawing.stroke.Stroke;

final public class EmbossBrush extends Brush {

    private Params params = new Params().setThickness(12);

    private Paint paint;
    /**
     * One filter object shared by every draw of this brush; updateMaskFilter puts it on the paint
     * or takes it off rather than building a new one.
     */
    private final MaskFilter embossFilter = new EmbossMaskFilter(new float[]{1, 1, 1}, .4f, 12, 3);
    /**
     * When true, updateMaskFilter removes the emboss whatever the thickness.
     */
    private boolean maskDisabled;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    EmbossBrush() {
        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setMaskFilter(embossFilter);
    }

    /**
     * The field initializer has already made params, so set copies the values into it instead of
     * sharing the other brush's object; the mask filter comes over with the copied Paint.
     */
    private EmbossBrush(EmbossBrush other) {
        paint = new Paint(other.paint);
        params.set(other.params);
    }

    public static Params defaultParams() {
        return new Params().setThickness(12);
    }

    public void setMaskDisabled(boolean maskDisabled) {
        this.maskDisabled = maskDisabled;
        updateMaskFilter();
    }

    private void updateMaskFilter() {
        // Example: thickness 1 at scale 1 gives 1, under the 1.5 cutoff, so the emboss is dropped;
        // thickness 12 at scale 1 keeps it.
        float thickness = params.getThickness() * scale;
        if (maskDisabled) {
            paint.setMaskFilter(null);
        } else if (thickness < 1.5) {
            paint.setMaskFilter(null);
        } else {
            paint.setMaskFilter(embossFilter);
        }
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
    public Brush copy() {
        EmbossBrush brush = new EmbossBrush(this);
        brush.setBaseParams(baseParams);
        return brush;
    }

    @Override
    public void draw(Stroke stroke, Canvas canvas) {
        // Width is worked out again on every draw, but the mask filter is left as the last
        // setParams, setScale or setMaskDisabled call set it.
        float thickness = params.getThickness() * scale;

        paint.setColor(params.getColor());
        paint.setStrokeWidth(thickness);

        canvas.drawPath(stroke.getPath(), paint);
    }

    @Override
    public void setScale(float scale) {
        super.setScale(scale);
        updateMaskFilter();
    }

    @Override
    public void expandBounds(float start, float end, Stroke stroke, RectF bounds) {
        stroke.computeBounds(bounds, true);
        // A negative inset grows the rect by half the unscaled thickness plus one on every side,
        // so thickness 12 widens each edge by 7.
        float padding = -params.getThickness() / 2 - 1;
        bounds.inset(padding, padding);
    }

    @Override
    public String toString() {
        return "Emboss";
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public void setXfermode(Xfermode xfermode) {
        paint.setXfermode(xfermode);
    }

}
