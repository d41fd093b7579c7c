/*
 * Runs a one-finger state machine over the overlay's viewport transform, working in view
 * coordinates so finger movement applies directly. ACTION_DOWN picks a mode from where the finger
 * lands and records the starting center, scale or distance. ACTION_MOVE waits for the touch slop,
 * then sets position or scale relative to those starting values. ACTION_UP resets the mode and
 * reports either a tap outside or whether the gesture was the gizmo's. ShapeOverlayController
 * turns these responses into its own and applies the overlay on a tap outside.
 */
package com.renlenex.animator.drawing.gizmo;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.renlenex.animator.drawing.Transform;
import com.renlenex.animator.drawing.overlay.Overlay;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.util.Geom;

/**
 * Moves an overlay when dragged inside its bounds and scales it when the corner handle is
 * dragged. A touch that starts outside the bounds and lifts without moving is a tap outside.
 */
public final class SimpleTransformGizmo extends BoundsGizmo {

    /**
     * NONE is the mode between gestures and after a second finger cuts one short.
     */
    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int SCALE = 2;
    private static final int OUTSIDE = 3;

    /**
     * Only decides whether the handle is drawn; a touch near the corner scales even when this is
     * false.
     */
    public boolean selected;

    /**
     * In pixels: 12 times the display density. The handle is drawn at this radius but hit-tested
     * at twice it, so at density 2 a touch within 48 px of the corner grabs it.
     */
    private final float handleRadius;
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PointF downPoint = new PointF();
    private int mode = NONE;
    /**
     * Sticky within a gesture: once the slop is passed, later small movements still transform.
     */
    private boolean moved;
    private float startX;
    private float startY;
    private float startScale;
    private float startDistance;

    private SimpleTransformGizmo(Overlay overlay, DrawingView view, float handleRadius) {
        super(overlay, view);
        this.handleRadius = handleRadius;
        handlePaint.setColor(Color.GREEN);
    }

    public static SimpleTransformGizmo create(Resources resources, Overlay overlay, DrawingView view) {
        return new SimpleTransformGizmo(overlay, view, 12f * resources.getDisplayMetrics().density);
    }

    @Override
    public final TouchResponse onTouch(MotionEvent event) {
        // The gizmo changes the overlay only through this transform's setPosition and setScale.
        Transform transform = overlay.getViewportTransform(drawingView.camera);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downPoint.set(x, y);
                moved = false;
                RectF bounds = getScreenBounds();
                // The handle is tested before the bounds, so a touch inside the rectangle near the
                // corner scales instead of moving.
                if (Geom.distance(x, y, bounds.right, bounds.bottom) <= handleRadius * 2f) {
                    mode = SCALE;
                    startScale = transform.getScale();
                    // Scaling is the ratio of the current distance to this one. Example: down 100
                    // px from the center at scale 1, then moving to 150 px away, gives scale 1.5.
                    startDistance = Geom.distance(x, y, transform.getCx(), transform.getCy());
                } else if (bounds.contains(x, y)) {
                    mode = MOVE;
                    // Example: center (200,300), down at (210,310), move to (240,290) puts the
                    // center at (230,280).
                    startX = transform.getCx();
                    startY = transform.getCy();
                } else {
                    mode = OUTSIDE;
                }
                // ShapeOverlayController maps FOCUS_OUTSIDE to UNDEFINED and FOCUSED to ACCEPT.
                return mode == OUTSIDE ? TouchResponse.FOCUS_OUTSIDE : TouchResponse.FOCUSED;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mode == NONE || mode == OUTSIDE) {
                    // A touch outside changes nothing; it only records whether the finger passed
                    // the slop, which decides at ACTION_UP whether it was a tap.
                    moved = moved || Geom.distance(x, y, downPoint.x, downPoint.y) >= DrawingView.touchSlop;
                    return TouchResponse.FOCUS_OUTSIDE;
                }
                if (!moved && Geom.distance(x, y, downPoint.x, downPoint.y) < DrawingView.touchSlop) {
                    return TouchResponse.FOCUSED;
                }
                moved = true;
                if (mode == MOVE) {
                    transform.setPosition(startX + x - downPoint.x, startY + y - downPoint.y);
                } else if (startDistance > 0) {
                    transform.setScale(startScale * Geom.distance(x, y, transform.getCx(), transform.getCy()) / startDistance);
                }
                return TouchResponse.TRANSFORMED;
            }
            case MotionEvent.ACTION_UP: {
                int lastMode = mode;
                // The mode is cleared before returning, so the next gesture starts from NONE.
                mode = NONE;
                if (lastMode == OUTSIDE && !moved) {
                    return TouchResponse.TAP_OUTSIDE;
                }
                return lastMode == OUTSIDE || lastMode == NONE ? TouchResponse.FOCUS_OUTSIDE : TouchResponse.FOCUSED;
            }
            // ACTION_POINTER_DOWN and ACTION_CANCEL land here. An OUTSIDE touch keeps its mode, so
            // if the finger lifts unmoved it still reports TAP_OUTSIDE.
            default:
                // A second finger ends the move or scale.
                if (mode == MOVE || mode == SCALE) {
                    mode = NONE;
                    return TouchResponse.FOCUSED;
                }
                return TouchResponse.FOCUS_OUTSIDE;
        }
    }

    /**
     * The area the gizmo draws on, in view coordinates.
     */
    @Override
    public final void updateBounds(RectF bounds) {
        bounds.set(getScreenBounds());
        // Grows by twice the handle radius so the circle drawn at the corner lies inside the area.
        bounds.inset(-handleRadius * 2f, -handleRadius * 2f);
    }

    @Override
    public final void drawBounds(Canvas canvas, RectF bounds) {
        canvas.drawRect(bounds, strokePaint);
        if (selected) {
            // The handle is centered on the bottom-right corner, the same point ACTION_DOWN tests
            // against.
            canvas.drawCircle(bounds.right, bounds.bottom, handleRadius, handlePaint);
        }
    }

    private RectF getScreenBounds() {
        // Taken in canvas coordinates, then mapped in place through the camera so they compare
        // with event coordinates.
        RectF bounds = overlay.getTransformedBounds(true);
        drawingView.camera.mapToScreen(bounds);
        return bounds;
    }
}
