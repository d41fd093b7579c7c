/*
 * Steps the drawing history forward one entry when redo is pressed. It first restores a changed
 * editing mode, closes the tools panel and marks a transition as running. It advances the history
 * index only if redo is possible, the history is not busy and no pending task is unfinished, and
 * it refreshes the layers after a step. A "redo" event is logged on every click, whether or not a
 * step happened.
 */
package com.renlenex.animator.activities;

import android.os.AsyncTask;
import android.view.View;

import com.renlenex.animator.drawing.view.DrawingView;

import garteto.analytics.AnalyticsTracker;
import garteto.history.BoundedStack;
import garteto.history.HistoryManager;

final class RedoClickListener implements View.OnClickListener
{
    private EditorActivity activity;
    
    RedoClickListener(final EditorActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        if (this.activity.editModeChanged) {
            EditorActivity.restoreEditingMode(this.activity);
        }
        if (EditorActivity.isToolsPanelOpen(this.activity)) {
            this.activity.hideToolsPanel();
        }
        EditorActivity.setTransitionRunning(this.activity, true);
        final DrawingView drawingView = EditorActivity.getDrawingView(this.activity);
        if (drawingView.drawingState.historyManager.canRedo() && !drawingView.drawingState.historyManager.isBusy()) {
            final HistoryManager history = drawingView.drawingState.historyManager;
            boolean stepped;
            // An unfinished pendingTask makes the click leave the history alone, and the layers
            // are not refreshed.
            if (history.pendingTask != null && history.pendingTask.getStatus() != AsyncTask.Status.FINISHED) {
                stepped = false;
            }
            else {
                final BoundedStack stack = history.history;
                // An index at the last item means there is nothing ahead to restore, so this
                // throws.
                if (stack.index == stack.items.size() - 1) {
                    throw new RuntimeException("No more saved items to restore");
                }
                stack.index++;
                // Once the index has moved, the snapshot at the new current entry is replaced with
                // one created from the drawing state.
                history.replaceSnapshot(history.history.current(), history.drawingView.drawingState.createSnapshot(null));
                stepped = true;
            }
            if (stepped) {
                drawingView.refreshLayers();
            }
        }
        AnalyticsTracker.logHistoryStepped(EditorActivity.getProjectSession(this.activity).project.getProjectRealName(), "redo");
    }
}
