/*
 * Marks the draft as no longer temporary, attaches it to the session's project and saves both, off
 * the main thread. The outcome is then reported to the listener on the main thread.
 */
package com.renlenex.animator.project;

import android.os.AsyncTask;

/**
 * Saves the session's project with the draft's meta and keeps the draft as a saved one.
 */
final class SaveDraftTask extends AsyncTask<Void, Void, Boolean> {
    private final ProjectManager manager;
    private final DraftMeta draftMeta;
    private final ProjectManager.TaskListener listener;

    SaveDraftTask(ProjectManager manager, DraftMeta draftMeta, ProjectManager.TaskListener listener) {
        this.manager = manager;
        this.draftMeta = draftMeta;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        AnimatorProjectFile project = this.manager.project;
        if (project == null) {
            return false;
        }
        // The draft stays non-temporary, and the meta list is written, even when the project save
        // fails.
        this.draftMeta.setTemporary(false);
        project.setDraftMeta(this.draftMeta);
        boolean saved = project.save();
        DraftProvider.getInstance().saveMeta();
        // The modified flag is cleared only on success, so a failed save still counts as having
        // unsaved changes.
        if (saved) {
            this.manager.modified = false;
        }
        return saved;
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        if (saved) {
            this.listener.onSuccess();
        } else {
            this.listener.onFailure();
        }
    }
}
