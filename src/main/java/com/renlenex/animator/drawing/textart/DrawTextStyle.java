package com.renlenex.animator.drawing.textart;

import java.io.Serializable;

/**
 * How a text is painted: fill color, an optional gradient to a second color, an optional border,
 * and the typeface style (Typeface.NORMAL, BOLD, ITALIC or BOLD_ITALIC).
 */
public final class DrawTextStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    public boolean hasGradient;
    public boolean hasBorder;
    public int fillColor;
    public int gradientColor;
    public int textStyleData;

    public final void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }
}
