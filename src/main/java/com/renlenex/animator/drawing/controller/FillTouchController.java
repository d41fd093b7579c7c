/*
 * Flood-fills the current layer's bitmap at the point the user taps. Each touch event goes to a
 * GestureDetector, which reports true only for a completed single tap. Only then is the tap mapped
 * from view to canvas coordinates through the view's camera. The fill is then run on a pixel
 * inside the bitmap, and the filled bitmap is handed back to the view as the selected layer's
 * bitmap. The constructor registers this object as a view listener, and setColor supplies the fill
 * color used by later taps.
 */
package com.renlenex.animator.drawing.controller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.renlenex.animator.drawing.DrawingHistory;
import com.renlenex.animator.drawing.input.TouchResponse;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.view.DrawingView;
import garteto.fill.FloodFiller;

public final class FillTouchController extends DrawingHistory implements DrawingView.ViewListener {
    private DrawingView drawingView;

    /**
     * Stays 0 (Color.TRANSPARENT) until setColor is called.
     */
    private int fillColor;
    private GestureDetector gestureDetector;

    public FillTouchController(DrawingView drawingView) {
        this.drawingView = drawingView;

        drawingView.addViewListener(this);

        // Only onSingleTapUp is overridden to return true, so the detector reports true on the up
        // event that ends a tap; drags out of the tap region and long presses do not trigger a
        // fill.
        gestureDetector = new GestureDetector(drawingView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public final void onDrawLayer(Canvas canvas, BitmapLayer layer) {
        // not used
    }

    @Override
    public final void onDrawOverlay(Canvas canvas) {
        // not used
    }

    @Override
    public final TouchResponse onTouchEvent(MotionEvent event) {
        TouchResponse response;

        if (gestureDetector.onTouchEvent(event)) {
            float x = event.getX();
            float y = event.getY();

            PointF imagePoint = new PointF(x, y);
            // Converts in place from view to canvas coordinates; the casts below then truncate
            // toward zero, e.g. 12.9 becomes pixel 12.
            drawingView.camera.toCanvasPoint(imagePoint, imagePoint);

            int imageX = (int) imagePoint.x;
            int imageY = (int) imagePoint.y;

            final Bitmap bitmap = drawingView.drawingState.currentLayer.bitmap;

            if (bitmap != null) {
                int width = bitmap.getWidth();
                final int height = bitmap.getHeight();

                // A tap outside the bitmap is still accepted but changes nothing.
                if (imageX >= 0 && imageX < width && imageY >= 0 && imageY < height) {
                    final int color = bitmap.getPixel(imageX, imageY);
                    // Tapping a region already in the fill color clears it: with fillColor red and
                    // a red pixel tapped, the replacement is transparent; otherwise the region
                    // takes fillColor.
                    int replacement = fillColor == color ? Color.TRANSPARENT : fillColor;
                    FloodFiller filler = new FloodFiller(bitmap, color, replacement);
                    filler.fill(imageX, imageY);
                    Bitmap filled = filler.bitmap;

                    drawingView.setSelectedLayerBitmap(filled, null);
                }
            }
            response = TouchResponse.ACCEPT;

        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            response = TouchResponse.UNDEFINED;

        } else {
            response = TouchResponse.REJECT;
        }

        return response;
    }

    @Override
    public final void onCancel() {
        // not used
    }

    @Override
    public final void setColor(int color) {
        fillColor = color;
    }
}
