package com.renlenex.animator.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.renlenex.animator.util.AppUtils;

import com.renlenex.animator.project.AnimatorProjectFile;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectManager;

/**
 * Plays the project's composed frames (all layers, watermark included) into targetView, one every
 * frameDelay ms, from frame 0 to the project's length, again and again while looping is set.
 */
public class PlaybackTask extends AsyncTask<Void, Bitmap, Void> {
    public volatile int frameDelay;
    public ImageView targetView;
    public volatile boolean looping;
    private final Object frameLock = new Object();

    public interface PlaybackListener {
        void onStopped();
    }

    public PlaybackTask(int frameDelay, ImageView targetView, boolean looping) {
        this.frameDelay = frameDelay;
        this.targetView = targetView;
        this.looping = looping;
    }

    /**
     * Stops the playback, then calls the listener: once stop returns the task reads the project no
     * more, so the listener may change it.
     */
    public final void stop(PlaybackListener listener) {
        targetView = null;
        looping = false;
        cancel(true);
        // Waits for a frame being read to be done; the task checks for the cancel before the next.
        synchronized (frameLock) {
        }
        if (listener != null) {
            listener.onStopped();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        ProjectManager projectManager = ProjectManager.getInstance();
        do {
            int length;
            synchronized (frameLock) {
                if (isCancelled()) {
                    return null;
                }
                length = projectManager.project.getFramesLength();
            }
            for (int i = 0; i < length; i++) {
                Bitmap frame;
                synchronized (frameLock) {
                    if (isCancelled()) {
                        return null;
                    }
                    AnimatorProjectFile project = projectManager.project;
                    // The top layer's composite holds every layer below it.
                    frame = AppUtils.loadBitmap(FrameCache.getInstance().getFramePath(project.getLayersCount() - 1, i, true));
                }
                publishProgress(frame);
                if (!pause()) {
                    return null;
                }
            }
            // An empty project waits one frame per round instead of spinning.
            if (length == 0 && !pause()) {
                return null;
            }
        } while (looping && !isCancelled());
        return null;
    }

    private boolean pause() {
        try {
            Thread.sleep(frameDelay);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Bitmap... frames) {
        if (targetView != null && !isCancelled()) {
            targetView.setImageBitmap(frames[0]);
        }
    }
}
