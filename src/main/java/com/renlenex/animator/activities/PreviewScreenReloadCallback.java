package com.renlenex.animator.activities;

import android.content.SharedPreferences;

/**
 * The same reload end as FramesReloadCallback, for the return from the project preview screen.
 */
final class PreviewScreenReloadCallback extends FramesReloadCallback
{
    PreviewScreenReloadCallback(final EditorActivity activity, final SharedPreferences preferences) {
        super(activity, preferences);
    }
}
