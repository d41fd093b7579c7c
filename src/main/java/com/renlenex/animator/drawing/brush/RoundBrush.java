/*
 * Dabs sit on a fixed grid of whole multiples of step, measured from the start of the stroke.
 * Because of this, drawing a stroke as consecutive renderSegment ranges stamps the same dabs as
 * draw, which renders the whole length at once. preparePaint runs once per segment before stamping
 * and is the hook subclasses replace. Thickness is multiplied by the inherited scale for both the
 * dab size and expandBounds.
 */
package com.renlenex.animator.drawing.brush;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.renlenex.animator.drawing.stroke.Stroke;

/**
 * Stamps round dabs along the stroke, spacing times the width apart. Hardness 2 gives hard edges;
 * lower hardness blurs them, as with the marker.
 */
public class RoundBrush extends Brush {

    /**
     * Hardness at this value means no blur; the blur grows as hardness falls below it.
     */
    private static final float MAX_HARDNESS = 2;

    protected Params params = defaultParams();
    protected Paint paint;
    /**
     * A reused buffer for getPosTan, so stamping dabs does not allocate.
     */
    private float[] pos = new float[2];

    public static Params defaultParams() {
        return new Params().setThickness(20).setHardness(2).setSpacing(0.1f);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy, so this never actually throws.
        return copy();
    }

    RoundBrush() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void setParams(Params params) {
        this.params.set(params);
    }

    @Override
    public void copyParamsTo(Params destination) {
        destination.set(params);
    }

    @Override
    public void draw(Stroke stroke, Canvas canvas) {
        renderSegment(0, stroke.getLength(), stroke, canvas, null);
    }

    /**
     * Draws the dabs whose distance along the stroke lies in [start, end). dirty, when given, is
     * set to the dab centres grown by the dab radius.
     */
    public void renderSegment(float start, float end, Stroke stroke, Canvas canvas, RectF dirty) {
        // Both floors keep step positive, so a thickness or spacing of 0 cannot loop forever.
        // Example: thickness 20, scale 1 and spacing 0.1 give radius 10 and step 2.
        float radius = Math.max(0.5f, params.getThickness() * scale / 2);
        float step = Math.max(0.5f, 2 * radius * params.getSpacing());

        preparePaint(radius);

        // Finds the first grid index at or after start. With step 2, a start of 5 gives i=2, then
        // 4<5 makes i=3, so the first dab is at 6; a start of 4 keeps i=2.
        int i = (int) (start / step);
        if (i * step < start) {
            i++;
        }

        if (dirty != null) {
            // The dirty area is seeded with the start point even when no dab falls in the range.
            stroke.getPosTan(start, pos, null);
            dirty.set(pos[0], pos[1], pos[0], pos[1]);
        }

        float dist;
        // end is exclusive, so the next segment starting at this end draws the dab lying exactly
        // on it; a range with start >= end draws nothing.
        while ((dist = i * step) < end) {
            stroke.getPosTan(dist, pos, null);
            canvas.drawCircle(pos[0], pos[1], radius, paint);
            if (dirty != null) {
                dirty.union(pos[0], pos[1]);
            }
            i++;
        }

        if (dirty != null) {
            // A negative inset grows the area by the radius plus one pixel for the anti-aliased
            // edge.
            dirty.inset(-radius - 1, -radius - 1);
        }
    }

    /**
     * Sets the dab paint to the brush color, blurred below full hardness.
     */
    protected void preparePaint(float radius) {
        paint.setColor(params.getColor());
        // A hardness within 0.1 of 2, or a dab under one pixel, draws unblurred. Otherwise
        // hardness 1 at radius 10 gives blur max(1, 1*10/2) = 5, and hardness 0 gives 10.
        if (Math.abs(params.getHardness() - MAX_HARDNESS) <= 0.1f || radius < 1) {
            paint.setMaskFilter(null);
        } else {
            float blur = Math.max(1, (MAX_HARDNESS - params.getHardness()) * radius / 2);
            paint.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));
        }
    }

    @Override
    public Brush copy() {
        RoundBrush copy = new RoundBrush();
        // Copies the whole paint, so color, mask filter and xfermode carry over.
        copy.paint.set(paint);
        copy.params.set(params);
        copy.scale = scale;
        copy.setBaseParams(baseParams);
        return copy;
    }

    @Override
    public void expandBounds(float start, float end, Stroke stroke, RectF bounds) {
        // start and end are ignored; the whole stroke's bounds are grown by half the scaled
        // thickness plus one. For example, thickness 20 at scale 1 adds 11 on each side.
        stroke.computeBounds(bounds, true);
        float padding = -params.getThickness() * scale / 2 - 1;
        bounds.inset(padding, padding);
    }

    @Override
    public int getType() {
        // Matches id 1, which BrushHistory.defaultParams maps to these round defaults.
        return 1;
    }

    @Override
    public void setXfermode(Xfermode xfermode) {
        paint.setXfermode(xfermode);
    }

    @Override
    public String toString() {
        return "Round";
    }
}
