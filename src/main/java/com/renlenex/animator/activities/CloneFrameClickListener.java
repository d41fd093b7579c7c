package com.renlenex.animator.activities;

import android.view.View;

import garteto.analytics.AnalyticsTracker;

/**
 * Clone in the frame context menu: a copy of the current frame goes in next to it and becomes the
 * current frame.
 */
final class CloneFrameClickListener implements View.OnClickListener
{
    private EditorActivity activity;
    
    CloneFrameClickListener(final EditorActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        final int current = EditorActivity.getCurrentFrameIndex(this.activity);
        // cloneFrame maps both positions against the count before its insert, so the current
        // frame's slot is reached through the next position.
        EditorActivity.cloneFrame(this.activity, current, current + 1);
        AnalyticsTracker.logContextMenuOpen(EditorActivity.getProjectSession(this.activity).project.getProjectRealName(), "clone");
    }
}
