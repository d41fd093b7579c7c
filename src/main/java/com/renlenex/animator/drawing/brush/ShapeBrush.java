/*
 * Stamps the SVG shape named by shapePath at evenly spaced distances along a stroke, placing each
 * stamp with a Matrix that centers, squishes, rotates, scales and moves it. Hue, size, angle and
 * scatter for each stamp are sampled by stamp index from NoiseSource objects whose ranges
 * setParams sets from the jitter values. Stamps are either filled directly through SvgLoader or
 * outlined through a shared static MarkerBrush whose params are rewritten before each outline.
 * Nothing is drawn while shapePath is null.
 */
package com.renlenex.animator.drawing.brush;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.renlenex.animator.drawing.stroke.Stroke;
import com.renlenex.animator.drawing.svg.SvgLoader;
import com.renlenex.animator.drawing.util.NoiseSource;
import com.renlenex.animator.util.Util;

import java.util.Random;

import junit.framework.Assert;
import garteto.dynamics.StrokeDynamics;

public final class ShapeBrush extends Brush {

    /**
     * Static, so every ShapeBrush sets up this one marker again before each outlined stamp.
     */
    private static final MarkerBrush outlineBrush = new MarkerBrush();
    /**
     * Key passed to SvgLoader; getName returns the text between its first slash and its first dot.
     */
    public String shapePath;
    private Params params = defaultParams();
    private Random random = new Random();
    private NoiseSource hueRange = new NoiseSource();
    private NoiseSource sizeRange = new NoiseSource();
    private NoiseSource rotationRange = new NoiseSource(0, 360);
    private NoiseSource scatterRange = new NoiseSource();
    private NoiseSource angleRange = new NoiseSource();
    private Matrix matrix = new Matrix();
    /**
     * Hardness 2 makes the outline marker draw with no blur.
     */
    private Params outlineParams = new Params().setHardness(2);
    /**
     * Scratch arrays overwritten for every stamp.
     */
    private float[] position = new float[2];
    private float[] tangent = new float[2];

    public static Params defaultParams() {
        return new Params()
                .setColor(Color.BLACK)
                .setHardness(2)
                .setTextureThickness(6)
                .setTextureStyle(Paint.Style.STROKE)
                .setThickness(76)
                .setAngle(170)
                .setSquish(1)
                .setSpacing(0.71f)
                .setHueJitter(0)
                .setSizeJitter(0.76f)
                .setAngleJitter(97)
                .setScattering(0);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    private ShapeBrush() {
    }

    /**
     * Going through setParams also rebuilds the copy's jitter ranges.
     */
    private ShapeBrush(ShapeBrush other) {
        shapePath = other.shapePath;
        setParams(other.params);
        baseParams = other.baseParams;
    }

    public static ShapeBrush newInstance() {
        return new ShapeBrush();
    }

    @Override
    public Brush copy() {
        ShapeBrush copy = new ShapeBrush(this);
        copy.setBaseParams(baseParams);
        return copy;
    }

    @Override
    public void setParams(Params params) {
        this.params.set(params);

        hueRange.setRange(-params.getHueJitter(), params.getHueJitter());
        // The size multiplier spans 1 - sizeJitter to 1, so the default 0.76 gives 0.24 to 1.
        sizeRange.setRange(1 - params.getSizeJitter(), 1);
        scatterRange.setRange(0, params.getScattering());
        angleRange.setRange(-params.getAngleJitter(), params.getAngleJitter());
    }

    @Override
    public void copyParamsTo(Params destination) {
        destination.set(params);
    }

    @Override
    public void draw(Stroke stroke, Canvas canvas) {
        drawRange(stroke, 0, stroke.getLength(), canvas, null);
    }

    public void drawRange(Stroke stroke, float start, float end, Canvas canvas, RectF bounds) {
        Assert.assertNotNull(stroke);
        Assert.assertNotNull(canvas);

        if (shapePath == null) {
            return;
        }

        float width = SvgLoader.getWidth(shapePath);
        float height = SvgLoader.getHeight(shapePath);

        // Spacing is a fraction of the scaled thickness, at least 0.5; the defaults 76 * 0.71 at
        // scale 1 give 53.96.
        float step = Math.max(scale * params.getThickness() * params.getSpacing(), 0.5f);

        // Starts at the smallest multiple of step at or after start; the loop stops before end, so
        // no stamp is placed at end itself.
        int index = (int) (start / step);
        if (index * step < start) {
            ++index;
        }

        if (bounds != null) {
            stroke.getPosTan(start, position, null);
            bounds.set(position[0], position[1], position[0], position[1]);
        }

        float distance;
        while ((distance = index * step) < end) {
            stroke.getPosTan(distance, position, tangent);

            int color = Util.applyHue(params.getColor(), hueRange.sample(index));

            // Alpha as a 0 to 1 fraction; with varyOpacity it is multiplied by the stroke dynamics
            // factor, and otherwise multiplying by 255 brings back the params' alpha.
            float alpha = params.getAlpha() / 255f;

            // keep the RGB of the jittered color, replace its alpha
            int stampColor = ((int) (params.isVaryOpacity()
                    ? alpha * StrokeDynamics.getOpacityFactor(distance, stroke)
                    : alpha * 255)) << 24 | (color & 0xFFFFFF);

            // Order of steps: center the shape on the origin, squish it horizontally, rotate,
            // scale, then move it to the stroke point.
            matrix.setTranslate(-width / 2, -height / 2);

            matrix.postScale(params.getSquish(), 1);
            float angle = params.getAngle() + angleRange.sample(index);
            if (params.isAutoOrient()) {
                // atan2 of the tangent gives the stroke's direction, which is added so the shape
                // turns with the path.
                angle += (float) Math.toDegrees(Math.atan2(tangent[1], tangent[0]));
            }
            matrix.postRotate(angle);
            // Scales the shape's width to the scaled thickness; a 100-wide SVG at thickness 76 and
            // scale 1 gets 0.76 before dynamics and size jitter.
            float scale = this.scale * params.getThickness() / width;
            if (params.isVaryThickness()) {
                scale *= StrokeDynamics.getThicknessFactor(distance, stroke);
            }

            scale *= sizeRange.sample(index);
            matrix.postScale(scale, scale);

            float scatterAngle = rotationRange.sample(index);
            float scatter = scatterRange.sample(index);
            // Moves the stamp center by the scatter distance along the sampled angle.
            position[0] += (float) Math.cos(scatterAngle) * scatter;
            position[1] += (float) Math.sin(scatterAngle) * scatter;

            matrix.postTranslate(position[0], position[1]);

            // FILL stamps are drawn by SvgLoader with the base params' xfermode; any other style
            // outlines the shape with the shared marker at textureThickness.
            if (params.getTextureStyle() == Paint.Style.FILL) {
                SvgLoader.draw(shapePath, canvas, matrix, stampColor, baseParams.xfermode);
            } else {
                outlineParams.setColor(stampColor);
                outlineParams.setThickness(params.getTextureThickness());
                outlineBrush.setParams(outlineParams);
                outlineBrush.setBaseParams(baseParams);
                SvgLoader.drawOutline(shapePath, canvas, matrix, outlineBrush);
            }

            if (bounds != null) {
                // The horizontal extent uses the scaled thickness, and the vertical extent uses
                // the stamp height times its own scale plus the outline thickness.
                bounds.union(position[0] - this.scale * params.getThickness(), position[1] - scale * height - params.getTextureThickness(),
                        position[0] + this.scale * params.getThickness(), position[1] + scale * height + params.getTextureThickness());
            }

            ++index;
        }
    }

    @Override
    public void expandBounds(float start, float end, Stroke stroke, RectF bounds) {

    }

    @Override
    public int getType() {
        return 22;
    }

    @Override
    public String getName() {
        return shapePath.substring(shapePath.indexOf("/") + 1, shapePath.indexOf("."));
    }

    @Override
    public void setXfermode(Xfermode xfermode) {
    }

    @Override
    public String toString() {
        return "Shape brush";
    }

}
