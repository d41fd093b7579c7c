/*
 * Outlines an overlay's transformed bounds with a green two-pixel stroke paint. draw scales the
 * bounds by the camera zoom, moves and rotates the canvas by the overlay's viewport transform, and
 * hands off to a subclass's drawBounds.
 */
package com.renlenex.animator.drawing.gizmo;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.renlenex.animator.drawing.Transform;
import com.renlenex.animator.drawing.overlay.Overlay;
import com.renlenex.animator.drawing.view.Camera;
import com.renlenex.animator.drawing.view.DrawingView;

/**
 * A gizmo which visualizes the transformed bounds of its overlay, scaled by the camera zoom.
 */
public abstract class BoundsGizmo extends Gizmo {
    protected Paint strokePaint;

    protected BoundsGizmo(final Overlay overlay, final DrawingView view) {
        super(overlay, view);
        strokePaint = new Paint();
        strokePaint.setStrokeWidth(2.0f);
        strokePaint.setColor(Color.GREEN);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public final void draw(final Canvas canvas, final Camera camera) {
        final Transform t = overlay.getViewportTransform(camera);
        final RectF bounds = overlay.getTransformedBounds(false);
        // Each edge is multiplied by the zoom, so a left edge of 10 at zoom 2 becomes 20.
        bounds.right *= camera.zoom;
        bounds.left *= camera.zoom;
        bounds.top *= camera.zoom;
        bounds.bottom *= camera.zoom;

        // Saving first lets the restore below undo this translate and rotate before later drawing.
        canvas.save();
        canvas.translate(t.getCx(), t.getCy());
        canvas.rotate(t.getRotation());

        drawBounds(canvas, bounds);

        canvas.restore();
    }

    /**
     * Receives bounds already scaled by zoom, drawn on a canvas already translated and rotated.
     */
    public abstract void drawBounds(Canvas canvas, RectF bounds);
}
