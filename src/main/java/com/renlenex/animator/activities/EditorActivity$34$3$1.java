package com.renlenex.animator.activities;

import android.os.Handler;

import com.renlenex.animator.project.ProjectLayer;

import garteto.touch.IndexListener;

/**
 * Frame list listener set once frames finish loading: drag swaps reorder frames, and index events
 * refresh decorations or rescroll.
 */
final class EditorActivity$34$3$1 implements IndexListener
{
    final EditorActivity$34$3 callback;
    
    EditorActivity$34$3$1(final EditorActivity$34$3 callback) {
        this.callback = callback;
    }
    
    @Override
    public final void onIndexPairSelected(final int n, final int n2) {
        // the frame list is laid out in reverse, so positions are mirrored against the frame count;
        // the adapter moved the frame by adjacent swaps, and the slots follow it step by step
        final ProjectLayer frames = EditorActivity.getProjectSession(this.callback.viewListener.activity).getCurrentLayer();
        final int step = (n < n2) ? 1 : -1;
        for (int i = n; i != n2; i += step) {
            frames.swapItems(frames.getCount() - i, frames.getCount() - (i + step));
        }
        // Saved after every swap so the stored frame order always matches the list.
        EditorActivity.getProjectSession(this.callback.viewListener.activity).project.save();
    }
    
    @Override
    public final void onIndexSelected(final int n) {
        // Index 2 only redraws item decorations; any other index runs snapToCenteredFrame with 0
        // after 400 ms on this thread's looper.
        if (n == 2) {
            this.callback.viewListener.activity.framesList.invalidateItemDecorations();
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                EditorActivity.snapToCenteredFrame(EditorActivity$34$3$1.this.callback.viewListener.activity, 0);
            }
        }, 400L);
    }
}
