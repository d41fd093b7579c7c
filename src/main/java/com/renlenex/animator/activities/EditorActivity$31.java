package com.renlenex.animator.activities;

import com.renlenex.animator.project.ProjectManager;

/**
 * Closes the editor once the session's work is done.
 */
final class EditorActivity$31 implements ProjectManager.CompletionCallback
{
    private EditorActivity activity;
    
    EditorActivity$31(final EditorActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onFinished() {
        this.activity.finish();
    }
}
