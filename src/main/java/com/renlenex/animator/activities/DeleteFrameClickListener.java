/*
 * Deletes the current frame when its button is clicked and logs a "delete" event with the
 * project's name, except when the frames adapter holds exactly two items.
 */
package com.renlenex.animator.activities;

import android.view.View;

import garteto.analytics.AnalyticsTracker;

final class DeleteFrameClickListener implements View.OnClickListener
{
    private EditorActivity activity;
    
    DeleteFrameClickListener(final EditorActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        // An adapter count of exactly two is skipped; that count includes position 0, which
        // FrameItemClickListener treats as the add-frame item.
        if (EditorActivity.getFramesAdapter(this.activity).getItemCount() != 2) {
            EditorActivity.deleteFrame(this.activity, EditorActivity.getCurrentFrameIndex(this.activity));
            AnalyticsTracker.logContextMenuOpen(EditorActivity.getProjectSession(this.activity).project.getProjectRealName(), "delete");
        }
    }
}
