package com.renlenex.animator.activities;

import android.os.AsyncTask;
import android.view.View;

import com.renlenex.animator.util.AppUtils;

import com.renlenex.animator.items.FrameItem;

/**
 * Live preview while the strip is dragged: whenever another frame comes under the screen centre
 * (pendingFrameIndex), it is shown over the canvas in the preview images. Cancelled when the strip
 * comes to rest; ScrollPreviewHider takes the preview down after the snap.
 */
final class ScrollPreviewTask extends AsyncTask<Object, Integer, Void>
{
    final FramesScrollListener scrollListener;
    
    ScrollPreviewTask(final FramesScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }
    
    @Override
    protected final Void doInBackground(final Object... params) {
        int shownIndex = -1;
        while (!this.isCancelled()) {
            final int index = this.scrollListener.activity.pendingFrameIndex;
            if (index != shownIndex) {
                shownIndex = index;
                this.publishProgress(index);
            }
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException e) {
                break;
            }
        }
        return null;
    }
    
    @Override
    protected final void onProgressUpdate(final Integer... values) {
        final EditorActivity activity = this.scrollListener.activity;
        final FrameItem item = (FrameItem)EditorActivity.getFramesAdapter(activity).getItem(values[0]);
        // Position 0, the add-frame cell, has no item and shows nothing.
        if (this.isCancelled() || item == null || item.getForegroundBitmapPath() == null) {
            return;
        }
        activity.framesPreview.setImageBitmap(AppUtils.loadBitmap(item.getForegroundBitmapPath()));
        activity.framesPreviewBg.setVisibility(View.VISIBLE);
        activity.framesPreview.setVisibility(View.VISIBLE);
    }
}
