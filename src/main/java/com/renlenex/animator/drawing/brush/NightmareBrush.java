/*
 * Draws a scribble by sampling points along the stroke at a fixed step and, for each point,
 * drawing lines back to an accepted subset of the up to 25 earlier sample points. Each line is
 * offset at both ends by a multiple of the vector between its two points. Acceptance, size and
 * scale values are asked for by sample index from RandomThreshold and NoiseSource objects seeded
 * in the constructor, and copy passes those seeds on. drawRange paints and can also collect bounds
 * in one pass, while expandBounds makes the same walk without drawing. Both walks reuse the
 * position and nextPosition arrays.
 */
package com.renlenex.animator.drawing.brush;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.renlenex.animator.drawing.stroke.Stroke;
import com.renlenex.animator.drawing.util.RandomThreshold;
import com.renlenex.animator.drawing.util.NoiseSource;
import com.renlenex.animator.util.Util;

import java.util.Random;

import junit.framework.Assert;

public final class NightmareBrush extends Brush {

    /**
     * The number of earlier sample points each new point may connect back to.
     */
    private static final int HISTORY_SIZE = 25;

    private Paint paint;
    private Params params = new Params().setThickness(1).setSpacing(0.02f);
    private float[] position = new float[2];
    private float[] nextPosition = new float[2];

    private RandomThreshold chance;
    private NoiseSource sizeRange;
    private NoiseSource scaleRange;

    /**
     * Kept so that copy can give its own noise sources the same seeds.
     */
    private int sizeSeed;
    private int chanceSeed;
    private int scaleSeed;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    NightmareBrush() {
        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        chance = new RandomThreshold(0.8f);
        sizeRange = new NoiseSource(25, 50);
        scaleRange = new NoiseSource(0.2f, 1);

        // Each new brush gets fresh random seeds; only copy reuses existing ones.
        Random random = new Random();
        sizeSeed = random.nextInt();
        chanceSeed = random.nextInt();
        scaleSeed = random.nextInt();

        sizeRange.setSeed(sizeSeed);
        chance.setSeed(chanceSeed);
        scaleRange.setSeed(scaleSeed);
    }

    public static Params defaultParams() {
        return new Params().setThickness(1).setSpacing(0.02f);
    }

    @Override
    public void setParams(Params params) {
        this.params.set(params);
    }

    @Override
    public void copyParamsTo(Params destination) {
        destination.set(this.params);
    }

    @Override
    public void draw(Stroke stroke, Canvas canvas) {
        drawRange(0, stroke.getLength(), stroke, canvas, null);
    }

    public void drawRange(float start, float end, Stroke stroke, Canvas canvas, RectF bounds) {
        paint.setColor(params.getColor());
        // Line width is scale * thickness / 25, so the default thickness 1 at scale 1 gives 0.04.
        paint.setStrokeWidth(scale * params.getThickness() / 25);

        // The default spacing 0.02 gives a step of 10 * scale.
        float step = scale * computeStep();

        // Indices run from the first multiple of step at or after start to the last one at or
        // before end; step 10, start 25 and end 60 give i from 3 to 6.
        int last = (int) (end / step);
        int i = (int) (start / step);

        if (i * step < start && i < last) {
            ++i;
        }

        // Starts the bounds at the first sample position; position is overwritten inside the loop.
        stroke.getPosTan(i * step, position, null);

        if (bounds != null) {
            bounds.set(position[0], position[1], position[0], position[1]);
        }

        for (; i <= last; ++i) {
            // Index 0 has no earlier points to connect to.
            if (i == 0) {
                continue;
            }

            stroke.getPosTan(i * step, nextPosition, null);

            // connect the current point with randomly chosen earlier points
            int history = Math.max(0, i - HISTORY_SIZE);

            for (int hi = history; hi < i; ++hi) {
                if (!chance.accept(hi)) {
                    continue;
                }

                stroke.getPosTan(hi * step, position, null);

                // The factor is 2 plus the scaled size sample divided by the gap between the two
                // points; the local shadows the field, so the field is read as this.scale.
                double scale = 2.0 + this.scale * sizeRange.sample(hi) / Util.distance(position[0], position[1], nextPosition[0], nextPosition[1]);

                float ax = (nextPosition[0] - position[0]) * scaleRange.sample(hi);
                float ay = (nextPosition[1] - position[1]) * scaleRange.sample(hi);

                if (bounds != null) {
                    // Bounds take in both extended line ends and both sample points.
                    bounds.union(nextPosition[0] + (float) scale * ax, nextPosition[1] + (float) scale * ay);
                    bounds.union(position[0] - (float) scale * ax, position[1] - (float) scale * ay);
                    bounds.union(position[0], position[1]);
                    bounds.union(nextPosition[0], nextPosition[1]);
                }

                canvas.drawLine(nextPosition[0] + (float) scale * ax, nextPosition[1] + (float) scale * ay,
                        position[0] - (float) scale * ax, position[1] - (float) scale * ay, paint);
            }
        }

        if (bounds != null) {
            // Pads the bounds by the thickness on every side.
            float padding = -params.getThickness();
            bounds.inset(padding, padding);
        }
    }

    @Override
    public Brush copy() {
        NightmareBrush copy = new NightmareBrush();
        copy.paint.set(paint);
        copy.params.set(params);

        copy.sizeSeed = sizeSeed;
        copy.chanceSeed = chanceSeed;
        copy.scaleSeed = scaleSeed;
        copy.sizeRange.setSeed(sizeSeed);
        copy.chance.setSeed(chanceSeed);
        copy.scaleRange.setSeed(scaleSeed);

        copy.setBaseParams(baseParams);
        return copy;
    }

    @Override
    public void expandBounds(float start, float end, Stroke stroke, RectF bounds) {
        // Needs a non-null bounds; junit's Assert throws an AssertionFailedError otherwise.
        Assert.assertNotNull(bounds);

        // Makes the same index walk as drawRange and works out the same line ends, but draws
        // nothing.
        float step = scale * computeStep();

        int last = (int) (end / step);
        int i = (int) (start / step);

        if (i * step < start && i < last) {
            ++i;
        }

        stroke.getPosTan(i * step, position, null);

        bounds.set(position[0], position[1], position[0], position[1]);

        for (; i <= last; ++i) {
            if (i == 0) {
                continue;
            }

            stroke.getPosTan(i * step, nextPosition, null);

            int history = Math.max(0, i - HISTORY_SIZE);

            for (int hi = history; hi < i; ++hi) {
                if (!chance.accept(hi)) {
                    continue;
                }

                stroke.getPosTan(hi * step, position, null);

                float ax = (nextPosition[0] - position[0]) * scaleRange.sample(hi);
                float ay = (nextPosition[1] - position[1]) * scaleRange.sample(hi);

                double scale = 2.0 + this.scale * sizeRange.sample(hi) / Util.distance(position[0], position[1], nextPosition[0], nextPosition[1]);

                bounds.union(nextPosition[0] + (float) scale * ax, nextPosition[1] + (float) scale * ay);
                bounds.union(position[0] - (float) scale * ax, position[1] - (float) scale * ay);

                bounds.union(position[0], position[1]);
                bounds.union(nextPosition[0], nextPosition[1]);
            }
        }

        float padding = -scale * params.getThickness();
        bounds.inset(padding, padding);
    }

    private float computeStep() {
        // Maps spacing linearly onto the step: 0.02 gives 10 and 2.0 gives 50.
        float factor = (params.getSpacing() - 0.02f) * 40 / 1.98f;
        return 10 + factor;
    }

    @Override
    public String toString() {
        return "Nightmare";
    }

    @Override
    public int getType() {
        return 8;
    }

    @Override
    public void setXfermode(Xfermode xfermode) {
        paint.setXfermode(xfermode);
    }

}
