/*
 * Runs one HTTP request off the main thread, either a POST of the prepared event header JSON or a
 * plain GET to the endpoint. When offline, it registers a ConnectedEventCallback that sends the
 * request once the network-connected local event arrives. On HTTP 200 the body is parsed as JSON
 * and handed to onMessage; any other status, a null response or an exception ends in
 * onRequestFailed.
 */
package com.dralatec.traceback.internal;

import android.os.AsyncTask;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class ServerRequestTask extends AsyncTask<Object, Object, Object> {

    // Counters advanced by the string decoder and the request step.
    private static int sequenceA = 0;
    private static int sequenceB = 1;

    private static char[] decodeTable = {};
    private static int decodeKey = 54;
    private static boolean decodeFlagA = true;
    private static boolean decodeFlagB = true;

    // Decodes an obfuscated string constant.
    private static String decodeString(String input) {
        try {
            sequenceB = (sequenceA + 39) % 128;
            byte[] raw = input.getBytes("");
            char[] table = decodeTable;
            int k = decodeKey;
            char[] res;
            if (decodeFlagB) {
                sequenceA = (sequenceB + 57) % 128;
                res = new char[raw.length];
                for (int i = 0; i < res.length; i++) {
                    sequenceB = (sequenceA + 51) % 128;
                    // Same scheme as the other reporter's decoder: bytes are read in reverse,
                    // shifted by 127 to index the table, and the key is subtracted.
                    res[i] = (char) (table[raw[res.length - 1 - i] + 127] - k);
                }
            } else if (decodeFlagA) {
                res = new char[((Object[]) null).length];
                for (int i = 0; i < res.length; i++) {
                    sequenceB = (sequenceA + 53) % 128;
                    res[i] = (char) (table[((char[]) null)[res.length - 1 - i] - 127] - k);
                }
            } else {
                res = new char[((Object[]) null).length];
                for (int i = 0; i < res.length; i++) {
                    sequenceB = (sequenceA + 61) % 128;
                    res[i] = (char) (table[((int[]) null)[res.length - 1 - i] - 127] - k);
                }
            }
            return new String(res);
        } catch (Throwable thrown) {
            // The original throwable is rethrown unchanged, so a checked exception such as
            // UnsupportedEncodingException escapes without being declared.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked at run time, so any throwable passes
        // through; the RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    private String endpoint;
    private NetworkListener listener;
    /**
     * Package-visible so ConnectedEventCallback can reuse the POST/GET choice for the deferred
     * request.
     */
    final boolean usePost;

    ServerRequestTask(String url, NetworkListener callback, boolean post) {
        super();
        endpoint = url;
        listener = callback;
        usePost = post;
    }

    @Override
    protected final Object doInBackground(Object... args) {
        // execute needs at least two arguments with a NetworkListener second, or this index or
        // cast throws. On the online path this listener, not the field, gets the results.
        NetworkListener callback = (NetworkListener) args[1];
        // Offline, the task returns at once without calling either listener method.
        if (!ConnectivityReceiver.isConnected()) {
            // Wait for connectivity and send the request then.
            JsonUtils.registerLocalEvent(EventReporter.getInstance().getContext(), LocalEventConsts.EVENT_NETWORK_CONNECTED, new ConnectedEventCallback(this, endpoint, listener));
        } else {
            try {
                JSONObject toSend = EventReporter.getInstance().buildEventHeader();
                toSend = JsonUtils.prepareRequest(toSend, true, false);

                HttpResponse response = null;
                if (usePost) {
                    sequenceB = (sequenceA + 7) % 128;
                    response = HttpHelper.postJson(toSend, endpoint);
                } else {
                    response = HttpHelper.get(endpoint);
                }
                // Only 200 counts as success; for example, 201 or 204 goes to onRequestFailed with
                // the response.
                if (response != null && response.getStatus().getCode() == HttpURLConnection.HTTP_OK) {
                    String responseString = HttpHelper.getBody(response);
                    LogUtils.LogDebug(decodeString("").intern(), decodeString("").intern() + responseString);
                    // A body that isn't valid JSON makes the JSONObject constructor throw, which
                    // lands in the catch below and reports failure with null.
                    callback.onMessage(new JSONObject(responseString));
                } else {
                    decodeString("").intern();
                    callback.onRequestFailed(response);
                }
            } catch (Exception ex) {
                decodeString("").intern();
                ex.getLocalizedMessage();
                // Null here tells the listener that no HTTP response is available, unlike the
                // non-200 branch, which passes the response.
                callback.onRequestFailed(null);
            }
        }
        // The task result is always null; outcomes reach callers only through the listener.
        return null;
    }
}
