/*
 * Writes one debug line under tag, made by appending each message's string form in order with no
 * separator.
 */
package com.renlenex.animator.common;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void log(String tag, Object... messages) {
        StringBuilder text = new StringBuilder();
        for (Object message : messages) {
            text.append(message);
        }
        Log.d(tag, text.toString());
    }
}
