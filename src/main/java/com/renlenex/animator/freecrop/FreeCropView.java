/*
 * View that pans and pinch-zooms the imageRect of a FreeCropDrawController from touch input,
 * keeping gesture state in the shared PinchZoomHandler singleton. Touches are handled only while
 * enabled is true and a controller is set. A second finger going down starts a zoom, moves then
 * scale and shift imageRect, and lifting fingers falls back to dragging or ends the gesture.
 * onDraw adds nothing to View's own drawing, and the panel size is read from a dimension resource
 * into the field for the current orientation.
 */
package com.renlenex.animator.freecrop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mobilelabs.animator.R;

import garteto.gesture.PinchZoomHandler;

public class FreeCropView extends View {
    private FreeCropDrawController drawController;
    private boolean enabled;
    private float landscapePanelSize = 0.0f;
    private float portraitPanelSize = 0.0f;

    public FreeCropView(Context context) {
        super(context);
        loadPanelSize();
    }

    public FreeCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadPanelSize();
    }

    public FreeCropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadPanelSize();
    }

    /**
     * Passes the view's current size, which is 0 before the first layout.
     */
    public void setDrawController(FreeCropDrawController drawController2) {
        this.drawController = drawController2;
        setWithOrientationDefaultSize((float) getWidth(), (float) getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean needInvalidate = false;
        // Returning false leaves the gesture unconsumed, so this view gets none of its later
        // events.
        if (!this.enabled || this.drawController == null) {
            return false;
        }
        FreeCropDrawController controller = this.drawController;
        FreeCropDrawController.DrawMode dm = FreeCropDrawController.DrawMode.Lasso;
        PinchZoomHandler res = PinchZoomHandler.getInstance();
        // Set on every event because the handler is a shared singleton; zoom is kept between 0.7
        // and 20 times the width of baseRect.
        res.maxScale = 20.0f;
        res.minScale = 0.7f;
        // 255 and 65280 >> 8 are the platform's action mask and pointer-index bits; cases 1, 2, 5
        // and 6 are UP, MOVE, POINTER_DOWN and POINTER_UP, and pointerId holds a pointer index.
        int action = event.getAction() & 255;
        int pointerId = (event.getAction() & 65280) >> 8;
        switch (action) {
            case 1:
            case 6:
                if (res.mode != PinchZoomHandler.MODE_DRAG && res.mode != PinchZoomHandler.MODE_ZOOM) {
                    break;
                }
                // The count still includes the pointer being lifted: 1 ends the gesture, and 2
                // means one finger stays and the gesture switches to dragging.
                if (event.getPointerCount() == 1) {
                    res.mode = 0;
                } else if (event.getPointerCount() == 2) {
                    res.mode = PinchZoomHandler.MODE_DRAG;
                    if (action == 1) {
                        res.lastTouch.set(event.getX(), event.getY());
                    } else {
                        // keep following the pointer that stays down
                        if (pointerId == 1) {
                            pointerId = 0;
                        } else {
                            pointerId = 1;
                        }
                        res.lastTouch.set(event.getX(pointerId), event.getY(pointerId));
                    }
                }
                needInvalidate = true;
                break;
            case 2:
                if (res.mode == PinchZoomHandler.MODE_ZOOM || res.mode == PinchZoomHandler.MODE_DRAG) {
                    float newDistance = PinchZoomHandler.spacing(event);
                    // Spacing of 10 pixels or less, or drag mode, pans instead of zooming; e.g. a
                    // move from lastTouch (100, 100) to (130, 90) offsets imageRect by (30, -10).
                    if (newDistance <= 10.0f || res.mode != PinchZoomHandler.MODE_ZOOM) {
                        if (res.mode == PinchZoomHandler.MODE_DRAG) {
                            float x = event.getX(pointerId) - res.lastTouch.x;
                            float y = event.getY(pointerId) - res.lastTouch.y;
                            res.lastTouch.set(event.getX(pointerId), event.getY(pointerId));
                            controller.imageRect.offset(x, y);
                            needInvalidate = true;
                        }
                    } else if (event.getPointerCount() >= 2) {
                        PinchZoomHandler.midPoint(res.currentMid, event);
                        // Scale is taken against the gesture's start, e.g. startDistance 200 and
                        // newDistance 300 give 1.5; with a startRect width of 400 the target is
                        // 600, so a current width of 500 gives f = 1.2.
                        float scaleDelta = newDistance / res.startDistance;
                        float newWidth = scaleDelta * res.startRect.width();
                        float f = newWidth / controller.imageRect.width();
                        // Pans by the midpoint's movement before scaling, so the zoom follows both
                        // fingers.
                        controller.imageRect.offset(res.currentMid.x - res.lastMid.x, res.currentMid.y - res.lastMid.y);
                        res.lastMid.set(res.currentMid);
                        // The scale is skipped when it changes nothing or would leave the limits;
                        // e.g. a baseRect width of 400 allows widths from 280 to 8000.
                        if (!(f == 1.0f || res.minScale * res.baseRect.width() > newWidth || res.maxScale * res.baseRect.width() < newWidth || newDistance <= 10.0f)) {
                            PinchZoomHandler.scaleRect(controller.imageRect, f, res.currentMid);
                        }
                        needInvalidate = true;
                    }
                    needInvalidate = true;
                }
                break;
            case 5:
                // Two fingers more than 10 pixels apart start a zoom, recording imageRect as both
                // the limit base and the scale start.
                res.startDistance = PinchZoomHandler.spacing(event);
                if (res.startDistance > 10.0f) {
                    res.baseRect.set(controller.imageRect);
                    res.startRect.set(controller.imageRect);
                    PinchZoomHandler.midPoint(res.currentMid, event);
                    res.lastMid.set(res.currentMid.x, res.currentMid.y);
                    res.mode = PinchZoomHandler.MODE_ZOOM;
                    needInvalidate = true;
                    break;
                }
                break;
        }
        if (needInvalidate) {
            if (FreeCropDrawController.DrawMode.Lasso == null) {
            }
            int et = event.getAction() & 255;
            if ((et == 6 || et == 1) && event.getPointerCount() == 1) {
                FreeCropDrawController.DrawMode lassoMode = FreeCropDrawController.DrawMode.Lasso;
            }
            // Redraws only when the gesture changed the mode or imageRect.
            invalidate();
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (this.drawController != null) {
            this.drawController.a(null, false);
        }
        // The controller is notified before the view takes its new size.
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        setWithOrientationDefaultSize((float) width, (float) height);
    }

    private void loadPanelSize() {
        // Orientation 1 is portrait; only that orientation's field is loaded, and the other stays
        // 0.
        if (getResources().getConfiguration().orientation == 1) {
            this.portraitPanelSize = getResources().getDimension(R.dimen.selection_bottom_panel_size);
        } else {
            this.landscapePanelSize = getResources().getDimension(R.dimen.selection_bottom_panel_size);
        }
    }

    public void setWithOrientationDefaultSize(float width, float height) {
        if (this.drawController == null) {
        }
    }
}
