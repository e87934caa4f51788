package com.dralatec.traceback.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AttributionManager {
    private static boolean attributionSent = false;
    private static boolean listenerRegistered = false;
    private static int retryCount = 0;

    public AttributionManager() {
    }

    public static void scheduleAttribution(final Context context) {
        (new Handler(Looper.getMainLooper())).post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                try {
                    Field listenerField = IntegrationUtils.getFirstFieldOfType(AppsFlyerLib.getInstance(), AppsFlyerConversionListener.class);
                    listenerField.setAccessible(true);
                    AppsFlyerConversionListener delegate = (AppsFlyerConversionListener) listenerField.get(AppsFlyerLib.getInstance());
                    if (!(delegate instanceof ConversionListenerWrapper)) {
                        AppsFlyerLib.getInstance().registerConversionListener(context, new ConversionListenerWrapper(delegate));
                    }

                    listenerRegistered = true;
                } catch (Throwable ex) {
                    IntegrationUtils.sendErrorForIntegration(decodeString(3, 27, '\uccdd').intern(), decodeString(228, 28, '\u0000').intern(), decodeString(84, 9, '\u0492').intern(), ex);
                }

            }
        });
        (new Handler(Looper.getMainLooper())).postDelayed(new SafeRunnable() {
            @Override
            public final void safeRun() {
                if (listenerRegistered && !attributionSent) {
                    try {
                        ++retryCount;
                        HashMap referrerMap = loadReferrerMap(context);
                        EventReporter.getInstance().reportMapIfChanged(decodeString(226, 2, '\uab47').intern(), referrerMap, AttributionManager.fetchAppsFlyerUid(EventReporter.getInstance().getContext()));
                        attributionSent = true;
                    } catch (Exception ex) {
                        // Retry while the referrer is not yet available
                        if (ex instanceof RuntimeException && retryCount < 20) {
                            (new Handler()).postDelayed(this, 5000L);
                        }
                    }
                }

            }
        }, 5000L);
    }

    private static long xorSeed = 1102375148591146781L;
    private static char[] encodedChars = {};

    // Decodes a string from the encoded character table
    private static String decodeString(int offset, int length, char key) {
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = (char) (encodedChars[offset + i] ^ (i * xorSeed) ^ key);
        }
        return new String(result);
    }

    private static int rollingIndexA = 0, rollingIndexB = 1;

    private static HashMap loadReferrerMap(Context context) throws RuntimeException {
        SharedPreferences sharedPreferences = context.getSharedPreferences(decodeString(93, 14, '\u0000').intern(), 0);
        String referrer = AppsFlyerProperties.getInstance().getReferrer(context);

        if (referrer != null && referrer.length() > 0
                && referrer.contains(decodeString(107, 9, '\uc5b3').intern())) {
            return parseReferrer(context, referrer);
        }

        // Fall back to the value saved in shared preferences
        String prefsReferrer = sharedPreferences.getString(decodeString(116, 13, '\u0000').intern(), null);

        if (prefsReferrer == null || !(prefsReferrer.length() > 0)) {
            throw new RuntimeException();
        }

        return parseJsonMap(prefsReferrer);
    }

    private static LinkedHashMap parseReferrer(Context context, String referrer) {
        LinkedHashMap referrerMap = new LinkedHashMap();
        String[] referrerArray = referrer.split(decodeString(129, 1, '\u0000').intern());
        boolean hasMediaSource = false;

        for (String entry : referrerArray) {
            String key;
            int pos = entry.indexOf(decodeString(130, 1, '\u180e').intern());

            if (pos > 0) {
                key = entry.substring(0, pos);
            } else {
                key = entry;
            }
            if (!referrerMap.containsKey(key)) {
                if (!key.equals(decodeString(131, 1, '\u0000').intern())) {
                    if (!key.equals(decodeString(140, 3, '\u0000').intern())) {
                        if (key.equals(decodeString(155, 6, '\u0000').intern())) {
                            key = decodeString(161, 6, '\u0000').intern();
                            hasMediaSource = true;
                        }
                    } else {
                        key = decodeString(143, 12, '\u0000').intern();
                    }
                } else {
                    key = decodeString(132, 8, '\u476f').intern();
                }
                referrerMap.put(key, "");
            }
            String value = null;
            if (pos > 0 && entry.length() > pos + 1) {
                value = entry.substring(pos + 1);
            }
            referrerMap.put(key, value);
        }

        try {
            if (!referrerMap.containsKey(decodeString(167, 12, '\u0000').intern())) {
                long time = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(decodeString(179, 19, '\u2ab1').intern());
                referrerMap.put(decodeString(167, 12, '\u0000').intern(), simpleDateFormat.format(new Date(time)));
            }
        } catch (Exception ignored) {
        }

        if (!referrerMap.containsKey(decodeString(198, 9, '\u42fa').intern())) {
            referrerMap.put(decodeString(198, 9, '\u42fa').intern(), decodeString(207, 11, '\u0000').intern());
        }

        if (hasMediaSource) {
            referrerMap.remove(decodeString(143, 12, '\u0000').intern());
        }

        return referrerMap;
    }

    private static HashMap parseJsonMap(String json) {
        HashMap referrerMap = new HashMap();

        try {
            JSONObject referrerJson = new JSONObject(json);
            Iterator<String> iterator = referrerJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                List<String> systemKeys = Arrays.asList(decodeString(218, 8, '\u0000').intern());
                if (!systemKeys.contains(key)) {
                    referrerMap.put(key, referrerJson.getString(key));
                }
            }
        } catch (JSONException e) {
            return null;
        }

        return referrerMap;
    }

    public static void putAppsFlyerUid(Context context, JSONObject data) {
        try {
            data.put(decodeString(0, 3, '\u0000').intern(), fetchAppsFlyerUid(context));
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(3, 27, '\uccdd').intern(), decodeString(30, 27, '\uf019').intern(), e);
        }
    }

    private static String fetchAppsFlyerUid(Context context) {
        try {
            return AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        } catch (Throwable ex) {
            IntegrationUtils.sendErrorForIntegration(decodeString(3, 27, '\uccdd').intern(), decodeString(57, 27, '\u0000').intern(), decodeString(84, 9, '\u0492').intern(), ex);
            return null;
        }
    }

    final static class ConversionListenerWrapper implements AppsFlyerConversionListener {
        private static long xorSeed = -3563067921145560803L;

        private static String decodeString(String encoded) {
            rollingIndexA = (~(~(rollingIndexA + 95))) % 128;
            char[] chars = (rollingIndexA % 2 == 0 ? encoded.toCharArray()
                                                   : encoded.toCharArray());
            char key = chars[0];
            char[] ch = new char[chars.length - 1];
            for (int i = 1; ;) {
                if (!(i < chars.length)) break;
                ch[i - 1] = (char) (chars[i] ^ (i * key) ^ xorSeed);
                i++;
            }
            return new String(ch);
        }

        private AppsFlyerConversionListener delegate;

        ConversionListenerWrapper(AppsFlyerConversionListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
            try {
                EventReporter.getInstance().reportMapIfChanged(AttributionManager.decodeString(226, 2,  '\uab47').intern(), conversionData, fetchAppsFlyerUid(EventReporter.getInstance().getContext()));
                attributionSent = true;
            } catch (Throwable ex) {
                ErrorReporter.report(decodeString("").intern(), decodeString("").intern(), ex, false);
            }

            if (delegate != null) {
                rollingIndexB = (-(-(rollingIndexB + 105))) % 128;
                (rollingIndexB % 2 != 0 ? delegate : delegate).onInstallConversionDataLoaded(conversionData);
            }
        }

        @Override
        public void onInstallConversionFailure(String errorMessage) {
            if (delegate != null) {
                delegate.onInstallConversionFailure(errorMessage);
            }
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> attributionData) {
            if (delegate != null) {
                delegate.onAppOpenAttribution(attributionData);
            }
        }

        @Override
        public void onAttributionFailure(String errorMessage) {
            if (delegate != null) {
                delegate.onAttributionFailure(errorMessage);
            }
        }
    }
}
