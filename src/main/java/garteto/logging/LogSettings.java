package garteto.logging;

import android.util.Log;

/**
 * Debug logging of the settings library, switched by one global flag.
 */
public final class LogSettings {
    public static boolean enabled = true;

    private LogSettings() {
    }

    public static void log(String tag, Object message) {
        if (enabled) {
            if (message instanceof Throwable) {
                Log.d(tag, "", (Throwable) message);
            } else {
                Log.d(tag, String.valueOf(message));
            }
        }
    }
}
