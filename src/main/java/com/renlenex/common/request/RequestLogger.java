/*
 * Builds up a text log for one request, one entry per event: a cache hit, a cache write, an error
 * and completion. Every entry is written only when both the global LogSettings flag and this
 * logger's own enabled flag are on. The timed entries read start times from package-visible
 * fields, so those must be set before logCachedIn or logDone is called. Each entry is added to an
 * internal buffer with a leading newline.
 */
package com.renlenex.common.request;

import garteto.logging.LogSettings;

public final class RequestLogger {

    boolean enabled = true;
    boolean includeResult = false;
    long startTime;

    long requestStartTime;
    long cacheStartTime;

    private StringBuilder log = new StringBuilder();


    public final boolean isEnabled() {
        // Both switches must be on; either one being false turns off every log method here.
        return LogSettings.enabled && enabled;
    }

    public final void logFromCache(String result) {
        if (isEnabled()) {
            StringBuilder logString = new StringBuilder().append("\nFrom cache");
            // The cached result text is added only when it is non-null and includeResult is set,
            // which it is not by default.
            if (result != null && includeResult) {
                logString.append(" \nResult:").append(result);
            }
            appendLog(logString.toString());
        }
    }

    public final void logCachedIn() {
        if (isEnabled()) {
            // Measures from cacheStartTime; if that was never set it stays 0, and the elapsed time
            // would be counted from the epoch.
            appendLog("\nCached in:" + formatSeconds(cacheStartTime, System.currentTimeMillis()) + " seconds");
        }
    }

    public final void logError(String error, boolean showEndLine) {
        if (isEnabled()) {
            StringBuilder logString = new StringBuilder().append("\nError:").append(error);
            if (showEndLine) {
                logString.append("\n#######################################################\n");
            }
            appendLog(logString.toString());
        }
    }

    public final void logDone() {
        if (isEnabled()) {
            StringBuilder logString = new StringBuilder()
                    .append("\nDone in:")
                    .append(formatSeconds(requestStartTime, System.currentTimeMillis()))
                    .append(" seconds");
            logString.append("\n#######################################################\n");
            appendLog(logString.toString());
        }
    }

    final void appendLog(String log) {
        if (this.log == null) {
            this.log = new StringBuilder();
        }
        this.log
                .append('\n')
                .append(log);
    }

    static String formatSeconds(long start, long end) {
        // Converts the millisecond difference to seconds with three decimals, e.g. start 1000 and
        // end 2500 give "1.500"; String.format uses the default locale, so the decimal separator
        // may be a comma.
        return String.format("%.3f", (end - start) / 1000f);
    }
}
