/*
 * Hooks Heyzap VAST ad screens so their displays and clicks are reported through the
 * AdEventTracker superclass. setupListeners registers interest in VASTActivity, and
 * onActivityShown then runs for each shown activity. It swaps the activity's player listener for a
 * wrapper that reports clicks, and reads the VASTModel from the launching intent. From that model
 * it fills the inherited adType, creativeType, clickUrl and extras fields, which must be set
 * before any display or click is reported. Display is reported either later from
 * StatusListener.onShow, when one can be attached to the mediation multiplexer for the ad unit, or
 * right away. Every method rewrites the two static counters, so all instances share them.
 */
package com.dralatec.traceback.integrations.heyzap;

import android.app.Activity;
import android.text.TextUtils;

import com.heyzap.common.vast.VASTInterstitial.VASTError;
import com.heyzap.common.vast.VASTInterstitial.VASTPlayerListener;
import com.heyzap.common.vast.model.VASTModel;
import com.heyzap.common.vast.model.VideoClicks;
import com.heyzap.internal.Constants.AdUnit;
import com.heyzap.mediation.MediationManager;
import com.heyzap.mediation.handler.StatusListenerMultiplexer;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.VASTActivity;
import com.dralatec.traceback.Advertising.AdType;
import com.dralatec.traceback.Advertising.AdvertiserIdType;
import com.dralatec.traceback.Advertising.CreativeType;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements event tracking for a Heyzap VAST ad.
 * Collects ads of the following formats:
 * INTERSTITIAL,
 * VIDEO,
 * REWARDED_VIDEO
 */

final class VastAdIntegration extends AdEventTracker {
// ------------------------------ FIELDS ------------------------------

    private static int flagCounter = 0;
    /**
     * Static counters that almost every method, including the nested classes, rewrites; each value
     * is taken modulo 128, so for non-negative inputs it stays within 0..127.
     */
    private static int flagIndex = 1;
    /**
     * Source table for decodeString5: each call reads sizeData entries starting at indexData, so
     * every index range passed in must fit inside this array.
     */
    private static char[] encodedChars2 = {};
    // Registered once with the mediation's status listeners, however often the ad activity is shown
    private final StatusListener statusListener = new StatusListener();

// --------------------------- CONSTRUCTORS ---------------------------

    VastAdIntegration(HeyzapListener heyzapListener) {
        // The same decoded string is passed to the superclass here and used again in
        // setupListeners, so the tracker name and the activity registration stay paired.
        super(heyzapListener, decodeString5('\uc688', 22, 0).intern());
    }

    @Override
    final void setupListeners() {
        flagCounter = (flagIndex + 65) % 128;
        if ((flagIndex + 65) % 2 != 0) {
        }
        // Registers by VASTActivity's class name rather than by instance, so the registration
        // covers every VASTActivity that is later shown, not one object.
        IntegrationUtils.setupActivityListener(buildBrowserParams(VASTActivity.class.getName(), decodeString5('\uc688', 22, 0).intern()));
        flagCounter = (flagIndex + 45) % 128;
        if ((flagIndex + 45) % 2 != 0) {
        }
    }

    @Override
    final void onActivityShown(Activity vastActivity) {
        Field vastPlayerListenerField;
        try {
            // The player listener field is located by its declared type, VASTPlayerListener,
            // rather than by a field name.
            vastPlayerListenerField = IntegrationUtils.getField(VASTActivity.class, IntegrationUtils.createFieldDefBuilder()
                    .setTypeToFind(VASTPlayerListener.class)
                    .build());
            if ((vastPlayerListenerField != null)) {
                flagIndex = (flagCounter + 113) % 128;
                VASTPlayerListener vastPlayerListener;
                if ((flagCounter + 113) % 2 == 0) {
                    // Both branches perform the same read, so the listener value does not depend
                    // on the counter parity.
                    vastPlayerListener = (VASTPlayerListener) vastPlayerListenerField.get(vastActivity);
                } else {
                    vastPlayerListener = (VASTPlayerListener) vastPlayerListenerField.get(vastActivity);
                }
                if ((vastPlayerListener != null)) {
                    flagIndex = (flagCounter + 51) % 128;
                    if ((flagCounter + 51) % 2 != 0) {
                    }
                    // wrap the player listener once so clicks get reported
                    if (!(vastPlayerListener instanceof VastPlayerListenerWrapper)) {
                        // The wrapper replaces the field on this activity instance only. The
                        // instanceof check keeps a second show of the same activity from wrapping
                        // a wrapper, which would report each click twice.
                        vastPlayerListenerField.set(vastActivity, new VastPlayerListenerWrapper(vastPlayerListener));
                    }
                }
            }
        } catch (Exception e) {
            // A reflection failure is reported and execution continues below, so the ad is still
            // typed and its display still reported even when clicks could not be hooked.
            IntegrationUtils.sendErrorForIntegration(decodeString5('\u41cc', 37, 47).intern(),
                    decodeString5('\0', 37, 210).intern(),
                    decodeString5('\0', 6, 105).intern(),
                    e);
        }

        //---------------------------------------------------------------

        final VASTModel vastModel = getVastModel(vastActivity);
        final AdUnit adUnit = getAdUnit(vastModel);
        // For example, AdUnit.VIDEO maps to VIDEO and INCENTIVIZED maps to REWARDED_VIDEO;
        // anything else, including UNKNOWN or a null unit, falls through to INTERSTITIAL.
        super.adType = adUnit == AdUnit.VIDEO ? AdType.VIDEO
                : adUnit == AdUnit.INCENTIVIZED ? AdType.REWARDED_VIDEO
                : AdType.INTERSTITIAL;
        super.creativeType = getCreativeType(vastActivity);

        //---------------------------------------------------------------
        String clickThrough = null;
        if (vastModel != null) {
            flagIndex = (flagCounter + 81) % 128;
            final VideoClicks videoClicks = vastModel.getVideoClicks();
            if ((flagCounter + 81) % 2 == 0) {
            }
            if (videoClicks != null) {
                clickThrough = videoClicks.getClickThrough();
                flagCounter = (flagIndex + 71) % 128;
                if ((flagIndex + 71) % 2 != 0) {
                }
            }
        }
        // Stays null when the model or its VideoClicks is missing; the click wrapper reads this
        // field at click time.
        super.clickUrl = clickThrough;
        // May be null, for instance when there is no model or when neither impressions nor the
        // click-through yield data.
        super.extras = getImpressionJson(vastModel);

        //---------------------------------------------------------------
        // without a mediation status listener the display is reported right away
        if ((registerStatusListener(adUnit))) {
        } else {
            super.reportDisplayed();
        }
        flagCounter = (flagIndex + 37) % 128;
        if ((flagIndex + 37) % 2 != 0) {
        }
    }

    /**
     * Reads the model from the intent extras under a decoded key. Any failure, such as a value
     * that is not a VASTModel, is reported and yields null, so every caller below has to accept a
     * null model.
     */
    private static VASTModel getVastModel(Activity vastActivity) {
        flagIndex = (flagCounter + 37) % 128;
        if ((flagCounter + 37) % 2 == 0) {
        }
        VASTModel vastModel = null;
        try {
            vastModel = (VASTModel) vastActivity.getIntent().
                    getSerializableExtra
                            (decodeString5('\ucf37', 25, 22).intern());
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(
                    decodeString5('\u41cc', 37, 47).intern(),
                    decodeString5('\0', 21, 84).intern(),
                    decodeString5('\0', 6, 105).intern(),
                    e
            );
            return null;
        }
        flagIndex = (flagCounter + 113) % 128;
        if ((flagCounter + 113) % 2 == 0) {
        }
        return vastModel;
    }

    /**
     * Reads the first AdUnit-typed field of the model by reflection. UNKNOWN is returned when the
     * model is null, when no such field exists, or on an exception; a field that holds null is
     * returned as null.
     */
    private static AdUnit getAdUnit(final VASTModel vastModel) {
        flagCounter = (flagIndex + 79) % 128;
        if ((flagIndex + 79) % 2 != 0) {
        }
        if ((vastModel != null)) {
            try {
                flagCounter = (flagIndex + 43) % 128;
                boolean c = (flagIndex + 43) % 2 != 0;
                // The local c is computed but not read afterward.
                Field adUnitField = IntegrationUtils.getField(VASTModel.class, IntegrationUtils.createFieldDefBuilder().
                        setTypeToFind(AdUnit.class).
                        build());
                if ((adUnitField != null)) {
                    flagCounter = (flagIndex + 89) % 128;
                    if ((flagIndex + 89) % 2 != 0) {
                    }
                    return (AdUnit) adUnitField.get(vastModel);
                }
            } catch (Exception e) {
                IntegrationUtils.sendErrorForIntegration(
                        decodeString5('\u41cc', 37, 47).intern(),
                        decodeString5('\0', 21, 84).intern(),
                        decodeString5('\0', 6, 105).intern(),
                        e);
                return AdUnit.UNKNOWN;
            }
        }
        flagCounter = (flagIndex + 3) % 128;
        if ((flagIndex + 3) % 2 != 0) {
        }
        return AdUnit.UNKNOWN;
    }

    /**
     * Finds an Enum-valued field on the activity; searchForExactType(false) lets a concrete enum
     * type match the Enum search. Its toString is compared with two decoded names, mapping to HTML
     * or VIDEO; a null value, a missing field, an unmatched name or an exception all give UNKNOWN.
     */
    private static CreativeType getCreativeType(final Activity vastActivity) {
        try {
            final Field creativeTypeField =
                    IntegrationUtils.getField(VASTActivity.class, IntegrationUtils.createFieldDefBuilder().
                            setTypeToFind(Enum.class).
                            searchForExactType(false).
                            build());
            if ((creativeTypeField != null)) {
                final Object creativeType = creativeTypeField.get(vastActivity);
                if (creativeType != null) {
                    if (decodeString5('\u12ba', 5, 111).intern().equals(creativeType.toString())) {
                        flagCounter = (flagIndex + 83) % 128;
                        if ((flagIndex + 83) % 2 != 0) {
                        }
                        return CreativeType.HTML;
                    }
                    if (decodeString5('\0', 7, 116).intern().equals(creativeType.toString())) {
                        flagCounter = (flagIndex + 39) % 128;
                        if ((flagIndex + 39) % 2 != 0) {
                        }
                        return CreativeType.VIDEO;
                    }
                }
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(
                    decodeString5('\u41cc', 37, 47).intern(),
                    decodeString5('\uba3c', 26, 123).intern(),
                    decodeString5('\0', 6, 105).intern(),
                    e);
        }
        return CreativeType.UNKNOWN;
    }

    /**
     * Prefers advertiser data from impression URLs and falls back to the click-through URL. An
     * advertiser object that is null or empty triggers the fallback; any exception is reported and
     * null is returned.
     */
    private static JSONObject getImpressionJson(VASTModel vastModel) {
        flagCounter = (flagIndex + 93) % 128;
        if ((flagIndex + 93) % 2 != 0) {
        }
        if (vastModel != null) {
            flagIndex = (flagCounter + 107) % 128;
            if ((flagCounter + 107) % 2 == 0) {
            }
            try {
                // The impressions list may be null; buildAdvertiserJson returns null in that case
                // rather than throwing.
                final JSONObject jsonObject = buildAdvertiserJson(vastModel.getImpressions());
                if ((jsonObject != null)) {
                    flagIndex = (flagCounter + 91) % 128;
                    if ((flagCounter + 91) % 2 == 0) {
                    }
                    if (jsonObject.length() != 0) {
                        return jsonObject;
                    }
                }
                // no advertiser found in the impressions, fall back to the click-through url
                return buildClickJson(vastModel.getVideoClicks());
            } catch (Exception e) {
                IntegrationUtils.sendErrorForIntegration(
                        decodeString5('\u41cc', 37, 47).intern(),
                        decodeString5('\0', 27, 149).intern(),
                        decodeString5('\0', 6, 105).intern(),
                        e);
            }
        }
        return null;
    }

    /**
     * Scans impression URLs in order and stops at the first one whose decoded query parameter is
     * non-empty. For example, with impressions [a, b], where a lacks the parameter and b carries
     * it, b's value is returned tagged as a DOMAIN advertiser id. A null list or no match returns
     * null.
     */
    private static JSONObject buildAdvertiserJson(List<String> vastModelImpressions) {
        flagCounter = (flagIndex + 83) % 128;
        if ((flagIndex + 83) % 2 != 0) {
        }
        if ((vastModelImpressions != null)) {
            Iterator<String> iterator = vastModelImpressions.iterator();
            while (iterator.hasNext()) {
                flagCounter = (flagIndex + 17) % 128;
                if ((flagIndex + 17) % 2 != 0) {
                }
                final String impression = iterator.next();
                final String domain = IntegrationUtils.getQueryParameter(impression, decodeString5('\0', 7, 176).intern());
                if (!TextUtils.isEmpty(domain)) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, domain);
                        json.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, AdvertiserIdType.DOMAIN.getValue());
                        return json;
                    } catch (JSONException e) {
                        // On a JSON error, the partly filled object is returned instead of null,
                        // so the caller may receive an object holding only some keys.
                        return json;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null when there is no VideoClicks or the click-through is null or empty; otherwise
     * returns an object holding just the destination URL.
     */
    private static JSONObject buildClickJson(VideoClicks videoClicks) {
        flagIndex = (flagCounter + 101) % 128;
        if ((flagCounter + 101) % 2 == 0) {
        }
        if (videoClicks == null) {
            return null;
        }
        final String url = videoClicks.getClickThrough();
        if (!TextUtils.isEmpty(url)) {
            JSONObject json = new JSONObject();
            try {
                json.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, url);
            } catch (JSONException e) {
                // Returns the object whether or not the put succeeded, so the fallback can yield
                // an empty object.
                return json;
            }
            flagIndex = (flagCounter + 95) % 128;
            if ((flagCounter + 95) % 2 == 0) {
            }
            return json;
        }
        return null;
    }

// -------------------------- OTHER METHODS --------------------------

    private boolean registerStatusListener(AdUnit adUnit) {
        // Returning true defers the display report to StatusListener.onShow, and false makes
        // onActivityShown report it at once. The mediation manager's HashMap field maps ad units
        // to multiplexers. If the unit has no multiplexer, the reflective get below is called on
        // null and throws, which is reported here and ends in false.
        try {
            final MediationManager mediationManager = MediationManager.getInstance();
            final Field statusListenersField = IntegrationUtils.getField(MediationManager.class, IntegrationUtils.createFieldDefBuilder().
                    setTypeToFind(HashMap.class).
                    build());
            // This cast is unchecked; the map's key and value types are assumed from the field
            // being the manager's HashMap.
            final Map<AdUnit, StatusListenerMultiplexer> statusListeners = (Map<AdUnit, StatusListenerMultiplexer>) statusListenersField.get(mediationManager);
            if (statusListeners == null) {
                return false;
            }

            flagIndex = (flagCounter + 31) % 128;
            if ((flagCounter + 31) % 2 != 0) {
            }
            // May be null, for example for UNKNOWN or a null unit.
            StatusListenerMultiplexer statusListenerMultiplexer = statusListeners.get(adUnit);
            final Iterator<Field> fields =
                    IntegrationUtils.getFields(StatusListenerMultiplexer.class,
                            IntegrationUtils.createFieldDefBuilder().
                                    setTypeToFind(List.class).
                                    build()).
                            iterator();
            // look for the multiplexer's list that holds OnStatusListener instances
            while (fields.hasNext()) {
                flagCounter = (flagIndex + 27) % 128;
                if ((flagIndex + 27) % 2 != 0) {
                }
                final Field statusListField = fields.next();
                final List statusList = (List) statusListField.get(statusListenerMultiplexer);
                // Only fields with a declared generic type can be matched; a raw List field gives
                // no type argument to inspect.
                if (statusList != null && statusListField.getGenericType() instanceof ParameterizedType) {
                    final Type[] types =
                            ((ParameterizedType) statusListField.getGenericType()).
                                    getActualTypeArguments();
                    if (types.length > 0) {
                        flagIndex = (flagCounter + 29) % 128;
                        if ((flagCounter + 29) % 2 != 0) {
                        }
                        // The first List field typed as a list of OnStatusListener is chosen, and
                        // no further fields are checked once it is found.
                        if (types[0].equals(HeyzapAds.OnStatusListener.class)) {
                            // statusListener is one object per integration, so repeated shows of
                            // the ad never add it twice and onShow fires once per show event.
                            if (!statusList.contains(statusListener)) {
                                statusList.add(statusListener);
                            }
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(
                    decodeString5('\u41cc', 37, 47).intern(),
                    decodeString5('\0', 27, 183).intern(),
                    decodeString5('\0', 6, 105).intern(),
                    e);
        }
        return false;
    }

    /**
     * Builds each character by XORing the table entry at indexData + n with n times DECODE_KEY_1
     * and with keyC. Only the low 16 bits survive the char cast. For n = 0 the product is 0, so
     * with keyC '\0' the first character equals the stored entry.
     */
    private static String decodeString5(char keyC, int sizeData, int indexData) {
        char[] chars;
        flagCounter = (flagIndex + 107) % 128;
        if ((flagIndex + 107) % 2 == 0 ? false : true) {
            chars = new char[sizeData];
        } else {
            chars = new char[sizeData];
        }
        for (int n = 0; n < sizeData; n++) {
            flagIndex = (flagCounter + 95) % 128;
            if ((flagCounter + 95) % 2 == 0) {
            }
            // n is widened to long before multiplying; overflow just wraps and does not affect the
            // low 16 bits that survive the char cast.
            long characterIndex = n * DECODE_KEY_1;
            long characterEncode = encodedChars2[indexData + n];
            chars[n] = (char) (characterEncode ^ characterIndex
                    ^ keyC);
        }
        String decoded = new String(chars);
        flagIndex = (flagCounter + 113) % 128;
        if ((flagCounter + 113) % 2 == 0) {
        }
        return decoded;
    }

    /**
     * Multiplier that spreads a per-position value into each decoded character.
     */
    private final static long DECODE_KEY_1 = 2452611740809740283L;

// -------------------------- INNER CLASSES --------------------------

    final class StatusListener implements HeyzapAds.OnStatusListener {
        /**
         * Stores the mediation tag on the outer tracker before reporting the display, so the
         * report is made after the tag is set. This is the only callback here that does anything.
         */
        @Override
        public final void onShow(String tag) {
            flagIndex = (flagCounter + 73) % 128;
            final boolean divide = (flagCounter + 73) % 2 == 0;
            VastAdIntegration.this.tag = tag;
            VastAdIntegration.this.reportDisplayed();
            if (divide) {
            }
            flagCounter = (flagIndex + 53) % 128;
            if ((flagIndex + 53) % 2 != 0) {
            }
        }

        /**
         * The remaining callbacks are empty; only show events are reported through this listener.
         */
        @Override
        public final void onClick(String s) {

        }

        @Override
        public final void onHide(String s) {

        }

        @Override
        public final void onFailedToShow(String s) {

        }

        @Override
        public final void onAvailable(String s) {

        }

        @Override
        public final void onFailedToFetch(String s) {

        }

        @Override
        public final void onAudioStarted() {

        }

        @Override
        public final void onAudioFinished() {

        }
    }

    /**
     * Forwards each player callback to the original listener when it is non-null; only vastClick
     * adds behavior, reporting the click before delegating.
     */
    final class VastPlayerListenerWrapper implements VASTPlayerListener {
        private VASTPlayerListener delegate;

        VastPlayerListenerWrapper(final VASTPlayerListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public final void vastReady() {
            if ((delegate != null)) {
                flagCounter = (flagIndex + 125) % 128;
                final boolean odd = (flagIndex + 125) % 2 != 0;
                delegate.vastReady();
                if (odd) {
                }
            }
            flagCounter = (flagIndex + 121) % 128;
            if ((flagIndex + 121) % 2 != 0) {
            }
        }

        @Override
        public final void vastError(VASTError vastError) {
            // True exactly when delegate is non-null, the same test the other callbacks write
            // directly.
            if ((delegate != null ? 45 : 72) != 72) {
                flagIndex = (flagCounter + 45) % 128;
                final boolean even = (flagCounter + 45) % 2 == 0;
                delegate.vastError(vastError);
                if (even) {
                }
            }
            flagCounter = (flagIndex + 57) % 128;
            if ((flagIndex + 57) % 2 != 0) {
            }
        }

        @Override
        public final void vastClick() {
            // clickUrl is read from the outer tracker at click time, so it reflects the most
            // recent onActivityShown. The click is reported before the original listener runs.
            handleClick(clickUrl, decodeString("").intern());
            if (delegate != null) {
                flagCounter = (flagIndex + 13) % 128;
                final boolean odd = (flagIndex + 13) % 2 != 0;
                delegate.vastClick();
                if (odd) {
                }
            }
            flagCounter = (flagIndex + 75) % 128;
            if ((flagIndex + 75) % 2 != 0) {
            }
        }

        @Override
        public final void vastComplete() {
            flagIndex = (flagCounter + 41) % 128;
            if ((flagCounter + 41) % 2 == 0) {
            }
            if (delegate == null) {
                return;
            }
            flagIndex = (flagCounter + 83) % 128;
            if ((flagCounter + 83) % 2 == 0) {
            }
            delegate.vastComplete();
        }

        @Override
        public final void vastIncomplete() {
            flagCounter = (flagIndex + 23) % 128;
            if ((flagIndex + 23) % 2 != 0) {
            }
            if (delegate != null) {
                delegate.vastIncomplete();
                flagIndex = (flagCounter + 55) % 128;
                if ((flagCounter + 55) % 2 == 0) {
                }
            }
        }

        @Override
        public final void vastDismiss() {
            flagIndex = (flagCounter + 97) % 128;
            if ((flagCounter + 97) % 2 == 0) {
            }
            if (delegate != null) {
                delegate.vastDismiss();
            }
            flagCounter = (flagIndex + 21) % 128;
            if ((flagIndex + 21) % 2 != 0) {
            }
        }

        @Override
        public final void vastStart() {
            flagCounter = (flagIndex + 15) % 128;
            if ((flagIndex + 15) % 2 != 0) {
            }
            // Equal to 62 only when delegate is non-null, so vastStart is forwarded only then.
            if ((delegate != null ? 62 : 14) != 62) {
            } else {
                flagIndex = (flagCounter + 113) % 128;
                if ((flagCounter + 113) % 2 == 0) {
                }
                delegate.vastStart();
            }
        }

        /**
         * Keys for BlockDecoder; note that they are passed in the order A, C, B, D.
         */
        private int keyA = 24612;
        private int keyB = 59950;
        private int keyC = 40855;
        private int keyD = 33649;

        /**
         * Decodes the whole input two characters at a time with BlockDecoder. The first decoded
         * character then gives the length of the result, which is taken from the characters after
         * it. For example, if decoded[0] is 3, the result is decoded[1..3].
         */
        private String decodeString(String s)
        {
            flagCounter = (flagIndex + 85) % 128;
            if ((flagIndex + 85) % 2 != 0) {
            }
            Object value = s;
            if (s != null) {
                flagIndex = (flagCounter + 115) % 128;
                if ((flagCounter + 115) % 2 == 0) {
                }
                value = s.toCharArray();
            }
            char[] chars = (char[]) value;
            char[] decoded = new char[chars.length];
            char[] pair = new char[2];
            // characters are decoded two at a time
            for (int i = 0; i < chars.length; i += 2) {
                flagCounter = (flagIndex + 107) % 128;
                if ((flagIndex + 107) % 2 != 0) {
                }
                pair[0] = chars[i];
                // Reads the partner character, so the input length must be even; an odd length
                // indexes past the end.
                pair[1] = chars[i + 1];
                BlockDecoder.decodeBlock(pair, (char)keyA, (char)keyC, (char)keyB, (char)keyD);
                decoded[i] = pair[0];
                decoded[i + 1] = pair[1];
                flagIndex = (flagCounter + 23) % 128;
                if ((flagCounter + 23) % 2 == 0) {
                }
            }
            // the first decoded character holds the length of the text
            int length = decoded[0];
            // The decoded length must be at most the array length minus one, or this constructor
            // throws.
            String result = new String(decoded, 1, length);
            return result;
        }
    }
}
