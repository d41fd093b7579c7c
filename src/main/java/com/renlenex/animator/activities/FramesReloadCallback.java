package com.renlenex.animator.activities;

import android.content.SharedPreferences;

/**
 * Runs when the frames have been reloaded after a preview: the reload flag is cleared, the current
 * frame goes back on the canvas and the loading dialog closes.
 */
class FramesReloadCallback implements EditorActivity.OnFinishedCallback
{
    final EditorActivity activity;
    private final SharedPreferences preferences;
    
    FramesReloadCallback(final EditorActivity activity, final SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }
    
    @Override
    public final void onFinished() {
        this.preferences.edit().putBoolean("is.from.preview", false).apply();
        this.activity.refreshFrameList(EditorActivity.getCurrentFrameIndex(this.activity));
        this.activity.dismissLoadingDialog();
    }
}
