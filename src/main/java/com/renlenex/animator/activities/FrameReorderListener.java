package com.renlenex.animator.activities;

import android.os.Handler;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.renlenex.animator.project.ProjectLayer;

import garteto.touch.IndexListener;

/**
 * Frame list listener set once frames finish loading: drag swaps reorder frames, and index events
 * refresh decorations or rescroll.
 */
final class FrameReorderListener implements IndexListener
{
    final FramesLoadedCallback loadedCallback;
    
    FrameReorderListener(final FramesLoadedCallback loadedCallback) {
        this.loadedCallback = loadedCallback;
    }
    
    @Override
    public final void onIndexPairSelected(final int fromPosition, final int toPosition) {
        // the frame list is laid out in reverse, so positions are mirrored against the frame count;
        // the adapter moved the frame by adjacent swaps, and the slots follow it step by step
        final ProjectLayer frames = EditorActivity.getProjectSession(this.loadedCallback.readyListener.activity).getCurrentLayer();
        final int step = (fromPosition < toPosition) ? 1 : -1;
        for (int i = fromPosition; i != toPosition; i += step) {
            frames.swapItems(frames.getCount() - i, frames.getCount() - (i + step));
        }
        // Saved after every swap so the stored frame order always matches the list.
        EditorActivity.getProjectSession(this.loadedCallback.readyListener.activity).project.save();
    }
    
    @Override
    public final void onIndexSelected(final int actionState) {
        // A drag starting only redraws item decorations; any other state runs snapToCenteredFrame
        // with 0 after 400 ms on this thread's looper.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            this.loadedCallback.readyListener.activity.framesList.invalidateItemDecorations();
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                EditorActivity.snapToCenteredFrame(FrameReorderListener.this.loadedCallback.readyListener.activity, 0);
            }
        }, 400L);
    }
}
