/*
 * Defines what every brush implements and provides a factory from integer type ids to brush
 * instances. Settings live in the serializable Params, whose color carries the opacity as its
 * alpha byte. The drawing mode's xfermode travels apart from the other settings: setDrawingMode
 * keeps it in baseParams and hands it to the subclass. scale and baseParams are protected state
 * available to subclasses.
 */
package com.renlenex.animator.drawing.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.renlenex.animator.drawing.stroke.Stroke;
import com.renlenex.animator.drawing.view.DrawingView;

import java.io.Serializable;

/**
 * Base of all brushes. A brush draws a Stroke given in image coordinates onto a canvas; scale
 * multiplies its sizes (the stroke controller sets it from the zoom).
 */
public abstract class Brush {

    /**
     * Image pixels per brush unit for the stamping brushes.
     */
    public static float RENDER_DENSITY = 1f;

    /**
     * A value of 1 leaves sizes unchanged; the getter and setter only store the factor.
     */
    protected float scale = 1f;

    /**
     * The params the brush was configured with. Copies take their params from here, and the
     * drawing mode's xfermode is kept here (see setDrawingMode).
     */
    protected Params baseParams = new Params();

    public static class BrushBounds {
        /**
         * Part of the stamp size a dirty rect is grown by around the stamp centres.
         */
        public static float insetScale = 1f;
    }

    /**
     * Returns the brush for a type id, or null for an id with no brush. Ids 10 to 20 and 29 to 40
     * are patterns of the pattern brush.
     */
    public static Brush create(Context context, int type) {
        // Each fixed id maps to one brush class; ids 3, 4, 9 and 23 to 27 have no case and fall to
        // default.
        switch (type) {
            case 0:
                return MarkerBrush.newInstance();
            case 1:
                return new RoundBrush();
            case 2:
                return new EmbossBrush();
            case 5:
                return SmokeBrush.create();
            case 6:
                return new Smoke2Brush();
            case 7:
                return new NeonBrush();
            case 8:
                return new NightmareBrush();
            case 21:
                return new StickerBrush();
            case 22:
                return ShapeBrush.newInstance();
            default:
                // Id 28 and the two pattern ranges build a PatternBrush that keeps the id, so 15
                // gives PatternBrush(15). Everything else, such as 3, 25, 41 or a negative id,
                // returns null.
                if (type == 28 || (type >= 10 && type <= 20) || (type >= 29 && type <= 40)) {
                    return new PatternBrush(type);
                }
                return null;
        }
    }

    public abstract void draw(Stroke stroke, Canvas canvas);

    public abstract Brush copy();

    public abstract int getType();

    public abstract void setParams(Params params);

    /**
     * Writes the brush's settings into a Params the caller supplies instead of returning a new
     * one.
     */
    public abstract void copyParamsTo(Params destination);

    public abstract void setXfermode(Xfermode xfermode);

    public abstract void expandBounds(float start, float end, Stroke stroke, RectF bounds);

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Keeps the caller's object, not a copy, so later changes made through that reference show
     * here.
     */
    public void setBaseParams(Params params) {
        baseParams = params;
    }

    /**
     * Erase draws with the mode's CLEAR xfermode, draw with none.
     */
    public void setDrawingMode(DrawingView.DrawingMode mode) {
        // Stored in baseParams as well as given to the subclass. Params.set leaves xfermode alone,
        // so copying settings with set never changes it.
        baseParams.xfermode = mode.xfermode;
        setXfermode(mode.xfermode);
    }

    public String getName() {
        return toString();
    }

    /**
     * Brush settings. The setters return this, so they can be chained. The color holds the
     * opacity as its alpha.
     */
    public static class Params implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Opaque black by default. The other defaults are thickness 20, hardness 1, spacing 0.1,
         * squish 1, texture thickness 1 and FILL, with angle, jitters and scattering at 0 and the
         * flags off.
         */
        private int color = Color.BLACK;
        private float thickness = 20;
        private float hardness = 1;
        private float spacing = 0.1f;
        private float textureThickness = 1;
        private Paint.Style textureStyle = Paint.Style.FILL;
        private float angle;
        private float squish = 1;
        private float hueJitter;
        private float sizeJitter;
        private float angleJitter;
        private float scattering;
        private boolean autoOrient;
        private boolean varyThickness;
        private boolean varyOpacity;

        /**
         * The drawing mode's xfermode; it is not saved and set() does not copy it.
         */
        public transient Xfermode xfermode;

        /**
         * Copies all fifteen saved fields; xfermode stays as it was on this object.
         */
        public final void set(Params other) {
            color = other.color;
            thickness = other.thickness;
            hardness = other.hardness;
            spacing = other.spacing;
            textureThickness = other.textureThickness;
            textureStyle = other.textureStyle;
            angle = other.angle;
            squish = other.squish;
            hueJitter = other.hueJitter;
            sizeJitter = other.sizeJitter;
            angleJitter = other.angleJitter;
            scattering = other.scattering;
            autoOrient = other.autoOrient;
            varyThickness = other.varyThickness;
            varyOpacity = other.varyOpacity;
        }

        public final Params setColor(int color) {
            this.color = color;
            return this;
        }

        /**
         * Replaces red, green and blue and keeps the alpha.
         */
        public final Params setColorRGB(int rgb) {
            // The top byte of rgb is ignored: color 0x80FF0000 with rgb 0xFF00FF00 gives
            // 0x8000FF00.
            color = (color & 0xFF000000) | (rgb & 0xFFFFFF);
            return this;
        }

        public final Params setAlpha(int alpha) {
            // Only the low 8 bits of alpha count, so 300 is stored as 44; red, green and blue are
            // kept.
            color = (alpha & 0xFF) << 24 | (color & 0xFFFFFF);
            return this;
        }

        /**
         * Stored as given; neither this setter nor the others check a range.
         */
        public final Params setThickness(float thickness) {
            this.thickness = thickness;
            return this;
        }

        public final Params setHardness(float hardness) {
            this.hardness = hardness;
            return this;
        }

        public final Params setSpacing(float spacing) {
            this.spacing = spacing;
            return this;
        }

        public final Params setTextureThickness(float textureThickness) {
            this.textureThickness = textureThickness;
            return this;
        }

        public final Params setTextureStyle(Paint.Style textureStyle) {
            this.textureStyle = textureStyle;
            return this;
        }

        public final Params setAngle(float angle) {
            this.angle = angle;
            return this;
        }

        public final Params setSquish(float squish) {
            this.squish = squish;
            return this;
        }

        public final Params setHueJitter(float hueJitter) {
            this.hueJitter = hueJitter;
            return this;
        }

        public final Params setSizeJitter(float sizeJitter) {
            this.sizeJitter = sizeJitter;
            return this;
        }

        public final Params setAngleJitter(float angleJitter) {
            this.angleJitter = angleJitter;
            return this;
        }

        public final Params setScattering(float scattering) {
            this.scattering = scattering;
            return this;
        }

        public final Params setAutoOrient(boolean autoOrient) {
            this.autoOrient = autoOrient;
            return this;
        }

        public final Params setVaryThickness(boolean varyThickness) {
            this.varyThickness = varyThickness;
            return this;
        }

        public final Params setVaryOpacity(boolean varyOpacity) {
            this.varyOpacity = varyOpacity;
            return this;
        }

        public final int getColor() {
            // Includes the alpha byte, so this is the full ARGB colour.
            return color;
        }

        public final int getAlpha() {
            // Unsigned shift, so an alpha byte of 0xFF reads as 255 rather than -1.
            return color >>> 24;
        }

        public final float getThickness() {
            return thickness;
        }

        public final float getHardness() {
            return hardness;
        }

        public final float getSpacing() {
            return spacing;
        }

        public final float getTextureThickness() {
            return textureThickness;
        }

        public final Paint.Style getTextureStyle() {
            return textureStyle;
        }

        public final float getAngle() {
            return angle;
        }

        public final float getSquish() {
            return squish;
        }

        public final float getHueJitter() {
            return hueJitter;
        }

        public final float getSizeJitter() {
            return sizeJitter;
        }

        public final float getAngleJitter() {
            return angleJitter;
        }

        public final float getScattering() {
            return scattering;
        }

        public final boolean isAutoOrient() {
            return autoOrient;
        }

        public final boolean isVaryThickness() {
            return varyThickness;
        }

        public final boolean isVaryOpacity() {
            return varyOpacity;
        }
    }
}
