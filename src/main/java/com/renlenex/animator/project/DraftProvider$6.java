package com.renlenex.animator.project;

import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.renlenex.animator.AnimatorApplication;
import com.renlenex.animator.activities.EditorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a draft bundled with the app out of the assets (drafts/<name>/) into the projects folder,
 * then gives the draft that local path. The listener is told either way.
 */
public final class DraftProvider$6 extends AsyncTask<Void, Void, Boolean> {
    final DraftProvider provider;
    final DraftMeta draftMeta;
    final DraftProvider.DraftListener listener;

    public DraftProvider$6(DraftProvider provider, DraftMeta draftMeta, DraftProvider.DraftListener listener) {
        this.provider = provider;
        this.draftMeta = draftMeta;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            copyAssets(AnimatorApplication.getAppContext().getAssets(), "drafts/" + this.draftMeta.getName(),
                    new File(EditorActivity.projectsDirPath, this.draftMeta.getName()));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean copied) {
        if (copied) {
            this.draftMeta.setLocalPath(this.draftMeta.getName());
        }
        this.listener.onDraftUpdated(this.draftMeta);
    }

    private static void copyAssets(AssetManager assets, String path, File dest) throws IOException {
        String[] children = assets.list(path);
        if (children != null && children.length > 0) {
            dest.mkdirs();
            for (String child : children) {
                copyAssets(assets, path + "/" + child, new File(dest, child));
            }
            return;
        }
        // Some asset managers list a folder's files with their relative paths, not one level.
        dest.getParentFile().mkdirs();
        InputStream in = assets.open(path);
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
