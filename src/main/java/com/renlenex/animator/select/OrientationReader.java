/*
 * Constructing it reads the activity's current configuration orientation into a local value; it
 * keeps no fields.
 */
package com.renlenex.animator.select;

import android.app.Activity;

import garteto.preferences.SharedPreferencesWrapper;

public final class OrientationReader {
    public OrientationReader(Activity activity, SharedPreferencesWrapper sharedPref) {
        int orientation = activity.getResources().getConfiguration().orientation;
    }
}
