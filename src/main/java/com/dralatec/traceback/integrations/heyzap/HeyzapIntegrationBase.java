package com.dralatec.traceback.integrations.heyzap;

import com.heyzap.sdk.ads.HeyzapAds;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

abstract class HeyzapIntegrationBase {
    private HeyzapListener integration;
    private static char[] encodedChars;
    private static long longKey;

    static {
        encodedChars = new char[0];
        longKey = -7909952954897458571L;
    }

    HeyzapIntegrationBase(HeyzapListener integration) {
        this.integration = integration;
    }

    final HeyzapListener getIntegration() {
        return this.integration;
    }

    static JSONObject buildBrowserParams(String name, String baseID) {
        JSONObject metaData = new JSONObject();
        try {
            metaData.put(decodeString('\ud81b', 0, 14).intern(), name);
            metaData.put(decodeString('\u0000', 14, 14).intern(), baseID);
            metaData.put(decodeString('\u0000', 28, 16).intern(), true);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\u3026', 44, 23).intern(),
                    decodeString('\u0000', 67, 29).intern() + e + decodeString('\u0000', 96, 3).intern() +
                    e.getLocalizedMessage());
        }
        return metaData;
    }

    private static String decodeString(char xorChar, int seedOffset, int len) {
        char[] decoded = new char[len];
        int i = 0;
        while (i < len) {
            decoded[i] = (char) ((encodedChars[seedOffset + i] ^ (longKey * ((long) i))) ^ xorChar);
            i++;
        }
        return new String(decoded);
    }

    final JSONObject addEventParams(JSONObject metaData, String placement, Advertising.AdType adType,
            Advertising.CreativeType creativeType, String requestId) {
        try {
            metaData.put(decodeString('\u0000', 99, 7).intern(), HeyzapAds.config.publisherId);
            metaData.put(decodeString('\u6549', 106, 5).intern(), placement);
            metaData.put(decodeString('\u0000', 111, 4).intern(), requestId);
            Object creativeTypeValue = null;
            metaData.put(LocalEventConsts.EVENT_KEY_AD_TYPE, adType != null ? adType.getValue() : null);
            if (creativeType != null) {
                creativeTypeValue = creativeType.getValue();
            }
            metaData.put(LocalEventConsts.EVENT_KEY_CREATIVE_TYPE, creativeTypeValue);
            metaData.put(LocalEventConsts.EVENT_KEY_INTEGRATION,
                    decodeString('\u3840', 115, 6).intern());
            metaData.put(LocalEventConsts.EVENT_KEY_IV,
                    decodeString('\u0000', 121, 5).intern());
            metaData.put(LocalEventConsts.EVENT_KEY_SIV, this.integration.getSdkVersion());
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\u3026', 44, 23).intern(),
                    decodeString('\u0000', 126, 27).intern() + e.getLocalizedMessage());
        }
        return metaData;
    }

    abstract void setupListeners();
}
