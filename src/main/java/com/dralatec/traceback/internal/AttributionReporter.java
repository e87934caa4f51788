/*
 * Polls the Adjust SDK on the main thread until it can read an attribution result, then passes
 * that result's fields as a string map, with the Adjust ID, to EventReporter.
 * scheduleAttributionCheck posts the first poll. Each poll reaches the attribution by reflection:
 * it takes the first ActivityHandler field of the default Adjust instance, then the first
 * AdjustAttribution field of that handler. While nothing is found, the poll reposts itself every
 * five seconds through the shared mainHandler and pollRunnable. A reflection failure clears
 * retryAllowed, and after a successful report both shared fields are set to null.
 */
package com.dralatec.traceback.internal;

import android.os.Handler;
import android.os.Looper;

import com.adjust.sdk.ActivityHandler;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.HashMap;

public final class AttributionReporter {

    // Counters advanced by the string decoder and the poll step.
    private static int sequenceA = 0;
    private static int sequenceB = 1;

    /**
     * Table, key and branch flags read by decodeString; no shown code changes either flag from
     * true, so only its first branch runs.
     */
    private static char[] decodeTable = {};
    private static int decodeKey = 101;
    private static boolean decodeFlagA = true;
    private static boolean decodeFlagB = true;

    // Decodes an obfuscated string constant.
    private static String decodeString(String input) throws UnsupportedEncodingException {
        sequenceA = (sequenceB + 3) % 128;
        byte[] raw = input.getBytes("");
        char[] table = decodeTable;
        int k = decodeKey;
        char[] res;
        if (decodeFlagB) {
            res = new char[raw.length];
            for (int i = 0; i < res.length; i++) {
                sequenceB = (sequenceA + 55) % 128;
                // Reads the bytes from last to first, so the output is reversed, adds 127 to each
                // byte to index the table and subtracts the key from the entry found.
                res[i] = (char) (table[raw[res.length - 1 - i] + 127] - k);
            }
        } else if (decodeFlagA) {
            res = new char[((Object[]) null).length];
            for (int i = 0; i < res.length; i++) {
                sequenceA = (sequenceB + 31) % 128;
                res[i] = (char) (table[((char[]) null)[res.length - 1 - i] - 127] - k);
            }
        } else {
            res = new char[((Object[]) null).length];
            for (int i = 0; i < res.length; i++) {
                sequenceB = (sequenceA + 99) % 128;
                res[i] = (char) (table[((int[]) null)[res.length - 1 - i] - 127] - k);
            }
        }
        return new String(res);
    }

    /**
     * Shared by every delayed retry and set to null once attribution has been reported.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only under the class lock; findAttribution clears it when reflection
     * throws, and after that polls no longer repost themselves.
     */
    private static boolean retryAllowed = true;
    /**
     * One runnable reused for every five-second retry, so repeated polls don't allocate new
     * callbacks.
     */
    private static SafeRunnable pollRunnable = new SafeRunnable() {
        @Override
        public final void safeRun() {
            pollAttribution();
        }
    };

    // Reports the attribution once available, otherwise retries after a delay.
    private static void pollAttribution() {
        // Any throwable, including one from reporting, is swallowed so it never escapes the
        // main-thread callback.
        try {
            AdjustAttribution attribution = findAttribution();
            if (attribution != null) {
                sequenceB = (sequenceA + 77) % 128;
                // The ADID passed here is null when Adjust.getAdid threw.
                EventReporter.getInstance().reportMapIfChanged(decodeString("").intern(), attributionToMap(attribution), fetchAdid());
                // Clearing the shared handler and runnable ends the retry chain.
                mainHandler = null;
                pollRunnable = null;
            } else {
                synchronized (AttributionReporter.class) {
                    if (retryAllowed) {
                        // The flag check and this post share the class lock with the write in
                        // findAttribution, so a failure seen there stops further reposts.
                        mainHandler.postDelayed(pollRunnable, 5000L);
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Returns null, after logging the error, when the Adjust call throws.
     */
    private static String fetchAdid() throws UnsupportedEncodingException {
        String adid = null;
        try {
            adid = Adjust.getAdid();
        } catch (Throwable tr) {
            LogUtils.LogError(decodeString("").intern(), decodeString("").intern(), tr);
        }
        return adid;
    }

    /**
     * Posts a fresh one-off runnable for the first poll; later retries go through the shared
     * pollRunnable instead.
     */
    public static void scheduleAttributionCheck() {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                pollAttribution();
            }
        });
    }

    /**
     * Keeps each declared field holding a non-null value, keyed by field name. A field whose read
     * throws is skipped, such as one that isn't accessible without setAccessible or whose value
     * fails the String cast.
     */
    private static HashMap attributionToMap(AdjustAttribution attr) {
        final HashMap<String, String> result = new HashMap<>();
        Field[] fields = attr.getClass().getDeclaredFields();
        for (Field field : fields) {
            try {
                if (field.get(attr) != null) {
                    result.put(field.getName(), (String) field.get(attr));
                }
            } catch (Exception e) {
                // Skip anything unreadable and keep going.
            }
        }
        return result;
    }

    /**
     * Returns null while the handler isn't created yet or its attribution field is still null; a
     * field that has not been created is a reason to retry, not an error.
     */
    private static AdjustAttribution findAttribution() {
        AdjustAttribution adjAttr = null;

        try {
            final Field actHandlerField =
                    IntegrationUtils.getFirstFieldOfType(Adjust.getDefaultInstance(), ActivityHandler.class);
            actHandlerField.setAccessible(true);
            ActivityHandler actHandler =
                    (ActivityHandler) actHandlerField.get(Adjust.getDefaultInstance());

            if (actHandler != null) {
                final Field adjAttributionField =
                        IntegrationUtils.getFirstFieldOfType(actHandler, AdjustAttribution.class);
                adjAttributionField.setAccessible(true);
                adjAttr = (AdjustAttribution) adjAttributionField.get(actHandler);
            }
        } catch (Throwable ex) {
            // Reflection failure is treated as permanent: retries stop, and null is still returned
            // to the caller.
            synchronized (AttributionReporter.class) {
                retryAllowed = false;
            }
        }
        return adjAttr;
    }

}
