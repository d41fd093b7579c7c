package com.renlenex.animator.activities;

import android.content.SharedPreferences;

/**
 * The same reload end as EditorActivity$3, for the return from the project preview screen.
 */
final class EditorActivity$30 extends EditorActivity$3
{
    EditorActivity$30(final EditorActivity activity, final SharedPreferences preferences) {
        super(activity, preferences);
    }
}
