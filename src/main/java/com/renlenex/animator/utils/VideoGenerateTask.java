package com.renlenex.animator.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renlenex.animator.util.AppUtils;

import com.mobilelabs.animator.R;
import com.renlenex.animator.videogenerator.ProjectVideoGenerator;

import java.io.File;
import java.util.ArrayList;

import garteto.touch.ActionListener;
import garteto.video.VideoEncoder;

/**
 * Encodes the images, in order, into the MP4 the options name, each shown for 1 / fps s. The
 * listener gets onAction before the start, onActionIndex with the count of frames written, and
 * onActionName with the file's path at the end.
 */
public class VideoGenerateTask extends AsyncTask<Void, Integer, String> {
    public ActionListener listener;
    private final ProjectVideoGenerator.VideoOptions videoOptions;
    private final ArrayList<String> imagePaths;
    private final Activity activity;

    public VideoGenerateTask(ProjectVideoGenerator.VideoOptions videoOptions, ArrayList<String> imagePaths, Activity activity) {
        this.videoOptions = videoOptions;
        this.imagePaths = imagePaths;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onAction();
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        Bitmap frame = AppUtils.loadBitmap(imagePaths.get(0));
        new File(videoOptions.getOutputDir()).mkdirs();
        // H.264 takes even sizes only; an odd last column or row is left out.
        VideoEncoder encoder = VideoEncoder.getInstance(videoOptions, frame.getWidth() & ~1, frame.getHeight() & ~1);
        if (!encoder.prepare()) {
            encoder.stop();
            return null;
        }
        long frameDurationUs = 1000000L / videoOptions.getFps();
        for (int i = 0; i < imagePaths.size() && !isCancelled(); i++) {
            if (i > 0) {
                frame = AppUtils.loadBitmap(imagePaths.get(i));
            }
            encoder.drawFrame(frame, frameDurationUs);
            frame.recycle();
            publishProgress(i + 1);
        }
        encoder.drainEncoder(true);
        encoder.stop();
        return new File(videoOptions.getOutputDir(), videoOptions.getOutputName() + ".mp4").getAbsolutePath();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.onActionIndex(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String path) {
        if (path == null) {
            Toast.makeText(activity, R.string.try_again, Toast.LENGTH_LONG).show();
        } else if (listener != null) {
            listener.onActionName(path);
        }
    }
}
