/*
 * Follows scrolling of the frame strip to keep the activity's pending frame index, scroll-pending
 * flag, context menu visibility and drag setting in step with it. onScrolled adds up horizontal
 * distance and records which item lies at the probe point. onScrollStateChanged brackets each
 * scroll between its drag start and its idle end. The distance added up between those two states
 * is what snapToCenteredFrame receives.
 */
package com.renlenex.animator.activities;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import garteto.analytics.AnalyticsTracker;

final class FramesScrollListener extends RecyclerView.OnScrollListener
{
    /**
     * Last child found at the probe point; it is read only inside onScrolled.
     */
    private View scrolledChild;
    final EditorActivity activity;
    /**
     * Horizontal pixels scrolled since the last idle state. It is signed, so scrolling back
     * reduces it.
     */
    private int totalScrollX;
    
    FramesScrollListener(final EditorActivity activity) {
        this.activity = activity;
        this.totalScrollX = 0;
    }
    
    @Override
    public final void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
        this.totalScrollX += dx;
        // The probe point is half the screen width across and 30 px below the list's y. When it
        // falls in a gap between items, pendingFrameIndex keeps its last value.
        this.scrolledChild = this.activity.framesList.findChildViewUnder(this.activity.screenWidth / 2, 30.0f + this.activity.framesList.getY());
        if (this.scrolledChild != null) {
            this.activity.pendingFrameIndex = this.activity.framesList.getChildAdapterPosition(this.scrolledChild);
        }
    }
    
    @Override
    public final void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Dragging: the menu is hidden, long-press dragging disabled and the live
        // preview task started.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            if (this.activity.contextMenuExpanded) {
                this.activity.contextMenu.setVisibility(View.INVISIBLE);
            }
            this.activity.dragCallback.longPressDragEnabled = false;
            this.activity.scrollPending = true;
            // A new preview task is created at each drag start and is cancelled only when the
            // strip goes idle.
            this.activity.scrollPreviewTask = new ScrollPreviewTask(this);
            AsyncTaskInstrumentation.executeOnExecutor(this.activity.scrollPreviewTask, AsyncTask.THREAD_POOL_EXECUTOR, new Object[0]);
            AnalyticsTracker.logEditorPreview(EditorActivity.getProjectSession(this.activity).project.getProjectRealName(), "scroll");
        }
        // Idle: the task is cancelled, the total goes to snapToCenteredFrame unless
        // playback is active, then resets to 0.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            if (this.activity.scrollPreviewTask != null) {
                this.activity.scrollPreviewTask.cancel(true);
            }
            if (this.activity.contextMenuExpanded) {
                this.activity.contextMenu.setVisibility(View.VISIBLE);
            }
            if (!this.activity.playbackActive) {
                EditorActivity.snapToCenteredFrame(this.activity, this.totalScrollX);
            }
            else {
                // During playback no snap is made, and scrollPending is cleared here.
                this.activity.scrollPending = false;
            }
            this.activity.dragCallback.longPressDragEnabled = true;
            // The total resets only at idle, so several flings before the strip settles add into
            // one distance.
            this.totalScrollX = 0;
        }
    }
}
