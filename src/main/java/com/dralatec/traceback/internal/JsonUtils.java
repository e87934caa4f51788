package com.dralatec.traceback.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods for working with Json.
 */
public final class JsonUtils {

    /**
     * Converts a Json array to ArrayList
     * @param array
     *         The array to convert
     * @return
     *         The resulting List<String> or null
     */
    public static ArrayList toList(JSONArray array) {
        if (array == null) {
            return null;
        }

        final ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * Iterates recursively through an object, changing empty string values to null
     * and truncating string values longer than the limit.
     * @param obj
     *         The object to sanitize. Sanitization is done on the object itself.
     */
    public static void sanitizeObject(JSONObject obj) {
        try {
            final JSONArray keys = obj.names();
            if (keys == null) {
                return;
            }
            for (int i = 0; i < keys.length(); i++) {
                final String key = keys.optString(i);
                final Object value = obj.opt(key);
                final String sane = sanitizeValue(value);
                if (sane != null) {
                    obj.put(key, sane.equals("") ? null : sane);
                }
            }
        } catch (JSONException e) {
            LogUtils.LogError(
                decodeString("").intern(),
                decodeString("").intern(),
                e
            );
        }
    }

    private static void sanitizeArray(JSONArray arr) throws JSONException {
        for (int i = 0; i < arr.length(); i++) {
            final Object value = arr.opt(i);
            final String sane = sanitizeValue(value);
            if (sane != null) {
                arr.put(i, sane);
            }
        }
    }

    private static long decodeKey = -8486889715352900742L;

    private static String decodeString(String encoded) {
        char[] toParse = encoded.toCharArray();
        toParse = BitPermuter.permute(decodeKey, toParse);

        for (int i = 4; i < toParse.length; i++) {
            toParse[i] = (char) (toParse[i] ^ toParse[i % 4] ^ (i - 4) * decodeKey);
        }

        return new String(toParse, 4, toParse.length - 4);
    }

    private static String sanitizeValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            sanitizeObject((JSONObject) value);
        } else if (value instanceof JSONArray) {
            sanitizeArray((JSONArray) value);
        } else if (value instanceof String) {
            final String str = (String) value;
            return (str.length() > getMaxLength()) ?
                str.substring(0, getMaxLength()) + decodeString("").intern() :
                str;
        }

        return null;
    }

    private static synchronized int getMaxLength() {
        return EventReporter.getInstance().getRemoteSettings().getLimit();
    }

    // Names of the preferences file and of the values kept in it or added to requests
    private static final String PREFERENCES_NAME = "traceback.preferences";
    private static final String KEY_UID = "traceback.uid";
    private static final String KEY_APP_KEY = "app_key";
    private static final String KEY_INSTALL_ID = "install_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_CONSENT = "consent";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_OS_VERSION = "os_version";
    private static final String KEY_DEVICE_MODEL = "device_model";
    private static final String KEY_DEVICE_MAKER = "device_maker";
    private static final String KEY_LANGUAGE = "language";

    // Wall time at elapsed time 0; taken again when the system clock is changed (handleIntent)
    private static long timeBase = System.currentTimeMillis() - SystemClock.elapsedRealtime();

    /**
     * Registers a local event for the action on the local broadcast bus.
     */
    public static void registerLocalEvent(Context context, String action, LocalEvent event) {
        BroadcastManager.getInstance(context).registerReceiver(event.getBroadcastReceiver(), new IntentFilter(action));
    }

    /**
     * Adds the app key and install id to a request, and optionally the user's and the device's
     * details.
     * @return
     *         The same object, or null if it could not be filled
     */
    public static JSONObject prepareRequest(JSONObject request, boolean withUser, boolean withDevice) {
        try {
            final ContextProvider provider = ContextProvider.getInstance();
            request.put(KEY_APP_KEY, provider.getAppKey());
            request.put(KEY_INSTALL_ID, provider.getId());
            if (withUser) {
                request.put(KEY_USER_ID, provider.getUserId());
                request.put(KEY_CONSENT, provider.hasUserConsent());
                request.put(KEY_COUNTRY, GeoInfo.getInstance().getCountryCode());
            }
            if (withDevice) {
                request.put(KEY_OS_VERSION, Build.VERSION.RELEASE);
                request.put(KEY_DEVICE_MODEL, Build.MODEL);
                request.put(KEY_DEVICE_MAKER, Build.MANUFACTURER);
                request.put(KEY_LANGUAGE, Locale.getDefault().getLanguage());
            }
            return request;
        } catch (JSONException e) {
            LogUtils.LogError(JsonUtils.class.getSimpleName(), "Could not prepare request", e);
            return null;
        }
    }

    /**
     * @return
     *         The current time in milliseconds, counted on from the last time base
     */
    public static long currentTime() {
        return timeBase + SystemClock.elapsedRealtime();
    }

    /**
     * @return
     *         Milliseconds since boot
     */
    public static long elapsedTime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * @return
     *         Whether blocking work may run on the calling thread (it is not the main thread)
     */
    public static boolean canRunInline() {
        return Looper.myLooper() != Looper.getMainLooper();
    }

    /**
     * Compares two dotted version strings part by part; missing parts count as 0.
     * @return
     *         Negative, zero or positive as a is lower than, equal to or higher than b
     */
    public static int compareVersions(String a, String b) {
        final String[] left = a == null ? new String[0] : a.split("\\.");
        final String[] right = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            final int diff = Long.compare(versionPart(left, i), versionPart(right, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    // The number that part i of a version starts with, 0 if there is none
    private static long versionPart(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        long number = 0;
        for (int c = 0; c < parts[i].length() && Character.isDigit(parts[i].charAt(c)); c++) {
            number = number * 10 + Character.digit(parts[i].charAt(c), 10);
        }
        return number;
    }

    /**
     * Puts every entry of source into target, replacing entries under the same key.
     */
    public static void merge(JSONObject target, JSONObject source) {
        IntegrationUtils.copyJSONEntries(target, source);
    }

    /**
     * Sends the request header to the url by POST and passes the response to the listener.
     */
    public static void sendRequest(String url, NetworkListener listener) {
        sendRequest(url, listener, true);
    }

    /**
     * Sends a request in the background (the request header by POST, or a GET) and passes the
     * response to the listener; without a connection it is sent once the network is back.
     */
    public static void sendRequest(String url, NetworkListener listener, boolean usePost) {
        final ServerRequestTask task = new ServerRequestTask(url, listener, usePost);
        RequestQueue.add(task);
        // The task reads the listener from its second argument
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, listener);
    }

    /**
     * Shows a warning for the app's developer over the activity, if there is one.
     */
    public static void showWarning(final Activity activity, final String message) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Called when the system clock is changed: takes a new time base.
     */
    public static void handleIntent(Intent intent) {
        timeBase = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /**
     * @return
     *         The device's id: the advertising id needs Google Play services, which are not
     *         available here, so this is the fallback id, made once and kept in the preferences
     */
    public static synchronized String getUid(Context context) {
        final SharedPreferences preferences = getPreferences(context);
        String uid = preferences.getString(KEY_UID, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UID, uid).apply();
        }
        return uid;
    }

    /**
     * @return
     *         The SDK's own shared preferences
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return
     *         The id under which the activity travels with the event, for the intent extra
     *         EVENT_KEY_OBJECT_UUID
     */
    public static String buildInfo(Activity activity, String event) {
        return ReceiverCallback.putObjects(activity);
    }

    /**
     * @return
     *         The CRC32 of the text's UTF-8 bytes, in hex
     */
    public static String digest(String text) {
        final CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(crc.getValue());
    }

    /**
     * @return
     *         The package named by a Google Play link (its id parameter), or null
     */
    public static String extractPackage(String url) {
        if (url == null || !(url.startsWith("market:") || url.contains("play.google.com/"))) {
            return null;
        }
        return IntegrationUtils.getQueryParameter(url, "id");
    }

    /**
     * @return
     *         The ASIN named by an Amazon Appstore link (its asin parameter), or null
     */
    public static String extractAmazonId(String url) {
        if (url == null || !(url.startsWith("amzn:") || url.contains("amazon."))) {
            return null;
        }
        return IntegrationUtils.getQueryParameter(url, "asin");
    }

    /**
     * @return
     *         The host of the url, or null
     */
    public static String extractDomain(String url) {
        return url == null ? null : Uri.parse(url).getHost();
    }
}
