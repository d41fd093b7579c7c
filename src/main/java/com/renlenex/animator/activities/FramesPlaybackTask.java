package com.renlenex.animator.activities;

import android.os.AsyncTask;
import android.view.View;

import com.renlenex.animator.util.AppUtils;

import com.mobilelabs.animator.R;
import com.renlenex.animator.items.FrameItem;

/**
 * Plays the frames once over the canvas, from the last strip position (the first frame) to
 * position 1, at the project speed. The strip follows one slot per frame. Finishing or being
 * cancelled undoes what the play button set up.
 */
final class FramesPlaybackTask extends AsyncTask<Void, Integer, Void>
{
    private EditorActivity activity;
    private final int frameCount;
    private final long frameDelay;
    
    FramesPlaybackTask(final EditorActivity activity) {
        this.activity = activity;
        this.frameCount = EditorActivity.getFramesAdapter(activity).getItemCount();
        // The speed is seconds per frame, so 0.125 gives 125 ms.
        this.frameDelay = (long)(EditorActivity.getProjectSession(activity).project.getSpeed() * 1000.0f);
    }
    
    @Override
    protected final Void doInBackground(final Void... params) {
        for (int position = this.frameCount - 1; position >= 1 && !this.isCancelled(); --position) {
            this.publishProgress(position);
            try {
                Thread.sleep(this.frameDelay);
            }
            catch (InterruptedException e) {
                break;
            }
        }
        return null;
    }
    
    @Override
    protected final void onProgressUpdate(final Integer... values) {
        final int position = values[0];
        final FrameItem item = (FrameItem)EditorActivity.getFramesAdapter(this.activity).getItem(position);
        if (item != null && item.getForegroundBitmapPath() != null) {
            this.activity.framesPreview.setImageBitmap(AppUtils.loadBitmap(item.getForegroundBitmapPath()));
        }
        if (position != this.frameCount - 1) {
            this.activity.framesList.scrollBy(this.activity.framesItemWidth + this.activity.frameGap, 0);
        }
    }
    
    @Override
    protected final void onPostExecute(final Void result) {
        this.finishPlayback();
    }
    
    @Override
    protected final void onCancelled() {
        this.finishPlayback();
    }
    
    private void finishPlayback() {
        this.activity.framesPreview.setVisibility(View.INVISIBLE);
        this.activity.framesPreviewBg.setVisibility(View.INVISIBLE);
        EditorActivity.getDrawingView(this.activity).setVisibility(View.VISIBLE);
        this.activity.framesList.removeOnItemTouchListener(this.activity.playbackTouchListener);
        this.activity.framesList.addOnItemTouchListener(this.activity.editTouchListener);
        if (this.activity.contextMenuExpanded) {
            this.activity.contextMenu.setVisibility(View.VISIBLE);
        }
        this.activity.findViewById(R.id.btn_play_preview).setClickable(true);
        this.activity.playbackActive = false;
        // The frame the strip stopped under becomes the current one.
        EditorActivity.snapToCenteredFrame(this.activity, 0);
    }
}
