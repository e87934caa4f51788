package com.dralatec.traceback.internal;

import android.util.Log;

import com.dralatec.traceback.LogUtils;

/**
 * Reports errors that the SDK caught, to the log.
 */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    /**
     * Reports a caught error.
     * @param always
     *         Whether it is logged even when debug logging is off
     */
    public static void report(String tag, String message, Throwable t, boolean always) {
        // With always set the error goes straight to Log.e; otherwise LogUtils.LogError decides
        // whether it is logged.
        if (always) {
            Log.e(tag, message, t);
        } else {
            LogUtils.LogError(tag, message, t);
        }
    }

    /**
     * Reports a failure that ended a task or the app, with a short message and its details.
     */
    public static void reportFailure(String tag, String message, String details, Throwable t) {
        // Two log entries, so the short message stays apart from the details and the stack trace.
        Log.e(tag, message);
        Log.e(tag, details, t);
    }
}
