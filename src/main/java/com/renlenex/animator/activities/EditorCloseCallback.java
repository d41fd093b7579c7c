package com.renlenex.animator.activities;

import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.ProjectManager;

/**
 * Closes the editor once the session's work is done. A draft that was never saved (a new project,
 * or the copy ProjectManager.openDraft made of a saved draft) goes first, folder and list entry; a
 * saved draft stays.
 */
final class EditorCloseCallback implements ProjectManager.CompletionCallback, ProjectManager.ReadyCallback
{
    private EditorActivity activity;
    
    EditorCloseCallback(final EditorActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onFinished() {
        if (EditorActivity.getProjectSession(this.activity).draft.isTemporary()) {
            EditorActivity.getProjectSession(this.activity).deleteCurrentDraftAsync(this);
            return;
        }
        this.activity.finish();
    }
    
    @Override
    public final void onReady() {
        final DraftMeta draft = EditorActivity.getProjectSession(this.activity).draft;
        // Looked up by name: after a recreation the session holds a copy of the listed draft.
        DraftProvider.getInstance().removeDraft(DraftProvider.getInstance().findByName(draft.getName()));
        this.activity.finish();
    }
}
