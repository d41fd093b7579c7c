package com.renlenex.animator.project;

import android.os.AsyncTask;

import java.util.ArrayList;

import garteto.touch.ActionListener;

/**
 * Saving under a title that a saved user draft already has: that draft and its folder are removed
 * first, then the session's project is saved under the title (ProjectManager.saveAs).
 */
final class ReplaceAndSaveAsTask extends AsyncTask<Void, Void, Void> {
    private final ProjectManager manager;
    final String title;
    final ActionListener listener;

    ReplaceAndSaveAsTask(ProjectManager manager, String title, ActionListener listener) {
        this.manager = manager;
        this.title = title;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        DraftProvider provider = DraftProvider.getInstance();
        String current = this.manager.draft != null ? this.manager.draft.getName() : null;
        for (DraftMeta meta : new ArrayList<>(provider.drafts)) {
            if (!meta.getName().equals(current) && this.title.equals(meta.getDisplayName())
                    && !meta.isTemporary() && meta.getSource() == SourceEnum.USER) {
                provider.removeDraft(meta);
                DeleteDraftFolderTask.deleteProjectFolder(meta);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        new SaveAsCallback(this).onComplete();
    }

    static final class SaveAsCallback
            implements ProjectManager.ResultCallback {
        private ReplaceAndSaveAsTask task;

        SaveAsCallback(ReplaceAndSaveAsTask task) {
            this.task = task;
        }

        @Override
        public final void onComplete() {
            // On completion, starts saving under the task's title with the task's own listener.
            ProjectManager.saveAs(this.task.title, this.task.listener);
        }
    }
}
