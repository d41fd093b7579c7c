/*
 * Holds the fixed color, thickness and outline flag of a placed shape. Instances come only from
 * Builder, which merges the opacity into the color.
 */
package com.renlenex.animator.drawing.svg;

import android.graphics.Color;

import java.io.Serializable;

/**
 * How a placed shape is painted: color with opacity, line thickness, outline or filled.
 */
public final class ShapeParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int color;
    private final float size;
    private final boolean stroke;

    private ShapeParams(int color, float size, boolean stroke) {
        this.color = color;
        this.size = size;
        this.stroke = stroke;
    }

    public final int getColor() {
        return color;
    }

    public final float getSize() {
        return size;
    }

    public final boolean isStroke() {
        return stroke;
    }

    /**
     * The opacity replaces the color's alpha when built, whichever was set first.
     */
    public static final class Builder {
        /**
         * thickness and stroke have no setters and are assigned directly.
         */
        public int color = Color.BLACK;
        public float thickness = 1;
        public boolean stroke;
        private int opacity = 255;

        public final Builder setOpacity(int opacity) {
            this.opacity = opacity;
            return this;
        }

        public final Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public final ShapeParams build() {
            // The low 24 bits of color keep the RGB, and the low 8 bits of opacity become the
            // alpha. Color 0xFF336699 with opacity 128 gives 0x80336699, and opacity 300 gives
            // alpha 44.
            return new ShapeParams((opacity & 0xFF) << 24 | (color & 0xFFFFFF), thickness, stroke);
        }
    }
}
