/*
 * Installs a process-wide default uncaught-exception handler, built from the given context and
 * activity class, unless a DefaultExceptionHandler is already the default.
 */
package com.renlenex.privateapi.exceptions;

import android.content.Context;
import android.util.Log;

public class ExceptionHandler {
    public static final String TAG = ExceptionHandler.class.getName();

    public static boolean register(Context context, Class<? extends ExceptionActivityWrapper> cls) {
        Log.i(TAG, "Registering default exceptions handler");
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (defaultUncaughtExceptionHandler != null) {
            new StringBuilder("current handler class=").append(defaultUncaughtExceptionHandler.getClass().getName());
        }
        // A null current handler fails instanceof, so one gets installed; an existing
        // DefaultExceptionHandler is kept, so repeated calls do not replace it.
        if (!(defaultUncaughtExceptionHandler instanceof DefaultExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(context, cls));
        }
        // Returns false whether or not a handler was installed, so the result cannot tell the
        // cases apart.
        return false;
    }
}
