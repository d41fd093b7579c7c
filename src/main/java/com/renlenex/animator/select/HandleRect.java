/*
 * Holds a square rect of side handleSize placed handleX, handleY in from the top-left corner;
 * reset creates and places it and must run before hitTest. When hitTest finds a point inside, it
 * saves the old rect and moves the square to the mirrored spot at the top right of view, toggling
 * sides on each hit.
 */
package com.renlenex.animator.select;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public final class HandleRect {

    boolean dragging = false;
    Rect handleRect;
    Rect savedRect = new Rect();
    Paint paint;
    View view;
    RectF bounds;
    private boolean firstSide = true;
    private int handleSize = 0;
    int handleX = 0;
    int handleY = 0;
    float offsetX = 0;
    float offsetY = 0;

    public HandleRect(RectF bounds, int size, int handleStart) {
        this.bounds = bounds;
        handleX = handleStart;
        handleY = handleStart;
        handleSize = size;

        paint = new Paint();
        paint.setFilterBitmap(true);

    }

    public final boolean hitTest(float x, float y) {
        boolean hit = false;

        if (handleRect.contains((int) x, (int) y)) {

            savedRect.set(handleRect);

            // Example: a view 1080 wide, inset 30 and side 210 gives x 840..1050. Without a view
            // the rect stays put but the side still flips.
            if (firstSide) {
                if (view != null)
                    handleRect.set(view.getWidth() - handleX - handleSize, handleY, view.getWidth() - handleX, handleY + handleSize);
            } else
                handleRect.set(handleX, handleY, handleX + handleSize, handleY + handleSize);
            firstSide = !firstSide;
            hit = true;
        }
        offsetX = handleRect.centerX() - x;
        offsetY = handleRect.centerY() - y;
        return hit;
    }

    public final void reset() {
        if (handleRect == null)
            handleRect = new Rect();
        handleRect.set(handleX, handleY, handleX + handleSize, handleY + handleSize);
        firstSide = true;
    }

}
