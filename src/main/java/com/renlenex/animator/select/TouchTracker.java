/*
 * Reads MotionEvents for one view and reports them to a TouchListener as touch down and up,
 * one-finger drags, two-finger drags, long presses and mode changes (0 on release, 1 for one
 * finger, 2 for two). Between events the state lives in the flags and pointer ids: pointerId1 is
 * the tracked finger, and pointerId2 the second one while multiTouch is set. Long presses are
 * timed by posting a LongPressTask on a main-looper Handler. Each path that ends a single-finger
 * hold calls cancelLongPress, which removes the task and clears waitingForLongPress, the flag the
 * task checks before firing.
 */
package com.renlenex.animator.select;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.renlenex.animator.util.UiHelper;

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
    private LongPressTask longPressTask;

    public TouchTracker(Context context, TouchListener listener) {
        this.listener = listener;
        // Delays are milliseconds for Handler.postDelayed; touchSlop is 10dp in pixels.
        longPressDelay = 300;
        tapDelay = 20;
        touchSlop = UiHelper.dpToPx(10, context);
    }

    /**
     * Turns the events into listener calls. One finger: touch down, a drag once it has moved past
     * the slop, a long press if it stays within the slop for longPressDelay, touch up. A second
     * finger switches to two-finger drags; each change of the finger count reports a mode change
     * and then the new start points through onPointerMove.
     */
    public final boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled tells the view the event was not consumed.
        if (!enabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                pointerId1 = event.getPointerId(0);
                startPoint.set(event.getX(), event.getY());
                lastPoint.set(startPoint);
                multiTouch = false;
                dragging = false;
                longPressed = false;
                pointerDown = true;
                listener.onTouchDown(new PointF(startPoint.x, startPoint.y));
                // The same point is passed twice with mode 1, giving the listener a start position
                // in the same form as a two-finger start.
                listener.onPointerMove(new PointF(startPoint.x, startPoint.y), new PointF(startPoint.x, startPoint.y), 1);
                waitingForLongPress = true;
                longPressTask = new LongPressTask(this, startPoint.x, startPoint.y);
                handler.postDelayed(longPressTask, longPressDelay);
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                cancelLongPress();
                int index = event.getActionIndex();
                listener.onPointerDown(new PointF(event.getX(index), event.getY(index)), event.getPointerId(index));
                // Ids are picked only when the count reaches exactly two. With two pointers the
                // indexes are 0 and 1, so 1 - index is the finger already down. A third finger is
                // reported through onPointerDown but leaves the tracked pair unchanged.
                if (event.getPointerCount() == 2) {
                    pointerId1 = event.getPointerId(1 - index);
                    pointerId2 = event.getPointerId(index);
                    startTwoFingers(event, 2);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (multiTouch) {
                    PointF pt0 = getPointerPosition(event, pointerId1);
                    PointF pt1 = getPointerPosition(event, pointerId2);
                    // Both tracked fingers must still be in the event; if either is missing the
                    // move is skipped.
                    if (pt0 != null && pt1 != null) {
                        dragging = true;
                        listener.onDrag(pt0, pt1, true, true);
                    }
                } else if (fillPointerPosition(event, pointerId1, currentPoint)) {
                    if (!dragging) {
                        float dx = currentPoint.x - startPoint.x;
                        float dy = currentPoint.y - startPoint.y;
                        // Moves within the slop are ignored. With a 30 px slop, (20, 20) is about
                        // 28.3 px and is dropped, while (24, 24) is about 33.9 px and starts the
                        // drag, which also cancels the long press.
                        if (Math.sqrt(dx * dx + dy * dy) < touchSlop) {
                            break;
                        }
                        dragging = true;
                        cancelLongPress();
                    }
                    // One-finger drags pass the same point twice, with secondMoved false.
                    listener.onDrag(new PointF(currentPoint.x, currentPoint.y), new PointF(currentPoint.x, currentPoint.y), true, false);
                    lastPoint.set(currentPoint);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                int id = event.getPointerId(index);
                listener.onPointerUp(new PointF(event.getX(index), event.getY(index)), id);
                // Only losing a tracked finger changes mode. The pointer count still includes the
                // finger going up, so more than 2 means at least two remain.
                if (multiTouch && (id == pointerId1 || id == pointerId2)) {
                    if (event.getPointerCount() > 2) {
                        // Example: with fingers at indexes 0, 1 and 2 and index 0 lifting, the ids
                        // at indexes 1 and 2 become the pair.
                        updatePointerIds(event, event.getPointerCount(), index);
                        startTwoFingers(event, 2);
                    } else {
                        // Back to one finger: the one left becomes the first pointer.
                        multiTouch = false;
                        if (id == pointerId1) {
                            pointerId1 = pointerId2;
                        }
                        PointF pt = getPointerPosition(event, pointerId1);
                        if (pt != null) {
                            listener.onModeChanged(1);
                            listener.onPointerMove(pt, new PointF(pt.x, pt.y), 1);
                            startPoint.set(pt);
                            lastPoint.set(pt);
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                cancelLongPress();
                // Mode 0 is reported for both up and cancel, but onTouchUp only for a real up.
                listener.onModeChanged(0);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    listener.onTouchUp(new PointF(event.getX(), event.getY()));
                }
                pointerDown = false;
                multiTouch = false;
                dragging = false;
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * multiTouch is set only if both fingers are found; otherwise the tracker keeps its current
     * mode and reports nothing.
     */
    private void startTwoFingers(MotionEvent event, int mode) {
        PointF pt0 = getPointerPosition(event, pointerId1);
        PointF pt1 = getPointerPosition(event, pointerId2);
        if (pt0 != null && pt1 != null) {
            multiTouch = true;
            listener.onModeChanged(mode);
            listener.onPointerMove(pt0, pt1, mode);
        }
    }

    /**
     * LongPressTask checks waitingForLongPress, so clearing it keeps a late run from firing.
     */
    private void cancelLongPress() {
        waitingForLongPress = false;
        if (longPressTask != null) {
            handler.removeCallbacks(longPressTask);
            longPressTask = null;
        }
    }

    /**
     * Takes the first two indexes other than ignoredIndex. With two or fewer pointers it only sets
     * pointerId1 to the pointer at index 0.
     */
    final void updatePointerIds(MotionEvent motionEvent, int pointerCount, int ignoredIndex) {
        if (motionEvent.getPointerCount() > 2) {
            int first = -1;
            int second = -1;
            for (int index = 0; index < pointerCount; index++) {
                if (index != ignoredIndex) {
                    if (first == -1) {
                        first = index;
                    } else if (second == -1) {
                        second = index;
                    } else {
                        break;
                    }
                }
            }
            pointerId1 = motionEvent.getPointerId(first);
            pointerId2 = motionEvent.getPointerId(second);
            return;
        }
        pointerId1 = motionEvent.getPointerId(0);
    }

    /**
     * Null when the id is not in this event (index -1) or reading its position throws.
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
     * Like getPointerPosition, but writes into the given point and returns whether it could.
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
        void onPointerMove(PointF pos1, PointF pos2, int mode);
        void onPointerUp(PointF position, int pointerId);
        void onDrag(PointF pos1, PointF pos2, boolean firstMoved, boolean secondMoved);
        void onLongPress(PointF pos);
        void onModeChanged(int mode);
    }
}
