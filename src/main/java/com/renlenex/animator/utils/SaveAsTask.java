/*
 * Saves the current project held by the ProjectManager singleton. onPreExecute notifies the
 * listener. doInBackground, on a worker thread, sets the title, replaces the preview GIF through
 * writePreview, updates the draft meta, saves and clears the modified flag. onPostExecute then
 * passes on the draft name. Project and draft are the singleton's shared objects, so they are
 * changed in place, and writePreview's progress reaches the listener through onProgressUpdate.
 */
package com.renlenex.animator.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.renlenex.animator.util.AppUtils;

import com.renlenex.animator.project.AnimatorProjectFile;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectManager;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import garteto.touch.ActionListener;

/**
 * Saves the session's project under a title: writes the draft's preview GIF (the drafts screen
 * shows it), keeps the draft as a saved one and writes the project. The listener hears onAction
 * first, then onActionIndex for at most min(5, frames) steps, then onActionName with the draft
 * name.
 */
public final class SaveAsTask extends AsyncTask<Void, Integer, String> {
    private static final int PREVIEW_SIZE = 256;

    public ActionListener listener;
    private final String title;

    public SaveAsTask(String title) {
        this.title = title;
    }

    @Override
    protected void onPreExecute() {
        if (this.listener != null) {
            this.listener.onAction();
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        ProjectManager manager = ProjectManager.getInstance();
        AnimatorProjectFile project = manager.project;
        DraftMeta draft = manager.draft;
        project.title = this.title;
        // The old preview file is removed before a new one with a timestamped name replaces it.
        if (project.preview != null) {
            new File(project.projectPath, project.preview).delete();
        }
        String previewPath = project.generatePreview("preview-" + System.currentTimeMillis());
        // A failed GIF write is only logged: the draft keeps its previous preview path and the
        // save still goes on.
        try {
            writePreview(project, previewPath);
            draft.setPreviewPath(project.preview);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The title and these draft changes are all set before save runs, so they are in place
        // when the project is written.
        draft.setTemporary(false);
        project.setDraftMeta(draft);
        project.save();
        manager.modified = false;
        return draft.getName();
    }

    /**
     * Every frame of the project, composed of all layers and scaled down, in one looping GIF.
     */
    private void writePreview(AnimatorProjectFile project, String path) throws IOException {
        int frames = project.getFramesLength();
        int steps = Math.min(5, frames);
        // Shrinks the longer side to at most 256 and never enlarges. For example, 1024x768 gives
        // scale 0.25 and a 256x192 result, while 100x50 stays as it is.
        float scale = Math.min(1f, (float) PREVIEW_SIZE / Math.max(project.frameWidth, project.frameHeight));
        // Math.max keeps each side at least 1 pixel; a 2000x1 frame would otherwise round its
        // height to 0.
        int width = Math.max(1, Math.round(project.frameWidth * scale));
        int height = Math.max(1, Math.round(project.frameHeight * scale));
        ImageOptions options = new ImageOptions().setDelay(Math.round(project.getSpeed() * 1000), TimeUnit.MILLISECONDS);
        OutputStream out = new FileOutputStream(path);
        try {
            GifEncoder encoder = new GifEncoder(out, width, height, 0);
            int[] pixels = new int[width * height];
            for (int i = 0; i < frames; i++) {
                Bitmap frame = AppUtils.loadBitmap(FrameCache.getInstance().getFramePath(project.getLayersCount() - 1, i, false));
                // A frame that cannot be loaded is left out of the GIF and publishes no progress.
                if (frame == null) {
                    continue;
                }
                Bitmap small = Bitmap.createScaledBitmap(frame, width, height, true);
                small.getPixels(pixels, 0, width, 0, 0, width, height);
                encoder.addImage(pixels, width, options);
                // Spreads the frames over at most 5 steps. With 10 frames the values run 0, 1, 1,
                // 2, 2, 3, 3, 4, 4, 5. frames is above 0 whenever this line runs.
                publishProgress((i + 1) * steps / frames);
            }
            encoder.finishEncoding();
        } finally {
            // The stream is closed even when encoding throws, and the exception then passes up to
            // doInBackground.
            out.close();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (this.listener != null) {
            this.listener.onActionIndex(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String name) {
        if (this.listener != null) {
            this.listener.onActionName(name);
        }
    }
}
