/*
 * Moves a value saved in shared preferences into an event report. safeRun reads the value through
 * TrackerIntegration.getStoredData and builds a map that holds the raw value under one key, plus
 * the key/value pairs parsed from it. It hands that map to EventReporter and then clears the saved
 * value.
 */
package com.dralatec.traceback.internal;

import android.content.Context;

import com.dralatec.traceback.SafeRunnable;

import java.util.HashMap;
import java.util.Map;

final class SendStoredDataRunnable extends SafeRunnable {
    private static long decodeMultiplier = -7570904719007630253L;
    private TrackerIntegration owner;
    private Context context;

    // Decodes an obfuscated string whose first character is the key
    private static String decodeKey(String encoded) {
        char[] chars = encoded.toCharArray();
        char key = chars[0];
        char[] result = new char[chars.length - 1];
        for (int i = 1; i < chars.length; i++) {
            // Each output char XORs the input char with its position times the first char and with
            // decodeMultiplier; the loop starts at 1, so the first char itself never appears in
            // the result.
            result[i - 1] = (char) (chars[i] ^ i * key ^ decodeMultiplier);
        }
        return new String(result);
    }

    SendStoredDataRunnable(TrackerIntegration owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void safeRun() {
        // Handle stored data in prefs.
        String params = TrackerIntegration.getStoredData(this.context);
        // Null means nothing is saved, so nothing is reported or cleared.
        if (params != null) {
            Map postParams = new HashMap<>();
            postParams.put(decodeKey("").intern(), params);
            postParams.putAll(TrackerIntegration.parseMap(params));
            EventReporter.getInstance().reportMapIfChanged(decodeKey("").intern(), postParams, null);
            // Storing null removes the preference entry, so a later run finds nothing and skips
            // the report.
            TrackerIntegration.storeData(this.context, null);
        }
    }
}
