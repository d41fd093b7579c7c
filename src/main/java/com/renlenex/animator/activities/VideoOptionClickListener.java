/*
 * Handles a tap on a share option. It logs the save, then shares the draft's video at once if the
 * file is already on disk, or renders it in the background first. The file path is built from the
 * public directory, the draft's local path and the format's string form. A later tap for the same
 * draft and format therefore finds the file and skips rendering. The inner ActionListener connects
 * the render to the progress dialog: it shows the dialog, updates its progress and, once a path
 * comes back, dismisses it and shares that path.
 */
package com.renlenex.animator.activities;

import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.renlenex.animator.util.AppUtils;

import com.mobilelabs.animator.R;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.renlenex.animator.utils.VideoGenerateTask;
import com.renlenex.animator.videogenerator.ProjectVideoGenerator;

import java.io.File;

import garteto.analytics.AnalyticsTracker;
import garteto.touch.ActionListener;

/**
 * The video choice of a share card: the draft's video is made if it is not on disk yet, then
 * shared to the card's target through shareVideoTo, the same way as the YouTube card.
 */
final class VideoOptionClickListener implements View.OnClickListener {
    private final ProjectShareActivity activity;
    /**
     * The option's view id, compared with R.id.save_to_gallery and passed to shareVideoTo as the
     * target.
     */
    private final int id;

    VideoOptionClickListener(ProjectShareActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public final void onClick(View view) {
        ActionListener listener = new ActionListener() {
            @Override
            public void onAction() {
                activity.generatingDialog.show();
            }

            @Override
            public void onActionIndex(int progress) {
                activity.generatingDialog.setProgress(progress);
            }

            @Override
            public void onActionName(String path) {
                AppUtils.dismissDialog(activity, activity.generatingDialog);
                Toast.makeText(activity, R.string.msg_saved_to_gallery, Toast.LENGTH_SHORT).show();
                activity.shareVideoTo(id, path);
            }
        };
        int framesLength = activity.projectSession.project.getFramesLength();
        // Speed is read as seconds per frame: 0.25 gives 4 fps, and 0.3 gives 3.33, which rounds
        // to 3.
        int fps = Math.round(1.0F / activity.projectSession.project.getSpeed());
        AnalyticsTracker.logSaveVideo(activity.getIntent().getStringExtra("cumming.from"), framesLength, fps);
        ProjectVideoGenerator.VideoFormat format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                ? ProjectVideoGenerator.VideoFormat.mp4 : ProjectVideoGenerator.VideoFormat.webm;
        File videoFile = new File(EditorActivity.animatorPublicDirPath + "/" + activity.projectSession.draft.getLocalPath() + "." + format);
        // When an existing file is reused, only the gallery option shows a toast.
        if (videoFile.exists()) {
            if (id == R.id.save_to_gallery) {
                Toast.makeText(activity, "Already Saved", Toast.LENGTH_SHORT).show();
            }
            activity.shareVideoTo(id, videoFile.getAbsolutePath());
        } else {
            // The third argument is framesLength / fps in integer division: 30 frames at 4 fps
            // give 7.
            ProjectVideoGenerator.VideoOptions videoOptions = new ProjectVideoGenerator.VideoOptions(fps, 1.0F, framesLength / fps,
                    videoFile.toString(), ProjectVideoGenerator.VideoResolution.p496, format, null);
            VideoGenerateTask videoGenerateTask = new VideoGenerateTask(videoOptions, activity.projectSession.getCurrentLayer().getImagePaths(), activity);
            videoGenerateTask.listener = listener;
            AsyncTaskInstrumentation.executeOnExecutor(videoGenerateTask, AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
