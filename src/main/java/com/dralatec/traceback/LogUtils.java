package com.dralatec.traceback;

import android.util.Log;

/**
 * Logging for the SDK. The Log* methods are the SDK's own diagnostics and only print while
 * {@link #logDebug} is on; the ExtLog* methods are meant for the app's developer and always print.
 */
public final class LogUtils {

    /**
     * Public and mutable, so turning it on enables every Log* call in the process at once.
     */
    public static boolean logDebug = false;

    private LogUtils() {
    }

    public static void LogDebug(String tag, String message) {
        if (logDebug) {
            Log.d(tag, message);
        }
    }

    public static void LogError(String tag, String message) {
        if (logDebug) {
            Log.e(tag, message);
        }
    }

    public static void LogError(String tag, String message, Throwable throwable) {
        if (logDebug) {
            Log.e(tag, message, throwable);
        }
    }

    /**
     * These ignore logDebug and still print when the SDK's own diagnostics are off.
     */
    public static void ExtLogError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void ExtLogInfo(String tag, String message) {
        Log.i(tag, message);
    }
}
