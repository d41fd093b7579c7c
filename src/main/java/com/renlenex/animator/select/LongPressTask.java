/*
 * Posted by TouchTracker on touch down. When it runs while the tracker still waits for a long
 * press, it marks the press and reports the down point once.
 */
package com.renlenex.animator.select;

import android.graphics.PointF;

final class LongPressTask implements Runnable {
    private TouchTracker owner;
    private float x, y;

    LongPressTask(TouchTracker tracker, float x, float y) {
        owner = tracker;
        this.x = x;
        this.y = y;
    }

    @Override
    public final void run() {
        final TouchTracker tracker = owner;
        if (tracker.waitingForLongPress) {
            tracker.waitingForLongPress = false;
            tracker.longPressed = true;
            tracker.listener.onLongPress(new PointF(x, y));
        }
    }
}
