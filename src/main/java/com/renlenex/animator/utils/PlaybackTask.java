package com.renlenex.animator.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import bolts.AppLinkNavigation;

import com.renlenex.animator.project.AnimatorProjectFile;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectManager;

import java.util.ArrayList;

/**
 * Plays the project's composed frames (all layers, watermark included) into targetView, one every
 * frameDelay ms, from frame 0 to the project's length, again and again while looping is set.
 */
public class PlaybackTask extends AsyncTask<Void, Bitmap, Void> {
    public volatile int frameDelay;
    public ImageView targetView;
    public volatile boolean looping;
    private ArrayList<PlaybackListener> stopListeners = new ArrayList<>();

    public interface PlaybackListener {
        void onStopped();
    }

    public PlaybackTask(int frameDelay, ImageView targetView, boolean looping) {
        this.frameDelay = frameDelay;
        this.targetView = targetView;
        this.looping = looping;
    }

    /**
     * Stops the playback; the listener is called on the main thread once the task has ended, so it
     * may change the project without the playback reading it at the same time.
     */
    public final void stop(PlaybackListener listener) {
        if (listener != null) {
            stopListeners.add(listener);
        }
        targetView = null;
        looping = false;
        if (getStatus() == Status.FINISHED) {
            notifyStopped();
        } else {
            cancel(true);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        ProjectManager projectManager = ProjectManager.getInstance();
        do {
            AnimatorProjectFile project = projectManager.project;
            int length = project.getFramesLength();
            for (int i = 0; i < length && !isCancelled(); i++) {
                // The top layer's composite holds every layer below it.
                String path = FrameCache.getInstance().getFramePath(project.getLayersCount() - 1, i, true);
                publishProgress(AppLinkNavigation.f(path));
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

    @Override
    protected void onPostExecute(Void result) {
        notifyStopped();
    }

    @Override
    protected void onCancelled(Void result) {
        notifyStopped();
    }

    private void notifyStopped() {
        ArrayList<PlaybackListener> listeners = new ArrayList<>(stopListeners);
        stopListeners.clear();
        for (PlaybackListener listener : listeners) {
            listener.onStopped();
        }
    }
}
