package com.renlenex.animator.activities;

import android.content.DialogInterface;

import com.renlenex.animator.project.FrameCache;

/**
 * "Don't Save" on leaving a modified project: the editor closes as it does for an unmodified one,
 * without saving the draft.
 */
final class DiscardOnExitListener implements DialogInterface.OnClickListener
{
    private EditorActivity activity;
    
    DiscardOnExitListener(final EditorActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        FrameCache.getInstance().clearFrom(0);
        EditorActivity.getProjectSession(this.activity).saveProjectAsync(new EditorCloseCallback(this.activity));
    }
}
