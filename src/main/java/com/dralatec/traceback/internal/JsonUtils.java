package com.dralatec.traceback.internal;

import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;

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
        return EventReporter.getInstance().getListeners().getLimit();
    }
}
