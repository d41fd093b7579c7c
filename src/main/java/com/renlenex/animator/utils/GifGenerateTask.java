package com.renlenex.animator.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.renlenex.animator.util.AppUtils;

import com.renlenex.animator.activities.EditorActivity;
import com.renlenex.animator.project.AnimatorProjectFile;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectManager;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import garteto.touch.ActionListener;

/**
 * Writes the open project as a looping GIF, <animatorPublicDirPath>/<draft>.gif, from its composed
 * frames (all layers, watermark included), each shown for the project's speed. The listener gets
 * onAction before the start, onActionIndex with the count of frames written, and onActionName
 * with the file's path at the end.
 */
public class GifGenerateTask extends AsyncTask<Void, Integer, String> {
    public ActionListener listener;

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onAction();
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        ProjectManager projectManager = ProjectManager.getInstance();
        AnimatorProjectFile project = projectManager.project;
        File file = new File(EditorActivity.animatorPublicDirPath, projectManager.draft.getLocalPath() + ".gif");
        int length = project.getFramesLength();
        // Speed is seconds per frame: 0.125 gives 125 ms.
        long delayMs = Math.round(project.getSpeed() * 1000);
        int width = project.frameWidth;
        int height = project.frameHeight;
        int[] pixels = new int[width * height];
        OutputStream out = null;
        try {
            file.getParentFile().mkdirs();
            out = new BufferedOutputStream(new FileOutputStream(file));
            // A loop count of 0 repeats forever.
            GifEncoder encoder = new GifEncoder(out, width, height, 0);
            for (int i = 0; i < length && !isCancelled(); i++) {
                // The top layer's composite holds every layer below it.
                String path = FrameCache.getInstance().getFramePath(project.getLayersCount() - 1, i, true);
                Bitmap frame = AppUtils.loadBitmap(path);
                frame.getPixels(pixels, 0, width, 0, 0, width, height);
                frame.recycle();
                encoder.addImage(pixels, width, new ImageOptions().setDelay(delayMs, TimeUnit.MILLISECONDS));
                publishProgress(i + 1);
            }
            encoder.finishEncoding();
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file.getAbsolutePath();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.onActionIndex(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String path) {
        if (path != null && listener != null) {
            listener.onActionName(path);
        }
    }
}
