package com.renlenex.animator.drawing;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.renlenex.animator.drawing.input.TouchResponse;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.overlay.Overlay;
import com.renlenex.animator.drawing.view.DrawingView;

/**
 * Base of the drawing view's tool controllers. The view calls onTouchEvent, onDrawLayer,
 * onDrawOverlay and onModeChanged; by default these hand over to onTouch, drawLayer, draw and
 * onDrawingModeChanged, so a controller overrides whichever set suits it.
 */
public abstract class DrawingHistory {

    public Overlay overlay;

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    /**
     * Puts the pending work into the current layer.
     */
    public void commit() {
    }

    public void draw(Canvas canvas) {
    }

    public void drawLayer(Canvas canvas, BitmapLayer layer) {
    }

    public TouchResponse onTouch(MotionEvent event) {
        return TouchResponse.REJECT;
    }

    public TouchResponse onTouchEvent(MotionEvent event) {
        return onTouch(event);
    }

    /**
     * Called after each layer is drawn, with the canvas in view coordinates.
     */
    public void onDrawLayer(Canvas canvas, BitmapLayer layer) {
        drawLayer(canvas, layer);
    }

    /**
     * Called after all layers are drawn, with the canvas in view coordinates.
     */
    public void onDrawOverlay(Canvas canvas) {
        draw(canvas);
    }

    /**
     * The gesture was taken over by another handler.
     */
    public void onCancel() {
    }

    public void setColor(int color) {
    }

    public void onModeChanged(DrawingView.DrawingMode mode) {
        onDrawingModeChanged(mode);
    }

    public void onDrawingModeChanged(DrawingView.DrawingMode mode) {
    }
}
