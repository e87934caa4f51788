/*
 * Connects an analytics listener to the Facebook Audience Network ad SDK: it reports the
 * integration's name and versions, tags event JSON with ad details, classifies URLs as Facebook
 * links or ad click links, and digs a placement ID out of an ad object by reflection. Every string
 * it needs is pulled from one static character table by decodeString, so the static initializer
 * must fill that table before any other member runs. The static counters seedA and seedB are
 * shared by all methods and stepped modulo 128 on most calls, and a few methods pick which table
 * slice to use from their parity.
 */
package com.dralatec.traceback.integrations.facebookan;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.internal.DisplayAdController;
import com.facebook.ads.internal.settings.AdSdkVersion;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.TracebackListener;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

class FacebookIntegration implements TracebackListener {

    /**
     * Built once in the static initializer by joining table slices with three LocalEventConsts key
     * constants, in the order appended there.
     */
    static final String eventKeys;
    private NativeAdTracker nativeAdTracker;
    private FacebookAdTracker adTracker;
    private FacebookBannerTracker bannerTracker;

    Map<String, JSONObject> jsonCache = new HashMap<String, JSONObject>();

    /**
     * Shared step counters, rewritten modulo 128 by most methods; the parity of seedA decides
     * which loop branch decodeString takes.
     */
    private static int seedA;
    private static int seedB;

    // Loads the string table used by decodeString and builds the event key string
    static {
        try {
            seedA = 0;
            seedB = 1;
            char[] cs = new char[1051];
            // Encoded string will have ISO-8859-1 encoding
            ByteBuffer.wrap((""
                    ).getBytes("ISO-8859-1")).asCharBuffer().get(cs, 0, 1051);

            // The table and key must be assigned before the first decodeString call just below,
            // since every slice is read from them; the fields declared further down have no
            // initializers, so these values are not overwritten.
            decodeTable = cs;
            decodeKey = -2894779472066899840L;

            eventKeys = new StringBuilder()
                    .append(decodeString(547, 268, '\u08a5').intern())
                    .append(LocalEventConsts.EVENT_KEY_DESTINATION_URL)
                    .append(decodeString(18, 815, '\u976a').intern())
                    .append(decodeString(45, 833, '\uaabf').intern())
                    .append(decodeString(16, 878, '\0').intern())
                    .append(LocalEventConsts.EVENT_KEY_FINAL_URL)
                    .append(decodeString(16, 894, '\0').intern())
                    .append(decodeString(5, 910, '\uaa11').intern())
                    .append(decodeString(15, 915, '\u58b3').intern())
                    .append(LocalEventConsts.EVENT_KEY_CLICK_SOURCE)
                    .append(decodeString(10, 930, '\u7747').intern())
                    .append(decodeString(4, 940, '\u0102').intern())
                    .append(decodeString(64, 944, '\0').intern())
                    .append(decodeString(16, 1008, '\ub507').intern())
                    .append(decodeString(18, 1024, '\0').intern())
                    .append(decodeString(3, 1042, '\0').intern())
                    .append(decodeString(6, 1045, '\u0154').intern()).toString();

            seedA = (seedB + 17) % 128;
            if ((seedB + 17) % 2 != 0) {
                int x = 70 / 0;
            }
        } catch (Throwable e) {
            // Rethrows the caught throwable unchanged as unchecked, so a failure here surfaces as
            // a class initialization error rather than being swallowed.
            throw FacebookIntegration.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Filled only by the static initializer; decodeString indexes into it with a start offset and
     * a length.
     */
    private static char[] decodeTable;
    private static long decodeKey;

    // Decodes num1 characters of the string table starting at num2
    private static String decodeString(int num1, int num2, char num3) {
        seedB = (seedA + 77) % 128;
        if ((seedA + 77) % 2 == 0) {
        }
        char[] cs = new char[num1];
        seedB = (seedA + 61) % 128;
        if ((seedA + 61) % 2 == 0) {
        }
        else {
        }
        int i = 0;
        while (i < num1) {
            seedB = (seedA + 121) % 128;
            if ((seedA + 121) % 2 == 0) {
                cs[i] = (char) ((decodeTable[num2 << i] & i * decodeKey) / num3);
                i += 73;
            }
            else {
                // Each character is the table character XORed with i times decodeKey, truncated to
                // a char, and with num3; for i = 0 the key term is zero, so the result is
                // decodeTable[num2] ^ num3.
                cs[i] = (char) (decodeTable[num2 + i] ^ i * decodeKey ^ num3);
                i++;
            }
        }
        String retString = new String(cs);
        seedA = (seedB + 89) % 128;

        //noinspection ConstantConditions
        if ((seedB + 89) % 2 != 0) {
        }

        return retString;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    public void initialize(Context context) {
        // Creates fresh trackers on each call, replacing any created by an earlier call.
        nativeAdTracker = new NativeAdTracker();
        adTracker = new FacebookAdTracker();
        bannerTracker = new FacebookBannerTracker();

        seedA = (seedB + 121) % 128;
        if ((seedB + 121) % 2 != 0) {
            ((FacebookIntegration) null).hashCode();
        }
    }

    @Override
    public void shutdown() {
        seedA = (seedB + 65) % 128;
        if ((seedB + 65) % 2 != 0) {
        }
    }

    @Override
    public String getListenerName() {
        seedB = (seedA + 125) % 128;
        if ((seedA + 125) % 2 == 0) {
        }
        // Same slice that addAdInfo stores under EVENT_KEY_INTEGRATION, so the listener name and
        // the tagged events agree.
        String returnName = decodeString(8, 0, '\u8948').intern();
        seedA = (seedB + 7) % 128;
        if ((seedB + 7) % 2 != 0) {
        }
        return returnName;
    }

    @Override
    public String getListenerVersion() {
        seedB = (seedA + 11) % 128;
        if ((seedA + 11) % 2 == 0) {
        }
        // Same slice that addAdInfo stores under EVENT_KEY_IV.
        String returnVersion = decodeString(5, 8, '\ubce3').intern();

        seedA = (seedB + 9) % 128;

        if ((seedB + 9) % 2 != 0) {
            int x = 44 / 0;
        }

        return returnVersion;
    }

    @Override
    public String getSdkVersion() {
        seedA = (seedB + 103) % 128;
        if ((seedB + 103) % 2 != 0) {
        }
        String sdkVersion;
        try {
            // Reads the first String-typed static field of AdSdkVersion; get(null) works only
            // because the field is static.
            sdkVersion = (String) IntegrationUtils.getFirstFieldOfType(AdSdkVersion.class, String.class).get(null);
        } catch (Throwable e) {
            try {
                // Falls back to the AdSdkVersion class in the older internal package, returning
                // its value directly; if both lookups fail, the result is null.
                return (String) IntegrationUtils.getFirstFieldOfType(com.facebook.ads.internal.AdSdkVersion.class,
                        String.class).get(null);
            } catch (Throwable e1) {
                return null;
            }
        }

        seedA = (seedB + 71) % 128;

        if ((seedB + 71) % 2 != 0) {
            int length = ((Object[]) null).length;
        }

        return sdkVersion;
    }

    @Override
    public String getMinAgentVersion() {
        seedA = (seedB + 107) % 128;
        String returnVersion;
        // Which of two five-character slices is returned depends on the parity of the shared seed
        // at call time.
        if ((seedB + 107) % 2 != 0) {
            returnVersion =  decodeString(5, 31, '\0').intern();
        }
        else {
            returnVersion = decodeString(5, 13, '\0').intern();
        }

        seedB = (seedA + 13) % 128;

        if ((seedA + 13) % 2 == 0) {
        } else {
        }
        return returnVersion;
    }

    @Override
    public String getMinSdkVersion() {
        seedB = (seedA + 33) % 128;
        if ((seedA + 33) % 2 == 0) {
        }
        String returnVersion = decodeString(6, 18, '\uc059').intern();

        seedA = (seedB + 49) % 128;
        
        if ((seedB + 49) % 2 != 0) {
        }
        return returnVersion;
    }

    @Override
    public String getMaxSdkVersion() {
        seedB = (seedA + 29) % 128;
        String returnVersion;
        // As in getMinAgentVersion, the parity of the seed picks one of two table slices, here of
        // different lengths.
        if ((seedA + 29) % 2 == 0) {
            returnVersion =  decodeString(36, 46, '\0').intern();
        }
        else {
            //noinspection RedundantStringOperation
            returnVersion =  (decodeString(6, 24, '\0').intern());
        }
        return returnVersion;
    }

    @SuppressWarnings("ConstantConditions")
    final JSONObject addAdInfo(JSONObject eventDict, Advertising.AdType adType, String adKey) {
        seedB = (seedA + 33) % 128;
        try {
            if ((seedA + 33) % 2 == 0) {
                //noinspection ResultOfMethodCallIgnored
                eventDict.put(decodeString(7, 111, '\u9301').intern(), adKey);
            } else {
                //noinspection ResultOfMethodCallIgnored
                eventDict.put(decodeString(11, 30, '\u9301').intern(), adKey);
            }
            Integer adTypeValue;
            // A null adType stores null, and org.json's put with a null value removes the key
            // instead of writing JSON null.
            if (adType != null) {
                adTypeValue = adType.getValue();
            } else {
                seedA = (seedB + 109) % 128;
                adTypeValue = null;
            }
            eventDict.put(LocalEventConsts.EVENT_KEY_AD_TYPE, adTypeValue);
            eventDict.put(LocalEventConsts.EVENT_KEY_INTEGRATION, decodeString(8, 0, '\u8948').intern());
            eventDict.put(LocalEventConsts.EVENT_KEY_IV, decodeString(5, 8, '\ubce3').intern());
            // Goes through getSdkVersion, so a missing SDK leaves the version key absent rather
            // than failing the whole tagging.
            eventDict.put(LocalEventConsts.EVENT_KEY_SIV, getSdkVersion());
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(25, 41, '\u063a').intern(), decodeString(27, 66, '\0').intern() + e.getLocalizedMessage());
        }

        seedB = (seedA + 97) % 128;
        if ((seedA + 97) % 2 == 0) {
            int length = ((Object[]) null).length;
        }


        return eventDict;
    }


    /**
     * True only for a non-empty URL that starts with one of the Facebook prefixes and is not an ad
     * click URL, so click links are kept out of plain link handling.
     */
    static boolean isFacebookLink(String url) {
        if (!TextUtils.isEmpty(url)) {
            seedB = (seedA + 1) % 128;
            boolean result;
            if ((seedA + 1) % 2 == 0) {
                result = url.startsWith(decodeString(97, 41, '\0').intern());
            } else {
                result = url.startsWith(decodeString(12, 93, '\0').intern());
            }
            if (result || url.startsWith(decodeString(16, 105, '\uba41').intern())) {
                if (!isAdClickUrl(url)) {
                    return true;
                }
            }
        }

        seedA = (seedB + 115) % 128;
        if ((seedB + 115) % 2 != 0) {
        }

        return false;
    }

    static boolean isAdClickUrl(String adClickUrl) {
        try {
            // The charset name comes from the table; if decoding throws, the raw URL is kept and
            // checked as is.
            String decodedUrl = URLDecoder.decode(adClickUrl, decodeString(5, 121, '\u1691').intern());
            adClickUrl = decodedUrl;

            seedB = (seedA + 77) % 128;
            if ((seedA + 77) % 2 == 0) {
            }
        } catch (Exception e) {}

        // A null input reaches this point: URLDecoder throws on null, the exception is ignored,
        // and isEmpty then returns false for the whole method.
        boolean empty = TextUtils.isEmpty(adClickUrl);
        if (empty) {
            return false;
        }

        // Only URLs beginning with one of the two click prefixes count as ad clicks.
        if (!adClickUrl.startsWith(decodeString(58, 126, '\0').intern())
                && !adClickUrl.startsWith(decodeString(59, 184, '\0').intern())) {
            return false;
        }

        seedA = (seedB + 5) % 128;

        if ((seedB + 5) % 2 != 0) {
            ((FacebookIntegration) null).hashCode();
        }

        return true;
    }

    /**
     * Searches adObject's fields for a value that yields a placement ID, then extracts it again
     * from the found value; returns null when no field qualifies.
     */
    final String findPlacementId(Object adObject) {
        IntegrationUtils.ObjectField field =
                        IntegrationUtils.getObjectField(adObject, new IntegrationUtils.ObjectFieldChecker() {
                                                        @Override
                                                        public boolean check(IntegrationUtils.ObjectField field) {
                                                            // A field qualifies only when its value is non-null
                                                            // and extractPlacementId returns a non-null ID for
                                                            // it.
                                                            return field.getValue() != null && extractPlacementId(field.getValue()) != null;
                                                        }
                                                    },
                                       new IntegrationUtils.FieldGetter() {
                                           @Override
                                           public Field[] get(Object object) {
                                               // Lists only fields declared on the object's own
                                               // runtime class, not inherited ones.
                                               return object.getClass().getDeclaredFields();
                                           }
                                       },
                                       Arrays.asList(decodeString(13, 243, '\0').intern()),
                                       4);
        String placementId;
        if (field == null) {
            seedA = (seedB + 15) % 128;
            if ((seedB + 15) % 2 != 0) {
                int x = 93 / 0;
            }
            placementId = null;

        } else {
            seedB = (seedA + 51) % 128;
            placementId = extractPlacementId(field.getValue());
            if ((seedA + 51) % 2 == 0) {
                int length = ((Object[]) null).length;
            }

        }

        return placementId;
    }

    /**
     * Returns a placement ID only from a DisplayAdController, or from a whole-string match when
     * the ad SDK classes cannot be loaded; every other input gives null.
     */
    private static String extractPlacementId(Object obj) {
        String pattern;
        seedA = (seedB + 109) % 128;

        if ((seedB + 109) % 2 == 0) {
            pattern = decodeString(12, 256, '\0').intern();
        } else {
            pattern = decodeString(112, 8725, '\0').intern();
        }
        try {
            if (!DisplayAdController.class.isInstance(obj)) {
                return null;
            }

            // Delegates the search to IntegrationUtils.getFirstString with the chosen pattern,
            // which decides what counts as a match inside the controller.
            String matched = IntegrationUtils.getFirstString(obj, pattern);

            seedB = (seedA + 21) % 128;

            if ((seedA + 21) % 2 == 0) {
                int length = ((Object[]) null).length;
            }

            return matched;

        } catch (NoClassDefFoundError e) {
            // The ad SDK classes are not available; match the value itself against the pattern
            if (String.class.isInstance(obj)) {
                String sObj = (String) obj;

                // Uses matches, so the entire string must fit the pattern; a string that only
                // contains a matching part is rejected.
                if (Pattern.compile(pattern).matcher(sObj).matches()) {
                    seedB = (seedA + 79) % 128;
                    if ((seedA + 79) % 2 == 0) {
                        int length = ((Object[]) null).length;
                    }
                    return sObj;
                }
            }
            return null;
        }
    }
}
