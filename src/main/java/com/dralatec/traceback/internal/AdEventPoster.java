/*
 * Posts ad lifecycle events to LocalEventManager, each carrying a JSONObject that describes the
 * ad. An impression posts two events: the displayed event with the basic ad info and the extra
 * impression event with the advertiser id added. A click or a close posts one event with the
 * impression info. buildImpressionInfo starts from buildAdInfo and adds to it. A JSONException is
 * logged, and the partly filled object is still returned and posted.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

final class AdEventPoster {
    private static char[] gdecodeTable = {};

    private static int sdgdecodeShift = 50;

    private static boolean sdgdecodeUseReverse = true;

    private static boolean sdgdecodeUseDefault = true;

    /**
     * Each builder call makes its own object, so the two posted events never share one JSONObject.
     */
    public static void postImpression(Object adObj, Advertising.AdType adType, String adId) {
        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, buildAdInfo(adObj, adType));
        LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA, buildImpressionInfo(adObj, adType, adId));
    }

    public static void postAdClicked(Object adObj, Advertising.AdType adType, String adId) {
        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, buildImpressionInfo(adObj, adType, adId));
    }

    public static void postAdClosed(Object adObj, Advertising.AdType adType, String adId) {
        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, buildImpressionInfo(adObj, adType, adId));
    }

    private static JSONObject buildAdInfo(Object adObj, Advertising.AdType adType) {
        final JSONObject info = new JSONObject();

        try {
            // The ad is keyed by the hex of its hashCode; for example, a hashCode of 255 gives
            // "ff". adObj must not be null: the NullPointerException from hashCode is not a
            // JSONException, so it escapes to the caller.
            info.put(LocalEventConsts.EVENT_KEY_AD_HASH, Integer.toHexString(adObj.hashCode()));
            // With a null adType the put gets a null value, which in org.json leaves the key out
            // of the object.
            info.put(LocalEventConsts.EVENT_KEY_AD_TYPE, (adType != null) ? adType.getValue() : null);
            info.put(LocalEventConsts.EVENT_KEY_INTEGRATION, decode("").intern());
        } catch (JSONException e) {
            LogUtils.LogError(
                decode("").intern(),
                decode("").intern(),
                e
            );
        }

        return info;
    }

    private static JSONObject buildImpressionInfo(Object adObj, Advertising.AdType adType, String adId) {
        // The advertiser id type is always PACKAGE_NAME here, whatever adId holds.
        final JSONObject imp = buildAdInfo(adObj, adType);

        try {
            imp.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, adId);
            imp.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
        } catch (JSONException e) {
            LogUtils.LogError(
                decode("").intern(),
                decode("").intern(),
                e
            );
        }

        return imp;
    }

    /**
     * While sdgdecodeUseDefault is set, the first branch runs. It reads the input bytes from last
     * to first, shifts each by 127 to index gdecodeTable, and subtracts sdgdecodeShift from the
     * table entry.
     */
    private static String decode(String in) {
        byte[] bytes;
        try {
            bytes = in.getBytes("");
        } catch (UnsupportedEncodingException e) {
            throw rethrow(e);
        }
        char[] decoded;
        if (sdgdecodeUseDefault) {
            char[] data = new char[bytes.length];
            for (int i = 0; i < data.length; ++i) {
                data[i] = (char) (gdecodeTable[(bytes[data.length - 1 - i] + 127)] - sdgdecodeShift);
            }
            decoded = data;
        } else if (sdgdecodeUseReverse) {
            char[] data = new char[((char[]) (Object) bytes).length];
            for (int i = 0; i < data.length; ++i) {
                data[i] = (char) (gdecodeTable[((char[]) (Object) bytes)[(data.length - 1 - i)] - 127] - sdgdecodeShift);
            }
            decoded = data;
        } else {
            char[] data = new char[((int[]) (Object) bytes).length];
            for (int i = 0; i < data.length; ++i) {
                data[i] = (char) (gdecodeTable[((int[]) (Object) bytes)[data.length - 1 - i] - 127] - sdgdecodeShift);
            }
            decoded = data;
        }

        return new String(decoded);
    }

    // Throws the given exception unchanged, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
