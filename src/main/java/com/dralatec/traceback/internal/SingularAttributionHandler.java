/*
 * Receives Singular attribution callbacks and turns the JSON into a string map. It passes that map
 * to EventReporter.reportMapIfChanged under a key built by SingularAttributionCheck.decodeString.
 * After reporting it sets attributionSent, so SingularAttributionCheck stops retrying. Any
 * Throwable goes to ErrorReporter.report instead, leaving attributionSent false and the polling
 * active.
 */
package com.dralatec.traceback.internal;

import java.util.HashMap;

import net.singular.sdk.AttributionDataHandler;

import org.json.JSONObject;

final class SingularAttributionHandler implements AttributionDataHandler {

    /**
     * Handles individual attribution data callback, forwarding it to the EventReporter
     * @param attributionData     A JSONObject containing data related to an attribution event
     */
    public void handle(JSONObject attributionData) {
        try {
            // jsonToMap returns null on a JSONException, and that null is passed on to
            // reportMapIfChanged as it is.
            HashMap map = SingularAttributionCheck.jsonToMap(attributionData);
            EventReporter.getInstance().reportMapIfChanged(SingularAttributionCheck.decodeString((short) 34, (byte)64, 365891419, -1363894894).intern(), map, null);

            // Reached only if reporting did not throw, so a failed report leaves the retries
            // running.
            SingularAttributionCheck.attributionSent = true;
        } catch (Throwable e) {
            ErrorReporter.report(decodeString(new int[]{}, 26).intern(), decodeString(new int[]{}, 31).intern(), e, false);
        }
    }

    // ===============================
    // String decoding — block cipher
    // ===============================

    private static String decodeString(int[] data, int length) {
        // Each pair of ints becomes four chars, high 16 bits before low. data must have even
        // length, and length may be at most twice data.length.
        char[] dest = new char[data.length << 1];
        char[] buf = new char[4];
        // The key table is cloned per call, so changes encryptBlock may make to rk never reach
        // keyTable.
        int[] rk = (int[]) keyTable.clone();

        for (int j = 0; j < data.length; j += 2) {
            if ((keyIndex + 23) % 2 != 0) {
            }

            buf[0] = (char) (data[j] >>> 16);
            buf[1] = (char) data[j];
            buf[2] = (char) (data[j + 1] >>> 16);
            buf[3] = (char) data[j + 1];

            BlockCipher.encryptBlock(buf, rk);

            // Store decrypted characters
            dest[j << 1] = buf[0];
            dest[(j << 1) + 1] = buf[1];
            dest[(j << 1) + 2] = buf[2];
            dest[(j << 1) + 3] = buf[3];
        }

        // Only the first length chars are kept. With 3 ints' worth of pairs, for example 4 ints
        // giving 8 chars, a length of 5 drops the last 3.
        return new String(dest, 0, length);
    }

    private static int[] keyTable = {};

    private static int keyIndex = 1;
}
