/*
 * Handles the undo button. After restoring a changed editing mode, closing the tools panel and
 * marking a transition, it cancels any active photo overlay or text overlay. Only when nothing was
 * cancelled does it step the history index back one entry, under the canUndo, busy and
 * pending-task checks, and then refresh the layers. The "undo" event is logged on every click,
 * including clicks that only cancelled an overlay.
 */
package com.renlenex.animator.activities;

import android.os.AsyncTask;
import android.view.View;

import com.renlenex.animator.drawing.view.DrawingView;

import java.util.EmptyStackException;

import garteto.analytics.AnalyticsTracker;
import garteto.history.BoundedStack;
import garteto.history.HistoryManager;

final class UndoClickListener implements View.OnClickListener
{
    private EditorActivity activity;
    
    UndoClickListener(final EditorActivity activity) {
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
        boolean cancelled = false;
        // an active selection or text edit is cancelled first instead of stepping back in history
        if (drawingView.photoController.overlay != null) {
            drawingView.photoController.clear();
            drawingView.invalidate();
            // Both overlays are checked, so one click can clear a photo overlay and a text overlay
            // together.
            cancelled = true;
        }
        if (drawingView.textController.overlay != null) {
            drawingView.textController.setOverlay(null);
            // Leaving text editing puts the view back in BRUSH mode.
            drawingView.setEditingMode(DrawingView.EditingMode.BRUSH);
            drawingView.invalidate();
            cancelled = true;
        }
        if (!cancelled && drawingView.drawingState.historyManager.canUndo() && !drawingView.drawingState.historyManager.isBusy()) {
            final HistoryManager history = drawingView.drawingState.historyManager;
            boolean stepped;
            // An unfinished pendingTask leaves the history where it is, and no refresh follows.
            if (history.pendingTask != null && history.pendingTask.getStatus() != AsyncTask.Status.FINISHED) {
                stepped = false;
            }
            else {
                final BoundedStack stack = history.history;
                // A negative index means no entry is left to step back to, so an
                // EmptyStackException is thrown.
                if (stack.index < 0) {
                    throw new EmptyStackException();
                }
                // The post-decrement moves the index back one entry, for example from 4 to 3,
                // before the current entry is replaced with a new snapshot.
                stack.items.get(stack.index--);
                history.replaceSnapshot(history.history.current(), history.drawingView.drawingState.createSnapshot(null));
                stepped = true;
            }
            if (stepped) {
                drawingView.refreshLayers();
            }
        }
        AnalyticsTracker.logHistoryStepped(EditorActivity.getProjectSession(this.activity).project.getProjectRealName(), "undo");
    }
}
