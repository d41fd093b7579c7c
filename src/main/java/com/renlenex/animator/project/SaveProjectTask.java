/*
 * Saves the session's project off the main thread, then calls the callback on the main thread.
 */
package com.renlenex.animator.project;

import android.os.AsyncTask;

/**
 * Saves the session's project in the background, then reports on the main thread.
 */
final class SaveProjectTask extends AsyncTask<Void, Void, Void> {
    private final ProjectManager.CompletionCallback callback;

    SaveProjectTask(ProjectManager.CompletionCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        AnimatorProjectFile project = ProjectManager.getInstance().project;
        // With no project open, nothing is saved but the callback still runs. The result of save
        // is ignored.
        if (project != null) {
            project.save();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        this.callback.onFinished();
    }
}
