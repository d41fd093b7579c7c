/*
 * Clears and deletes a draft's folder under the projects directory on a background thread.
 * Afterwards it calls, on the main thread, whichever callback its constructor set. The static
 * helper does the same deletion synchronously for callers that are already off the main thread.
 */
package com.renlenex.animator.project;

import android.os.AsyncTask;

import com.renlenex.animator.util.AppUtils;

import com.renlenex.animator.activities.EditorActivity;

import java.io.File;

/**
 * Deletes a draft's project folder in the background: the given draft's, or the session's draft.
 * Removing the draft from the list is left to the callback.
 */
final class DeleteDraftFolderTask extends AsyncTask<Void, Void, Void> {
    private final DraftMeta draftMeta;
    private ProjectManager.ReadyCallback readyCallback;
    private ProjectManager.ResultCallback resultCallback;

    /**
     * The session's draft is read here, so later changes to the session do not change which folder
     * is deleted.
     */
    DeleteDraftFolderTask(ProjectManager manager, ProjectManager.ReadyCallback callback) {
        this.draftMeta = manager.draft;
        this.readyCallback = callback;
    }

    DeleteDraftFolderTask(DraftMeta draftMeta, ProjectManager.ResultCallback callback) {
        this.draftMeta = draftMeta;
        this.resultCallback = callback;
    }

    /**
     * A null or empty local path deletes nothing. The folder is emptied first because File.delete
     * removes only empty directories.
     */
    static void deleteProjectFolder(DraftMeta draftMeta) {
        String localPath = draftMeta.getLocalPath();
        if (localPath != null && !localPath.isEmpty()) {
            File folder = new File(EditorActivity.projectsDirPath, localPath);
            AppUtils.clearFolder(folder);
            folder.delete();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (this.draftMeta != null) {
            deleteProjectFolder(this.draftMeta);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Each constructor sets only one of the two callbacks, so at most one of them fires.
        if (this.readyCallback != null) {
            this.readyCallback.onReady();
        }
        if (this.resultCallback != null) {
            this.resultCallback.onComplete();
        }
    }
}
