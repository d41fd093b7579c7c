package com.renlenex.animator.project;

import android.os.AsyncTask;

import java.util.ArrayList;

import garteto.touch.ActionListener;

/**
 * Saving under a title that a saved user draft already has: that draft and its folder are removed
 * first, then the session's project is saved under the title (ProjectManager.loadFile).
 */
final class LayerAddedCallback extends AsyncTask<Void, Void, Void> {
    private final ProjectManager manager;
    final String path;
    final ActionListener listener;

    LayerAddedCallback(ProjectManager manager, String path, ActionListener listener) {
        this.manager = manager;
        this.path = path;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        DraftProvider provider = DraftProvider.getInstance();
        String current = this.manager.draft != null ? this.manager.draft.getName() : null;
        for (DraftMeta meta : new ArrayList<>(provider.drafts)) {
            if (!meta.getName().equals(current) && this.path.equals(meta.getDisplayName())
                    && !meta.isTemporary() && meta.getSource() == SourceEnum.USER) {
                provider.removeDraft(meta);
                DeleteEntryTask.deleteProjectFolder(meta);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        new LayerAddedCallback$1(this).onComplete();
    }
}
