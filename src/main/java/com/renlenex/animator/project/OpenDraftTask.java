package com.renlenex.animator.project;

import android.os.AsyncTask;
import android.text.TextUtils;

/**
 * Opens a draft into the session (see ProjectManager.openDraft). A draft without a local copy, or
 * one whose files cannot be read, fails.
 */
final class OpenDraftTask extends AsyncTask<Void, Void, Boolean> {
    private final DraftMeta draftMeta;
    private final ProjectManager.TaskListener listener;

    OpenDraftTask(DraftMeta draftMeta, ProjectManager.TaskListener listener) {
        this.draftMeta = draftMeta;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (TextUtils.isEmpty(this.draftMeta.getLocalPath())) {
            return false;
        }
        try {
            return ProjectManager.getInstance().openDraft(this.draftMeta);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean opened) {
        if (opened) {
            this.listener.onSuccess();
        } else {
            this.listener.onFailure();
        }
    }
}
