package com.renlenex.animator.drawing.view;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.renlenex.animator.drawing.Transform;

/**
 * The view onto the canvas: (cameraX, cameraY) is the canvas point shown at the center of a
 * width x height view, magnified by zoom. transform.matrix maps canvas coordinates to view
 * coordinates, and bounds holds the part of the canvas the view shows.
 */
public final class Camera {

    public float cameraX;
    public float cameraY;
    public float zoom = 1f;
    public int width;
    public int height;
    public final RectF bounds = new RectF();
    public final Transform transform = new Transform();

    private final Matrix inverse = new Matrix();
    private final float[] point = new float[2];

    public final void moveTo(float x, float y) {
        cameraX = x;
        cameraY = y;
        update();
    }

    public final void setZoom(float zoom) {
        this.zoom = zoom;
        update();
    }

    /**
     * Rebuilds the matrix and bounds after cameraX, cameraY, zoom, width or height changed.
     */
    public final void update() {
        transform.setScale(zoom);
        transform.setPosition(width / 2f - cameraX * zoom, height / 2f - cameraY * zoom);
        bounds.set(0, 0, width, height);
        transform.matrix.invert(inverse);
        inverse.mapRect(bounds);
    }

    public final void applyTo(Canvas canvas) {
        canvas.concat(transform.matrix);
    }

    /**
     * Maps a view point to the canvas; src and dst may be the same object.
     */
    public final void toCanvasPoint(PointF src, PointF dst) {
        // The matrix is inverted each time, since gestures may change it directly.
        transform.matrix.invert(inverse);
        point[0] = src.x;
        point[1] = src.y;
        inverse.mapPoints(point);
        dst.set(point[0], point[1]);
    }

    /**
     * Maps a canvas rectangle to view coordinates, in place.
     */
    public final void mapToScreen(RectF rect) {
        transform.matrix.mapRect(rect);
    }
}
