/*
 * A tap inserts an empty frame at the activity's current frame index and records two analytics
 * events under the project's real name. The activity comes from the constructor and is used at
 * each tap.
 */
package com.renlenex.animator.activities;

import android.view.View;

import garteto.analytics.AnalyticsTracker;

final class NewFrameClickListener implements View.OnClickListener
{
    private EditorActivity activity;
    
    NewFrameClickListener(final EditorActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        // insertEmptyFrame gets the current index; two events are logged, the add-frame one with
        // source "menu".
        EditorActivity.insertEmptyFrame(this.activity, EditorActivity.getCurrentFrameIndex(this.activity));
        AnalyticsTracker.logContextMenuOpen(EditorActivity.getProjectSession(this.activity).project.getProjectRealName(), "new");
        AnalyticsTracker.logAddFramePress(EditorActivity.getProjectSession(this.activity).project.getProjectRealName(), "menu");
    }
}
