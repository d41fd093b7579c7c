package com.renlenex.animator.activities;

import android.view.View;

/**
 * Runs 250 ms after the strip snapped onto a frame, when the canvas shows that frame: the scroll
 * preview is taken down. During playback the preview images belong to the player and stay.
 */
final class ScrollPreviewHider implements Runnable
{
    private EditorActivity activity;
    
    ScrollPreviewHider(final EditorActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        if (!this.activity.playbackActive) {
            this.activity.framesPreview.setVisibility(View.INVISIBLE);
            this.activity.framesPreviewBg.setVisibility(View.INVISIBLE);
        }
    }
}
