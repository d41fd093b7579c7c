package com.renlenex.animator.select;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.renlenex.animator.util.UiHelper;

/**
 * Tracks pointer state for touch gestures. The handler posts delayed work on the main thread.
 */
public final class TouchTracker {

    float touchSlop = 10;
    long longPressDelay;
    long tapDelay;

    TouchListener listener;
    Handler handler = new Handler(Looper.getMainLooper());

    boolean multiTouch;
    boolean pointerDown;
    boolean waitingForLongPress;
    boolean longPressed;
    
    boolean dragging;
    int pointerId1;
    int pointerId2;
    PointF startPoint = new PointF();
    PointF lastPoint  = new PointF();
    PointF currentPoint = new PointF();
    boolean enabled = true;

    public TouchTracker(Context context, TouchListener listener) {
        this.listener = listener;
        longPressDelay = 300;
        tapDelay = 20;
        // The 10dp slop replaces the 10px default; the long-press and tap delays are fixed at 300
        // and 20.
        touchSlop = UiHelper.dpToPx(10, context);
    }

    /**
     * With more than two pointers, picks the first two indices other than ignoredIndex. Example:
     * with three pointers and ignoredIndex 0, it picks indices 1 and 2. Otherwise only pointerId1
     * is set and pointerId2 keeps its value.
     */
    final void updatePointerIds(MotionEvent motionEvent, int pointerCount, int ignoredIndex) {
        if (motionEvent.getPointerCount() > 2) {
            int i = -1;
            int i2 = -1;
            for (int i3 = 0; i3 < pointerCount; i3++) {
                if (i3 != ignoredIndex) {
                    if (i == -1) {
                        i = i3;
                    } else if (i2 == -1) {
                        i2 = i3;
                    } else {
                        break;
                    }
                }
            }
            pointerId1 = motionEvent.getPointerId(i);
            pointerId2 = motionEvent.getPointerId(i2);
            return;
        }
        pointerId1 = motionEvent.getPointerId(0);
    }

    /**
     * Returns null if the id is no longer in the event or if the lookup throws.
     */
    static PointF getPointerPosition(MotionEvent motionEvent, int pointerId) {
        int pointerIndex = motionEvent.findPointerIndex(pointerId);
        if (pointerIndex >= 0) {
            try {
                return new PointF(motionEvent.getX(pointerIndex), motionEvent.getY(pointerIndex));
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Writes into pointf instead of allocating a new point. On failure it returns false and leaves
     * pointf unchanged.
     */
    static boolean fillPointerPosition(MotionEvent motionEvent, int pointerId, PointF pointf) {
        int pointerIndex = motionEvent.findPointerIndex(pointerId);
        if (pointerIndex >= 0) {
            try {
                pointf.set(motionEvent.getX(pointerIndex), motionEvent.getY(pointerIndex));
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    public interface TouchListener {
        void onTouchDown(PointF position);
        void onTouchUp(PointF position);
        void onPointerDown(PointF pos1, int pointerId);
        void onPointerMove(PointF pos1, PointF pos2, int pointerId);
        void onPointerUp(PointF position, int pointerId);
        void onDrag(PointF start, PointF end, boolean horizontal, boolean vertical);
        void onLongPress(PointF pos);
        void onModeChanged(int i);
    }
}
