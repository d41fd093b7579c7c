package com.renlenex.animator.drawing.gizmo;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.renlenex.animator.drawing.overlay.Overlay;
import com.renlenex.animator.drawing.view.Camera;
import com.renlenex.animator.drawing.view.DrawingView;

/**
 * Gizmo is a widget drawn for an {@link Overlay} of a {@link DrawingView}. <br>
 * Gizmos react to touch events and report how the touch affected them.
 */
public abstract class Gizmo {
    protected final Overlay overlay;

    protected final DrawingView drawingView;


    /**
     * Result of a touch on a gizmo, reported back to the caller.
     */
    public enum TouchResponse {
        FOCUSED, TRANSFORMED, TAP_OUTSIDE, FOCUS_OUTSIDE;
    }



    protected Gizmo(final Overlay overlay, final DrawingView view) {
        this.overlay = overlay;
        this.drawingView = view;
    }

    /**
     * Each touch event must yield exactly one TouchResponse.
     */
    public abstract TouchResponse onTouch(MotionEvent event);

    public abstract void updateBounds(RectF bounds);

    public abstract void draw(Canvas canvas, Camera camera);


}
