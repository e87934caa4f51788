/*
 * Polls the Singular SDK for attribution data on the main thread. runAttributionCheck posts one
 * immediate request and then starts scheduleAttributionRetry. That retry fires after 5 seconds and
 * asks again while attributionStarted is true and attributionSent is false. requestAttributionData
 * reads Singular's first boolean field by reflection and asks for data only when that field is
 * true. SingularAttributionHandler sets attributionSent, which ends the polling. All state is
 * static and is read and written from runnables on the main looper.
 */
package com.dralatec.traceback.internal;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;

import net.singular.sdk.Singular;

import org.json.JSONException;
import org.json.JSONObject;

public final class SingularAttributionCheck {

    // =========== Constants ===========
    private static final int CHECK_INTERVAL_MS = 5000;
    private static final int MAX_RETRY_ATTEMPTS = 20;

    // =========== State ===========
    static boolean attributionSent = false;
    private static boolean attributionStarted = false;
    /**
     * Never reset, so the 20-retry cap spans every call of scheduleAttributionRetry in the
     * process.
     */
    private static int retryCount = 0;

    // =========== Public API ===========

    /**
     * Runs the Singular attribution check on the main thread and schedules a retry.
     */
    public static void runAttributionCheck() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                requestAttributionData();
                scheduleAttributionRetry();
            }
        });
    }

    // =========== Retry logic ===========

    public static void scheduleAttributionRetry() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new SafeRunnable() {
            @Override
            public void safeRun() {
                // The runnable drops out without reposting once the data has been sent or no
                // request has yet reached the point of reading the field.
                if (attributionStarted && !attributionSent) {
                    try {
                        retryCount++;
                        requestAttributionData();
                        // The count rises before the check, so 19 reposts and 20 again; the run at
                        // 20 requests but schedules nothing. That gives at most 20 delayed
                        // requests after the first one.
                        if (retryCount < MAX_RETRY_ATTEMPTS) {
                            // A plain Handler binds to the current thread's looper, which here is
                            // the main one because this runnable was posted there.
                            new Handler().postDelayed(this, CHECK_INTERVAL_MS);
                        }
                    } catch (Exception e) {
                        // Only a RuntimeException keeps the polling going while under the cap; any
                        // other exception ends it.
                        if (e instanceof RuntimeException && retryCount < MAX_RETRY_ATTEMPTS) {
                            new Handler().postDelayed(this, CHECK_INTERVAL_MS);
                        }
                    }
                }
            }
        }, CHECK_INTERVAL_MS);
    }

    // =========== Utilities ===========

    static HashMap jsonToMap(JSONObject json) {
        // JSONObject.getString turns non-string values into their string form. Any JSONException
        // returns null rather than a partly filled map.
        HashMap<String, String> map = new HashMap<String, String>();

        try {
            @SuppressWarnings("unchecked")
            Iterator<String> nodesIterator = json.keys();
            while (nodesIterator.hasNext()) {
                String key = nodesIterator.next();
                String value = json.getString(key);
                map.put(key, value);
            }
        } catch (JSONException e) {
            map = null;
        }

        return map;
    }

    // Requests attribution data when Singular's first boolean field is set.
    static void requestAttributionData() {
        try {
            Field activeField = IntegrationUtils.getFirstFieldOfType(Singular.class, boolean.class);
            activeField.setAccessible(true);
            // Field.get ignores its argument only for a static field. For an instance field,
            // passing the name string throws, and the catch below reports it.
            boolean isActive = (Boolean) activeField.get(activeField.getName());

            // Set even when the flag is false, so the retries keep polling until Singular's field
            // turns true.
            attributionStarted = true;

            if (isActive) {
                Singular.getAttributionData(new SingularAttributionHandler());
            }
        } catch (Throwable e) {
            IntegrationUtils.sendErrorForIntegration(
                    decodeString((short) 17, (byte)74, 365891387, -1363894955).intern(),
                    decodeString((short) 36, (byte)-56, 365891373, -1363894929).intern(),
                    decodeString((short) 56, (byte)64, 365891387, -1363894902).intern(),
                    e);
        }
    }

    // ===============================
    // String decoding
    // ===============================

    static String decodeString(short addend, byte mask, int charSeed, int startIndex) {
        StringBuilder sb = new StringBuilder();
        // When keyRotation is 115 the length is 0 and the result is empty. At -1 the length is
        // taken from the table instead.
        int length = keyRotation - 115;
        int fromTable;
        if (length == -1) {
            decodeIndex = (decodeState + 29) % 128;
            fromTable = 1;
        } else {
            fromTable = 0;
        }

        if (fromTable != 0) {
            decodeIndex = (decodeState + 41) % 128;
            // The length comes from the byte at keyOffset + startIndex plus keyRotation, cut to a
            // signed byte. A result of 0 or below gives an empty string.
            length = (byte) (encodedBytes[keyOffset + startIndex] + keyRotation);
        }

        if (length > 0) {
            decodeState = (decodeIndex + 43) % 128;
            // The read position starts after the length byte and walks down. With length 3 and
            // fromTable 1 it reads keyOffset+startIndex+2 and then +1, never the length byte
            // itself.
            int baseKey = startIndex + length - 2 + keyOffset + fromTable;
            char res = (char) (keyBase + charSeed);
            sb.append(res);
            // Each further char adds the next table byte (read backwards) to the previous one.
            for (int i = 1; i < length; ++i) {
                decodeIndex = (decodeState + 59) % 128;
                // The cast to byte wraps table byte plus addend into -128..127 before the xor.
                // Char addition then wraps mod 65536.
                res += (byte) (encodedBytes[baseKey] + addend) ^ mask;
                sb.append(res);
                --baseKey;
            }
        }
        return sb.toString();
    }

    private static int keyOffset = 1363894955;
    private static int keyRotation = 114;
    private static int keyBase = -365891304;
    private static byte[] encodedBytes = {};
    private static int decodeState = 0;
    private static int decodeIndex = 1;
}
