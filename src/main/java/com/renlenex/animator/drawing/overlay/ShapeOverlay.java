package com.renlenex.animator.drawing.overlay;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.renlenex.animator.drawing.brush.Brush;
import com.renlenex.animator.drawing.svg.ShapeParams;
import com.renlenex.animator.drawing.svg.SvgLoader;

/**
 * An SVG shape of SvgLoader, filled with the params color or, for stroke params, outlined with
 * the given brush at the params thickness.
 */
public final class ShapeOverlay extends Overlay {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final ShapeParams params;
    private transient Brush outlineBrush;
    private transient Matrix matrix = new Matrix();

    public ShapeOverlay(String name, ShapeParams params, Brush outlineBrush) {
        this.name = name;
        this.params = params;
        this.outlineBrush = outlineBrush;
        width = SvgLoader.getWidth(name);
        height = SvgLoader.getHeight(name);
    }

    public final ShapeParams getParams() {
        return params;
    }

    @Override
    public final void draw(Canvas canvas) {
        // The shape goes through its own matrix instead of the canvas, so the outline keeps its
        // thickness at any scale.
        matrix.setTranslate(-width / 2f, -height / 2f);
        matrix.postConcat(transform.matrix);
        if (params.isStroke()) {
            outlineBrush.setParams(new Brush.Params().setHardness(2).setColor(params.getColor()).setThickness(params.getSize()));
            SvgLoader.drawOutline(name, canvas, matrix, outlineBrush);
        } else {
            SvgLoader.draw(name, canvas, matrix, params.getColor(), null);
        }
    }
}
