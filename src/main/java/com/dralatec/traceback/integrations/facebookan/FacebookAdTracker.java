package com.dralatec.traceback.integrations.facebookan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkActivity;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class FacebookAdTracker extends FacebookIntegration {

    private static char[] encryptedChars;
    private static long charKey;

    static {
        char[] chars = new char[1333];
        ByteBuffer.wrap(""
                .getBytes(Charset.forName("ISO-8859-1"))).asCharBuffer().get(chars, 0, 1333);
        encryptedChars = chars;
        charKey = 4285129245805109901L;
    }

    private JSONObject impressionExtras;
    private JSONObject adData;
    private String placementId;
    private boolean clicked;
    private String clickUrl;
    private Advertising.AdType adType;

    private AdCloseReceiver closeReceiver;

    FacebookAdTracker() {
        IntegrationUtils.setupActivityListener(buildDisplayData(AudienceNetworkActivity.class.getName()));

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + decodeString3(1, 0, '\0').intern()
                + decodeString3(18, 1, '\0').intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... args) {
                handleAdDisplayed(FacebookAdTracker.this, eventData, (Activity) getParam(1, args));
            }
        });

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED_EXTRA + decodeString3(1, 0, '\0').intern()
                + decodeString3(18, 1, '\0').intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... args) {
                storeAdDataOnce(eventData);
            }
        });

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED + decodeString3(1, 0, '\0').intern()
                + decodeString3(18, 1, '\0').intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... args) {
                handleAdClicked(FacebookAdTracker.this, eventData);
            }
        });

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLOSED + decodeString3(1, 0, '\0').intern()
                + decodeString3(18, 1, '\0').intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... args) {
                handleAdClosed(FacebookAdTracker.this, eventData, (Activity) getParam(1, args));
            }
        });
    }

    private static JSONObject buildDisplayData(final String className) {
        JSONObject displayData = new JSONObject();
        try {
            displayData.put(decodeString3(14, 19, '\ua899').intern(), className);
            displayData.put(decodeString3(14, 33, '\ufd08').intern(), decodeString3(18, 1, '\0').intern());
            displayData.put(decodeString3(10, 47, '\u7bd7').intern(), eventKeys);
            displayData.put(decodeString3(16, 57, '\0').intern(), true);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString3(35, 73, '\u0f52').intern(),
                    decodeString3(29, 108, '\uc855').intern() + e + decodeString3(3, 137, '\0').intern()
                            + e.getLocalizedMessage());
        }
        return displayData;
    }

    static final class InterstitialListenerWrapper implements InterstitialAdListener {
        private static char[] charTable = {'0', 'f'};
        private InterstitialAdListener wrappedListener;
        private FacebookAdTracker owner;

        InterstitialListenerWrapper(FacebookAdTracker owner, InterstitialAdListener wrappedListener) {
            this.owner = owner;
            this.wrappedListener = wrappedListener;
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            if (wrappedListener != null) {
                wrappedListener.onInterstitialDisplayed(ad);
            }
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            if (ad instanceof InterstitialAd) {
                ((InterstitialAd) ad).setAdListener(wrappedListener);
            }

            if (wrappedListener != null) {
                wrappedListener.onInterstitialDismissed(ad);
            }
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            if (wrappedListener != null) {
                wrappedListener.onError(ad, adError);
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            if (wrappedListener != null) {
                wrappedListener.onAdLoaded(ad);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            String clickedUrl = null;
            if (owner.impressionExtras != null) {
                clickedUrl = owner.impressionExtras.optString(LocalEventConsts.EVENT_KEY_DESTINATION_URL, null);
            }
            recordClick(owner, owner.adData, owner.adType, owner.placementId, clickedUrl,
                    unscramble("\u0001\u0001", new int[]{}, false).intern());

            if (wrappedListener != null) {
                wrappedListener.onAdClicked(ad);
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            if (wrappedListener != null) {
                wrappedListener.onLoggingImpression(ad);
            }
        }

        // Rebuilds a string from the character table using the bit flags, rotation, reversal and offset given.
        private static String unscramble(String encoded, int[] key, boolean reverse) {
            byte[] bits = encoded != null ? encoded.getBytes(Charset.forName("ISO-8859-1")) : null;
            int start = key[0];
            int length = key[1];
            int subtract = key[2];
            int rotate = key[3];
            char[] chars = new char[length];
            System.arraycopy(charTable, start, chars, 0, length);
            if (bits != null) {
                char[] decoded = new char[length];
                char previous = '\0';
                for (int i = 0; i < length; i++) {
                    if (bits[i] == 1) {
                        decoded[i] = (char) ((chars[i] << 1) + 1 - previous);
                    } else {
                        decoded[i] = (char) ((chars[i] << 1) - previous);
                    }
                    previous = decoded[i];
                }
                chars = decoded;
            }
            if (rotate > 0) {
                char[] copy = new char[length];
                System.arraycopy(chars, 0, copy, 0, length);
                System.arraycopy(copy, 0, chars, length - rotate, rotate);
                System.arraycopy(copy, rotate, chars, 0, length - rotate);
            }
            if (reverse) {
                char[] reversed = new char[length];
                for (int i = 0; i < length; i++) {
                    reversed[i] = chars[length - i - 1];
                }
                chars = reversed;
            }
            if (subtract > 0) {
                for (int i = 0; i < length; i++) {
                    chars[i] -= key[2];
                }
            }
            return new String(chars);
        }
    }

    static final class AdCloseReceiver extends BroadcastReceiver {
        private static byte[] encodedBytes = {};
        private static int lengthOffset = 61;
        private static int charBase = -1436904355;
        private static int indexBase = 2025468619;

        private String actionSuffix;
        private FacebookAdTracker owner;

        public AdCloseReceiver(FacebookAdTracker owner, String actionSuffix) {
            this.owner = owner;
            this.actionSuffix = actionSuffix;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String[] actionParts = intent.getAction().split(decode(1436904413, -60, (byte) 0, (short) 83, -2025468619).intern());
            String intentActionName = actionParts[0];
            String adActionName = actionParts[1];

            if (adActionName.equals(actionSuffix) && intentActionName != null) {
                if (decode(1436904454, -24, (byte) 0, (short) 102, -2025468619).intern().equals(intentActionName)) {
                    if (!owner.clicked) {
                        if (isAdClickUrl(owner.clickUrl)) {
                            owner.clickUrl = null;
                        } else {
                            recordClick(owner, owner.adData, owner.adType, owner.placementId, owner.clickUrl,
                                    decode(1436904453, -59, (byte) 0, (short) 69, -2025468583).intern());
                        }
                    }
                } else if (decode(1436904454, -22, (byte) 0, (short) -96, -2025468582).intern().equals(intentActionName)
                        || decode(1436904454, -23, (byte) 0, (short) -127, -2025468544).intern().equals(intentActionName)) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                } else if (decode(1436904454, -16, (byte) 0, (short) -17, -2025468507).intern().equals(intentActionName)) {
                    handleVideoStarted(owner);
                } else if (decode(1436904454, -20, (byte) 0, (short) 32, -2025468463).intern().equals(intentActionName)) {
                    handleVideoCompleted(owner);
                } else if (decode(1436904454, -5, (byte) 0, (short) 108, -2025468423).intern().equals(intentActionName)) {
                    handleVideoSkipped(owner);
                }
            }
        }

        // Builds a string from a start character and the byte deltas stored backwards in the table.
        private static String decode(int firstChar, int lengthCode, byte mask, short shift, int index) {
            StringBuilder builder = new StringBuilder();
            int length = lengthCode + lengthOffset;
            boolean lengthFromTable = length == -1;
            if (lengthFromTable) {
                length = (byte) (encodedBytes[indexBase + index] + lengthOffset);
            }
            if (length > 0) {
                int position = indexBase + (index + length - 2) + (lengthFromTable ? 1 : 0);
                char c = (char) (charBase + firstChar);
                builder.append(c);
                for (int i = 1; i < length; i++) {
                    c = (char) (((byte) (encodedBytes[position] + shift) ^ mask) + c);
                    position--;
                    builder.append(c);
                }
            }
            return builder.toString();
        }
    }

    private static boolean isInterstitialActivity(Activity activity) {
        String intentSource = getIntentSource(activity);
        return intentSource != null
                && (intentSource.equals(decodeString3(5, 140, '\u2d01').intern())
                || intentSource.equals(decodeString3(17, 145, '\0').intern()));
    }

    private static boolean isBrowserActivity(Activity activity) {
        String intentSource = getIntentSource(activity);
        return intentSource != null
                && (intentSource.equals(decodeString3(7, 162, '\0').intern())
                || intentSource.equals(decodeString3(21, 169, '\0').intern()));
    }

    private static boolean isVideoActivity(Activity activity) {
        String intentSource = getIntentSource(activity);
        return intentSource != null
                && (intentSource.equals(decodeString3(6, 190, '\ueabf').intern())
                || intentSource.equals(decodeString3(25, 196, '\0').intern())
                || intentSource.equals(decodeString3(25, 221, '\u3131').intern())
                || intentSource.equals(decodeString3(28, 246, '\u90e0').intern()));
    }

    private static String getIntentSource(Activity activity) {
        String intentSource;
        try {
            intentSource = activity.getIntent().getExtras().get(decodeString3(8, 274, '\0').intern()).toString();
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString3(35, 73, '\u0f52').intern(),
                    decodeString3(27, 282, '\u875f').intern(), decodeString3(8, 309, '\ub8dc').intern(), e);
            return null;
        }

        return intentSource;
    }

    private JSONObject parseAdFromIntent(Activity activity) {
        JSONObject eventData = null;
        if (!isVideoActivity(activity)) {
            String adJSON = null;
            Bundle extras = activity.getIntent().getExtras();
            if (extras != null) {
                Object content = extras.get(decodeString3(34, 317, '\0').intern());
                if (content == null) {
                    content = extras.get(decodeString3(6, 351, '\udab8').intern());
                }

                if (content instanceof String) {
                    adJSON = (String) content;
                } else if (content instanceof byte[]) {
                    adJSON = gunzipToString((byte[]) content);
                }
            }

            if (adJSON == null) {
                IntegrationUtils.ObjectField adRespObj = IntegrationUtils.getObjectField(activity,
                        new IntegrationUtils.ObjectFieldChecker() {
                            @Override
                            public boolean check(IntegrationUtils.ObjectField objectField) {
                                return objectField.getField().getType().equals(String.class);
                            }
                        },
                        new IntegrationUtils.FieldGetter() {
                            @Override
                            public Field[] get(Object obj) {
                                return IntegrationUtils.getFields(obj, true);
                            }
                        },
                        Arrays.asList(decodeString3(13, 1249, '\u47c6').intern()),
                        4
                );

                if (adRespObj != null) {
                    adJSON = (String) adRespObj.getValue();
                }
            }

            if (adJSON != null) {
                String destUrl = null, finalUrl = null;

                String[] splits = adJSON.split(decodeString3(7, 357, '\u487c').intern());
                for (String split : splits) {
                    String value = split.split(decodeString3(4, 364, '\0').intern())[0];
                    Matcher m = Pattern.compile(decodeString3(19, 368, '\udb80').intern()).matcher(value);
                    if (m.matches()) {
                        finalUrl = decodeString3(7, 357, '\u487c').intern() + m.group(1);
                        destUrl = null;
                        break;
                    }
                    m = Pattern.compile(decodeString3(23, 387, '\ufde7').intern()).matcher(value);
                    if (m.matches()) {
                        finalUrl = decodeString3(7, 357, '\u487c').intern() + m.group(1);
                        destUrl = extractParameter(finalUrl);
                        break;
                    }
                }

                if (finalUrl != null) {
                    eventData = buildEventData(finalUrl, destUrl, decodeString3(4, 410, '\0').intern());
                }
            }
        }
        else {
            String intentSource = getIntentSource(activity);
            if (intentSource != null && (intentSource.equals(decodeString3(6, 190, '\ueabf').intern())
                    || intentSource.equals(decodeString3(25, 196, '\0').intern()))) {
                IntegrationUtils.ObjectField adRespObj = IntegrationUtils.getObjectField(activity,
                        new IntegrationUtils.ObjectFieldChecker() {
                            @Override
                            public boolean check(IntegrationUtils.ObjectField objectField) {
                                return objectField.getField().getType().equals(String.class);
                            }
                        },
                        new IntegrationUtils.FieldGetter() {
                            @Override
                            public Field[] get(Object obj) {
                                return IntegrationUtils.getFields(obj, true);
                            }
                        },
                        Arrays.asList(decodeString3(13, 1249, '\u47c6').intern()),
                        4
                );

                if (adRespObj != null) {
                    String adUrlString = (String) adRespObj.getValue();
                    String destUrl = extractParameter(adUrlString);
                    eventData = buildEventData(adUrlString, destUrl, decodeString3(6, 458, '\uf708').intern());
                }
            }
            else {
                eventData = parseFirstUrlExtra(activity);
            }
        }

        return eventData;
    }

    private static JSONObject buildEventData(String destUrl, String finalUrl, String extraSource) {
        JSONObject eventData = new JSONObject();
        try {
            eventData.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, destUrl);
            eventData.put(LocalEventConsts.EVENT_KEY_FINAL_URL, finalUrl);
            eventData.put(LocalEventConsts.EVENT_KEY_IMP_EXTRA_SOURCE, extraSource);
        } catch (JSONException ignored) { }
        return eventData;
    }

    private static String extractParameter(String adUrlString) {
        String finalUrl = null;
        try {
            if (adUrlString.startsWith(decodeString3(12, 414, '\0').intern())) {
                return null;
            }
            finalUrl = adUrlString.substring(adUrlString.indexOf(decodeString3(5, 426, '\0').intern())
                    + decodeString3(5, 426, '\0').intern().length());
            finalUrl = URLDecoder.decode(finalUrl, decodeString3(5, 431, '\u8587').intern());
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString3(35, 73, '\u0f52').intern(),
                    decodeString3(22, 436, '\0').intern(), decodeString3(8, 309, '\ub8dc').intern(), e);
        }
        return finalUrl;
    }

    private static JSONObject parseFirstUrlExtra(Activity activity) {
        Object urls = activity.getIntent().getExtras().get(decodeString3(14, 464, '\u1e1d').intern());
        try {
            if (urls != null) {
                List urlsList = (List) IntegrationUtils.getFirstFieldOfType(urls.getClass(), List.class)
                        .get(urls);
                if (urlsList != null) {
                    for (Object url : urlsList) {
                        String destUrl = IntegrationUtils.getFirstString(url, decodeString3(9, 478, '\0').intern());
                        String finalUrl = IntegrationUtils.getQueryParameter(destUrl, decodeString3(4, 487, '\0').intern());
                        return buildEventData(destUrl, finalUrl, decodeString3(6, 491, '\ueae8').intern());
                    }
                }
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString3(35, 73, '\u0f52').intern(),
                    decodeString3(49, 497, '\u0a76').intern() + e.getLocalizedMessage(),
                    decodeString3(8, 309, '\ub8dc').intern(), e);
        }

        return null;
    }

    private static String gunzipToString(byte[] bytes) {
        try {
            InputStream bais = new ByteArrayInputStream(bytes);
            GZIPInputStream gis = new GZIPInputStream(bais);
            String string = readStream(gis);
            gis.close();
            bais.close();
            return string;
        }
        catch (Exception ignored) { }
        return null;
    }

    private static String readStream(InputStream is) throws IOException {
        Writer writer = new StringWriter();

        Reader reader = new InputStreamReader(is);

        char[] buffer = new char[4096];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, n);
        }

        String str = writer.toString();

        writer.close();
        reader.close();

        return str;
    }

    private void storeAdDataOnce(JSONObject adEvtExt) {
        if (impressionExtras == null &&
                (adEvtExt.has(LocalEventConsts.EVENT_KEY_FINAL_URL)
                        || adEvtExt.has(LocalEventConsts.EVENT_KEY_DESTINATION_URL)
                        || adEvtExt.has(LocalEventConsts.EVENT_KEY_ADVERTISER_ID))) {
            impressionExtras = IntegrationUtils.copyJSONObject(adEvtExt);
            impressionExtras.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);

            LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA, addAdInfo(adEvtExt, adType, placementId));
        }
    }

    private static String getAdIdFromIntent(Activity activity) {
        String adId = null;
        try {
            String[] adIdKeys = new String[] {
                    decodeString3(8, 546, '\ufe40').intern(),
                    decodeString3(22, 554, '\u3ce9').intern(),
                    decodeString3(30, 576, '\u90ae').intern()
            };

            for (String key : adIdKeys) {
                if (activity.getIntent().getExtras().containsKey(key)) {
                    adId = activity.getIntent().getExtras().getString(key);
                    break;
                }
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString3(35, 73, '\u0f52').intern(),
                    decodeString3(44, 606, '\u6e55').intern() + e.getLocalizedMessage(),
                    decodeString3(8, 309, '\ub8dc').intern(), e);
        }

        return adId;
    }

    private boolean wrapInterstitialListener(Activity activity) {
        try {
            IntegrationUtils.ObjectField objectField = IntegrationUtils.getObjectField(activity,
                    new IntegrationUtils.ObjectFieldChecker() {
                        @Override
                        public boolean check(IntegrationUtils.ObjectField objectField) {
                            return objectField.getField().getType().equals(InterstitialAd.class)
                                    && objectField.getValue() != null;
                        }
                    },
                    new IntegrationUtils.FieldGetter() {
                        @Override
                        public Field[] get(Object obj) {
                            return IntegrationUtils.getFields(obj, true);
                        }
                    },
                    Arrays.asList(decodeString3(13, 1249, '\u47c6').intern()),
                    9
            );

            if (objectField != null) {
                InterstitialAd interstitialAd = (InterstitialAd) objectField.getValue();

                Object fieldValue = (InterstitialAdListener) IntegrationUtils.getFirstFieldOfType(objectField.getValue(),
                        InterstitialAdListener.class).get(interstitialAd);

                if (!(fieldValue instanceof InterstitialListenerWrapper)) {
                    interstitialAd.setAdListener(new InterstitialListenerWrapper(this, (InterstitialAdListener) fieldValue));
                }

                return true;
            }
        }
        catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString3(35, 73, '\u0f52').intern(),
                    decodeString3(27, 1222, '\u1ab2').intern(),
                    decodeString3(8, 309, '\ub8dc').intern(), e);
        }

        return false;
    }

    private String findReceiverPlacementId(Activity activity, String placementId) {
        try {
            LocalBroadcastManager instance = LocalBroadcastManager.getInstance(activity);

            List<Object> receiversList = new ArrayList<>();
            for (Field field : getBroadcastMapFields()) {
                field.setAccessible(true);
                HashMap map = (HashMap) field.get(instance);
                receiversList.addAll(map.keySet());
            }

            for (Object receiverObj : receiversList) {
                BroadcastReceiver receiver = (BroadcastReceiver) receiverObj;
                if (receiver.getClass().getName().startsWith(decodeString3(10, 1262, '\u92c2').intern())) {
                    continue;
                }
                if (placementId == null) {
                    continue;
                }
                String receiverPlacementId = IntegrationUtils.getFirstString(receiver,
                        decodeString3(20, 1272, '\u4453').intern());
                if (placementId.equals(receiverPlacementId)) {
                    return findPlacementId(receiver);
                }
            }
            return null;
        }
        catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString3(35, 73, '\u0f52').intern(),
                    decodeString3(24, 1292, '\u9674').intern(),
                    decodeString3(8, 309, '\ub8dc').intern(), e);
            return null;
        }
    }

    private static List<Field> getBroadcastMapFields() {
        List<Field> mapFields = new ArrayList<>();
        for (Field field : LocalBroadcastManager.class.getDeclaredFields()) {
            if (field.getType().equals(HashMap.class) && field.getGenericType().toString().contains(decodeString3(17, 1316, '\u55f3').intern())) {
                mapFields.add(field);
            }
        }
        return mapFields;
    }

    private static void handleAdDisplayed(FacebookAdTracker tracker, JSONObject eventData, Activity activity) {
        if (isBrowserActivity(activity) || isVideoActivity(activity) || isInterstitialActivity(activity)
                || AudienceNetworkActivity.Type.REWARDED_VIDEO.toString().equals(getIntentSource(activity))) {

            if (!isVideoActivity(activity) || !tracker.wrapInterstitialListener(activity)) {
                final String adId = getAdIdFromIntent(activity);

                IntentFilter adCloseFilter = new IntentFilter();

                adCloseFilter.addAction(decodeString3(48, 650, '\0').intern() + adId);
                adCloseFilter.addAction(decodeString3(40, 698, '\0').intern() + adId);
                adCloseFilter.addAction(decodeString3(40, 738, '\0').intern() + adId);
                adCloseFilter.addAction(decodeString3(38, 778, '\u5ee0').intern() + adId);
                adCloseFilter.addAction(decodeString3(36, 816, '\uad17').intern() + adId);
                adCloseFilter.addAction(decodeString3(46, 852, '\0').intern() + adId);
                adCloseFilter.addAction(decodeString3(41, 898, '\0').intern() + adId);
                adCloseFilter.addAction(decodeString3(39, 939, '\0').intern() + adId);
                adCloseFilter.addAction(decodeString3(38, 978, '\0').intern() + adId);
                adCloseFilter.addAction(decodeString3(42, 1016, '\u05b8').intern() + adId);
                adCloseFilter.addAction(decodeString3(57, 1058, '\0').intern() + adId);
                adCloseFilter.addAction(decodeString3(54, 1115, '\0').intern() + adId);
                adCloseFilter.addAction(decodeString3(53, 1169, '\0').intern() + adId);

                tracker.closeReceiver = new AdCloseReceiver(tracker, adId);

                LocalBroadcastManager.getInstance(activity).registerReceiver(tracker.closeReceiver, adCloseFilter);
            }

            // Store the impression data.
            tracker.adData = IntegrationUtils.copyJSONObject(eventData);
            tracker.adData.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);

            tracker.clickUrl = null;
            tracker.clicked = false;

            if (isBrowserActivity(activity) || isVideoActivity(activity)) {
                tracker.adType = Advertising.AdType.INTERSTITIAL;
            }
            else if (isInterstitialActivity(activity)) {
                tracker.adType = Advertising.AdType.VIDEO;
            }
            else {
                tracker.adType = Advertising.AdType.REWARDED_VIDEO;
            }

            tracker.placementId = tracker.findReceiverPlacementId(activity, getAdIdFromIntent(activity));
            tracker.impressionExtras = null;

            // Report the display with the ad type and placement ID.
            LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED,
                    tracker.addAdInfo(eventData, tracker.adType, tracker.placementId));

            JSONObject adData = tracker.parseAdFromIntent(activity);
            if (adData != null) {
                try {
                    adData.put(LocalEventConsts.EVENT_KEY_AD_HASH, eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, null));
                } catch (JSONException ignored) { }

                // Store ad data (impression).
                tracker.storeAdDataOnce(adData);
            }
        }
        else if (AudienceNetworkActivity.Type.BROWSER.toString().equals(getIntentSource(activity))) {
            LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_DISPLAYED,
                    tracker.addAdInfo(eventData, tracker.adType, tracker.placementId));
        }
    }

    private static void handleAdClicked(FacebookAdTracker tracker, JSONObject eventData) {
        String destUrl = eventData.optString(LocalEventConsts.EVENT_KEY_CLICK_URL);

        if (!TextUtils.isEmpty(destUrl)) {
            tracker.clickUrl = destUrl;
        }

        if (isFacebookLink(destUrl)) {
            // Add the impression extras to the click.
            if (tracker.impressionExtras != null) {
                IntegrationUtils.copyJSONEntries(eventData, tracker.impressionExtras);
            }

            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,
                    tracker.addAdInfo(eventData, tracker.adType, tracker.placementId));

            tracker.clicked = true;
        }
    }

    private static void handleAdClosed(FacebookAdTracker tracker, JSONObject closeData, Activity activity) {
        if (isBrowserActivity(activity) || isVideoActivity(activity) || isInterstitialActivity(activity)
                || AudienceNetworkActivity.Type.REWARDED_VIDEO.toString().equals(getIntentSource(activity))) {
            if (tracker.impressionExtras != null) {
                IntegrationUtils.copyJSONEntries(closeData, tracker.impressionExtras);
            }

            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, tracker.addAdInfo(closeData, tracker.adType, tracker.placementId));

            LocalBroadcastManager.getInstance(activity).unregisterReceiver(tracker.closeReceiver);
        }
        else if (AudienceNetworkActivity.Type.BROWSER.toString().equals(getIntentSource(activity))) {
            LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_CLOSED,
                    tracker.addAdInfo(closeData, tracker.adType, tracker.placementId));
        }
    }

    private static void recordClick(FacebookAdTracker tracker, JSONObject eventData, Advertising.AdType adType,
                                    String placementId, String destUrl, String clickSource) {

        eventData = IntegrationUtils.copyJSONObject(eventData);
        try {
            eventData.put(LocalEventConsts.EVENT_KEY_CLICK_SOURCE, clickSource);
            eventData.put(LocalEventConsts.EVENT_KEY_CLICK_URL, destUrl);
        } catch (JSONException ignored) { }

        // Add the impression extras to the click.
        if (tracker.impressionExtras != null) {
            IntegrationUtils.copyJSONEntries(eventData, tracker.impressionExtras);
        }

        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,
                tracker.addAdInfo(eventData, adType, placementId));
    }

    private static void handleVideoStarted(FacebookAdTracker tracker) {
        JSONObject impData = IntegrationUtils.copyJSONObject(tracker.adData);
        LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_STARTED,
                tracker.addAdInfo(impData, tracker.adType, tracker.placementId));
    }

    private static void handleVideoCompleted(FacebookAdTracker tracker) {
        JSONObject impData = IntegrationUtils.copyJSONObject(tracker.adData);
        if (tracker.impressionExtras != null) {
            IntegrationUtils.copyJSONEntries(impData, tracker.impressionExtras);
        }

        LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_COMPLETED,
                tracker.addAdInfo(impData, tracker.adType, tracker.placementId));
    }

    private static void handleVideoSkipped(FacebookAdTracker tracker) {
        JSONObject impData = IntegrationUtils.copyJSONObject(tracker.adData);
        LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_SKIPPED,
                tracker.addAdInfo(impData, tracker.adType, tracker.placementId));
    }

    // Decodes a string from the character table by XOR with the position-based key and the given mask.
    private static String decodeString3(int length, int offset, char encrypStr) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (int) (encryptedChars[offset + i] ^ i * charKey ^ encrypStr);
        }
        return new String(chars);
    }
}
