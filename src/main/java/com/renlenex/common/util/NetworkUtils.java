/*
 * Static helpers for checking connectivity through ConnectivityManager, plus a stored network-type
 * string that starts as "UNKNOWN".
 */
package com.renlenex.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Method;

public final class NetworkUtils {

    private static String networkType = "UNKNOWN";


    public static String getNetworkType() {
        return networkType;
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                // True only when an active network exists and reports both available and
                // connected; a null context or a missing service gives false.
                return ni != null && ni.isAvailable() && ni.isConnected();
            }
        }

        return false;
    }

    public static boolean isMobileDataEnabled(Context context) {
        final boolean mobileDataEnabled;
        Method method;
        // The context must be non-null, because it is used here, before the try block that turns
        // other failures into false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Class cmClass = Class.forName(cm.getClass().getName());
            // getDeclaredMethod searches only the runtime class itself, not its superclasses; a
            // missing method, a null manager or a null result all throw inside the try and give
            // false.
            method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {
            // Some problem accessing the private API
            return false;
        }
        return mobileDataEnabled;
    }
}
