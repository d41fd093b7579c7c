package com.renlenex.animator.drawing.overlay;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import com.renlenex.animator.drawing.Transform;
import com.renlenex.animator.drawing.view.Camera;

import java.io.Serializable;

/**
 * Something placed over a layer before it is drawn into it: content of width x height around
 * its own origin, placed by a transform. The transform is in the coordinates of the canvas the
 * overlay is drawn on; the shape, line, image and text overlays are drawn through the camera, so
 * theirs is in canvas coordinates.
 */
public abstract class Overlay implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final Transform transform = new Transform();
    protected float width;
    protected float height;

    public Transform getTransform() {
        return transform;
    }

    /**
     * With translated false, the content rectangle scaled around the origin; with true, the
     * rectangle around the placed content.
     */
    public RectF getTransformedBounds(boolean translated) {
        RectF bounds = new RectF(-width / 2f, -height / 2f, width / 2f, height / 2f);
        if (translated) {
            transform.matrix.mapRect(bounds);
        } else {
            float scale = transform.getScale();
            bounds.left *= scale;
            bounds.top *= scale;
            bounds.right *= scale;
            bounds.bottom *= scale;
        }
        return bounds;
    }

    /**
     * Draws the placed content.
     */
    public abstract void draw(Canvas canvas);

    /**
     * The transform as seen in the view through the camera; setting it places the overlay.
     */
    public Transform getViewportTransform(Camera camera) {
        return new ViewportTransform(transform, camera);
    }

    /**
     * Scales the overlay so its larger side measures size view pixels.
     */
    public void setSizeInViewport(float size, Camera camera) {
        transform.setScale(size / (Math.max(width, height) * camera.zoom));
    }

    /**
     * View coordinates over a canvas transform: reads map the canvas values to the view, writes
     * map view values back to the canvas.
     */
    public static final class ViewportTransform extends Transform {

        private static final long serialVersionUID = 1L;

        private final Transform target;
        private final transient Camera camera;

        public ViewportTransform(Transform target, Camera camera) {
            this.target = target;
            this.camera = camera;
        }

        @Override
        public void setPosition(float x, float y) {
            PointF point = new PointF(x, y);
            camera.toCanvasPoint(point, point);
            target.setPosition(point.x, point.y);
        }

        @Override
        public void setScale(float scale) {
            target.setScale(scale / camera.zoom);
        }

        @Override
        public float getCx() {
            return mapCenter()[0];
        }

        @Override
        public float getCy() {
            return mapCenter()[1];
        }

        @Override
        public float getScale() {
            return target.getScale() * camera.zoom;
        }

        @Override
        public float getRotation() {
            return target.getRotation();
        }

        private float[] mapCenter() {
            float[] center = {target.getCx(), target.getCy()};
            camera.transform.matrix.mapPoints(center);
            return center;
        }
    }
}
