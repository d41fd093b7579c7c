/*
 * Passes each draw, touch and size change to the SelectionDrawController it is given, and
 * registers itself with that controller on construction.
 */
package com.renlenex.animator.select;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * The selection screen's canvas: drawing and touches are handled by its controller.
 */
public class SelectionView extends View {
    private final SelectionDrawController controller;

    public SelectionView(Context context, SelectionDrawController controller) {
        super(context);
        this.controller = controller;
        // Done here, so the controller holds this view before any draw, touch or size event
        // reaches it.
        controller.attachView(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        controller.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If the controller returns false for a down event, this view gets no further events of
        // that gesture.
        return controller.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        controller.onSizeChanged(width, height);
    }
}
