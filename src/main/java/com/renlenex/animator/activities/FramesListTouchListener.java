/*
 * Watches raw touches on the frame strip and returns false, so the strip's own scrolling and item
 * handling still run. At the first down of a gesture it decides whether long-press dragging is
 * allowed, restores a changed editing mode, and records the position under the finger as
 * prevFrameIndex. While layers are not yet revealed, it adds up vertical movement and horizontal
 * drift, and opens the layers preview once an upward swipe passes the threshold. On up it resets
 * the totals and marks the activity as awaiting the next down.
 */
package com.renlenex.animator.activities;

import android.view.MotionEvent;
import android.view.View;

final class FramesListTouchListener implements View.OnTouchListener
{
    private EditorActivity activity;
    /**
     * Largest total horizontal drift, in pixels, that still lets a swipe count as vertical.
     */
    private int revealSlop;
    /**
     * Upward travel needed to reveal layers. It is negative because y falls as the finger moves
     * up.
     */
    private int revealThreshold;
    /**
     * Down position, used to find the child under the finger when the gesture starts.
     */
    private float downX;
    private float downY;
    /**
     * Position of the previous event; each move measures its delta from here.
     */
    private float lastX;
    private float lastY;
    private float deltaX;
    private float deltaY;
    /**
     * Running totals since the last reset. totalDy is signed, and totalDx adds up absolute
     * horizontal moves.
     */
    private float totalDy;
    private float totalDx;
    
    FramesListTouchListener(final EditorActivity activity) {
        this.activity = activity;
        this.revealThreshold = -50;
        this.revealSlop = 15;
    }
    
    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        // awaitingTouchDown goes false on down and true on up, so this block runs once per gesture.
        if (this.activity.awaitingTouchDown && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            this.downX = motionEvent.getX();
            this.downY = motionEvent.getY();
            // With no drag callback, only the other down steps run.
            if (this.activity.dragCallback != null) {
                // Long-press dragging is disabled while a scroll is pending, during playback, or
                // when the touch lands on position 0.
                if (this.activity.scrollPending || this.activity.playbackActive || this.activity.framesList.getChildAdapterPosition(this.activity.framesList.findChildViewUnder(this.downX, this.downY)) == 0) {
                    this.activity.dragCallback.longPressDragEnabled = false;
                }
                else {
                    this.activity.dragCallback.longPressDragEnabled = true;
                }
            }
            if (this.activity.editModeChanged) {
                EditorActivity.restoreEditingMode(this.activity);
            }
            this.activity.awaitingTouchDown = false;
            final View childUnder = this.activity.framesList.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
            if (childUnder != null) {
                this.activity.prevFrameIndex = this.activity.framesList.getChildPosition(childUnder);
            }
            else {
                // A touch that lands on no child records 0.
                this.activity.prevFrameIndex = 0;
            }
        }
        // a mostly vertical upward swipe on the frame list triggers the layer reveal
        if (!this.activity.layersRevealed) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    this.lastY = motionEvent.getY();
                    this.lastX = motionEvent.getX();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    this.deltaY = motionEvent.getY() - this.lastY;
                    this.deltaX = motionEvent.getX() - this.lastX;
                    this.lastX = motionEvent.getX();
                    this.lastY = motionEvent.getY();
                    // The totals keep fractions, so moves under 1 px add up too.
                    this.totalDy = this.totalDy + this.deltaY;
                    this.totalDx = this.totalDx + Math.abs(this.deltaX);
                    // Worked example: moves of -30 and -25 px in y with 4 and 6 px in x give
                    // totalDy = -55 <= -50 and totalDx = 10 < 15, so layers are revealed. Drift of
                    // 15 px or more blocks the reveal until the totals reset on up.
                    if (this.totalDy <= this.revealThreshold && this.totalDx < this.revealSlop && !this.activity.layersRevealed) {
                        // The totals reset before the reveal so the next swipe starts from zero.
                        this.totalDy = 0;
                        this.totalDx = 0;
                        EditorActivity.markLayersRevealed(this.activity);
                        EditorActivity.openLayersPreview(this.activity);
                        break;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    this.totalDy = 0;
                    this.totalDx = 0;
                    break;
                }
            }
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // Lifting over position 0 re-enables long-press dragging.
            if (this.activity.framesList.getChildAdapterPosition(this.activity.framesList.findChildViewUnder(motionEvent.getX(), motionEvent.getY())) == 0) {
                this.activity.dragCallback.longPressDragEnabled = true;
            }
            // Setting this back lets the next gesture's down run the setup block again.
            this.activity.awaitingTouchDown = true;
        }
        return false;
    }
}
