package com.renlenex.animator.drawing.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.renlenex.animator.drawing.svg.ShapeParams;

/**
 * A straight line from a start point to an end point, with an arrow head at the end if asked
 * for, in the params color and thickness.
 */
public final class LineOverlay extends Overlay {

    private static final long serialVersionUID = 1L;

    private final ShapeParams params;
    private final boolean arrow;
    /**
     * Start and end around the overlay origin.
     */
    private final float[] ends;
    private transient Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineOverlay(ShapeParams params, float startX, float startY, float endX, float endY, boolean arrow) {
        this.params = params;
        this.arrow = arrow;
        float cx = (startX + endX) / 2f;
        float cy = (startY + endY) / 2f;
        ends = new float[]{startX - cx, startY - cy, endX - cx, endY - cy};
        // The bounds take in the line thickness.
        width = Math.abs(endX - startX) + params.getSize();
        height = Math.abs(endY - startY) + params.getSize();
        transform.setPosition(cx, cy);
    }

    public final ShapeParams getParams() {
        return params;
    }

    @Override
    public final void draw(Canvas canvas) {
        // The ends are placed by the transform, so the thickness stays the same at any scale.
        float[] points = ends.clone();
        transform.matrix.mapPoints(points);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(params.getSize());
        paint.setColor(params.getColor());
        canvas.drawLine(points[0], points[1], points[2], points[3], paint);
        if (arrow) {
            // Two strokes at 30 degrees either side of the line, back from the end.
            double angle = Math.atan2(points[3] - points[1], points[2] - points[0]);
            float length = params.getSize() * 3f + 10f;
            for (int side = -1; side <= 1; side += 2) {
                double headAngle = angle + Math.PI + side * Math.PI / 6;
                canvas.drawLine(points[2], points[3], points[2] + (float) Math.cos(headAngle) * length,
                        points[3] + (float) Math.sin(headAngle) * length, paint);
            }
        }
    }
}
