/*
 * Writes a text along a stroke's path, in that path's own coordinates. The constructor gives both
 * paints the typeface and gives the fill either one color or a vertical gradient. setStroke
 * supplies the path and setMode the blending. draw lays the border paint down before the fill, so
 * the fill lies on top of it.
 */
package com.renlenex.animator.drawing.overlay;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.renlenex.animator.drawing.stroke.Stroke;
import com.renlenex.animator.drawing.view.DrawingView;

/**
 * A text written along the path of a stroke, in canvas coordinates: the fill paint, with the
 * stroke paint drawn first as a border when asked for.
 */
public final class TextOverlay extends Overlay {

    private static final long serialVersionUID = 1L;

    private final String text;
    private transient Paint fillPaint;
    private transient Paint strokePaint;
    private final boolean border;
    /**
     * Until setStroke gives a stroke, the path is empty and nothing is drawn. A null stroke leaves
     * the path as it was.
     */
    private transient Path path = new Path();

    public TextOverlay(String text, Paint fillPaint, Paint strokePaint, boolean border, int textStyleData, boolean gradient, int fillColor, int gradientColor) {
        this.text = text;
        this.fillPaint = fillPaint;
        this.strokePaint = strokePaint;
        this.border = border;
        Typeface typeface = Typeface.defaultFromStyle(textStyleData);
        fillPaint.setTypeface(typeface);
        strokePaint.setTypeface(typeface);
        if (gradient) {
            setGradients(fillColor, gradientColor);
        } else {
            fillPaint.setColor(fillColor);
        }
    }

    public final void setStroke(Stroke stroke) {
        if (stroke != null) {
            path = stroke.getPath();
        }
    }

    /**
     * The fill runs from the first color at the top of the text to the second at its baseline.
     */
    public final void setGradients(int fillColor, int gradientColor) {
        // The metrics come from the fill paint's current typeface and text size, which is why the
        // constructor sets the typeface first. The ascent is negative, so the gradient spans from
        // above the baseline down to it.
        Paint.FontMetrics metrics = fillPaint.getFontMetrics();
        fillPaint.setShader(new LinearGradient(0, metrics.ascent, 0, 0, fillColor, gradientColor, Shader.TileMode.CLAMP));
    }

    public final void setMode(DrawingView.DrawingMode mode) {
        fillPaint.setXfermode(mode.xfermode);
        strokePaint.setXfermode(mode.xfermode);
    }

    @Override
    public final RectF getTransformedBounds(boolean translated) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // A negative inset grows the path box on every side. With text size 40 and stroke width 4,
        // a box from 0 to 100 becomes -44 to 144.
        float inset = -fillPaint.getTextSize() - strokePaint.getStrokeWidth();
        bounds.inset(inset, inset);
        return bounds;
    }

    @Override
    public final void draw(Canvas canvas) {
        if (border) {
            canvas.drawTextOnPath(text, path, 0, 0, strokePaint);
        }
        canvas.drawTextOnPath(text, path, 0, 0, fillPaint);
    }
}
