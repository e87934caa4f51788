package com.dralatec.traceback.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.TracebackListener;
import com.dralatec.traceback.UserAdActionsCallback;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter extends DralatecTraceback {

    private static final String[] ERROR_TAGS;
    private static int flowState;
    private static int flowCounter;
    private static EventReporter instance;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private boolean adRequestPending;

    private Context appContext;
    private boolean initialized = false;
    private boolean paused = false;
    boolean debugMode = false;

    private boolean ready = false;
    private ArrayList listeners = new ArrayList();

    private AdEventPoster crossPromotion = null;
    ActivityEvent config2;
    private KeyValueStorage preferences;
    private Thread queueThread;
    AdEventHandler adListenerHolder = new AdEventHandler();

    @Override
    public void getUserAdActions(final UserAdActionsCallback callback) {
        try {
            if (isDisabled()) {
                String message = decodeString('\0', 57, 1759).intern();
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), message);
                callback.onAdActionsFailed(message);
                return;
            }
            if (!this.initialized) {
                int state = flowCounter + 49;
                flowState = state % 128;
                String message = decodeString('\0', 66, 1816).intern();
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), message);
                callback.onAdActionsFailed(message);
                return;
            }
            if (this.adRequestPending) {
                int state = flowCounter + 9;
                flowState = state % 128;
                String message = decodeString('\0', 25, 1882).intern();
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), message);
                callback.onAdActionsFailed(message);
                return;
            }
            this.adRequestPending = true;
            try {
                long cacheDuration = this.config2.getUserAdActionsCacheTtl();
                String timestampKey = decodeString('\0', 19, 1907).intern();
                String timestamp = this.preferences.getValue(timestampKey);
                // Serve the cached ad actions while they are fresh enough.
                if (timestamp != null && Clock.now() - Long.parseLong(timestamp) < cacheDuration) {
                    String cached = this.preferences.getValue(decodeString('\0', 14, 1926).intern());
                    ArrayList actions = parseActions(new JSONObject(cached));
                    this.adRequestPending = false;
                    callback.onAdActionsReceived(actions);
                    return;
                }
            } catch (Exception e) {
                ErrorReporter.report(decodeString('\0', 16, 0).intern(), decodeString('\0', 40, 1940).intern(), e, true);
            }
            final EventReporter eventReporter = this;
            Clock.sendRequest(decodeString('\u9a3e', 32, 1980).intern(), new NetworkListener() {
                private static char firstKey = '\u3a03';
                private static char thirdKey = '\u4f41';
                private static char fourthKey = '\u7180';
                private static char secondKey = '\u3482';
                private static int decodeState = 0;
                private static int decodeCounter = 1;

                private static String decodeValue(String str) {
                    int state = decodeCounter + 13;
                    decodeState = state % 128;
                    char[] input = str.toCharArray();
                    char[] output = new char[input.length];
                    char[] pair = new char[2];
                    int index = 0;
                    while (index < input.length) {
                        state = decodeState + 69;
                        decodeCounter = state % 128;
                        pair[0] = input[index];
                        pair[1] = input[index + 1];
                        CharPairDecoder.decode(pair, firstKey, secondKey, thirdKey, fourthKey);
                        output[index] = pair[0];
                        output[index + 1] = pair[1];
                        index += 2;
                    }
                    return new String(output, 1, output[0]);
                }

                @Override
                public final void onMessage(JSONObject response) {
                    try {
                        LogUtils.LogDebug(decodeValue("").intern(), decodeValue("").intern() + response.toString());
                        ArrayList actions = EventReporter.parseActions(response);
                        eventReporter.storeValue(decodeValue("").intern(), response.toString(), decodeValue("").intern());
                        EventReporter.resetRequestPending(eventReporter);
                        callback.onAdActionsReceived(actions);
                    } catch (Exception e) {
                        String message = decodeValue("").intern() + e.getLocalizedMessage();
                        LogUtils.LogError(decodeValue("").intern(), message);
                        callback.onAdActionsFailed(message);
                    }
                }

                @Override
                public final void onNetworkStateChanged(ModuleDescriptor descriptor) {
                    EventReporter.resetRequestPending(eventReporter);
                    int code;
                    if (descriptor != null) {
                        code = descriptor.getRevision().getNumber();
                    } else {
                        code = -1;
                    }
                    String message = decodeValue("").intern() + code;
                    LogUtils.LogError(decodeValue("").intern(), message);
                    callback.onAdActionsFailed(message);
                }
            });
        } catch (Exception e) {
            ErrorReporter.report(decodeString('\0', 16, 0).intern(), decodeString('\0', 29, 2012).intern(), e, true);
            callback.onAdActionsFailed(decodeString('\0', 14, 2041).intern());
        }
    }

    public final boolean isExpired(long period, String key) {
        String value = this.preferences.getValue(key);
        return value == null || Clock.now() - Long.parseLong(value) >= period;
    }

    public final String getValue(String key) {
        return this.preferences.getValue(key);
    }

    public final void storeValue(String key, String value, String timestampKey) {
        this.preferences.putValue(key, value);
        this.preferences.putValue(timestampKey, Long.toString(Clock.now()));
    }

    @Override
    public void overrideCountryCode(String countryCode) {
        if (!isDisabled()) {
            GeoInfo.getInstance().setCountryCode(countryCode);
        } else {
            LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 59, 2055).intern());
        }
    }

    @Override
    public void onInAppPurchaseCompleted(String productId, double price, String currency) {
        if (!isDisabled()) {
            JSONObject object = new JSONObject();
            try {
                object.put(decodeString('\0', 4, 2178).intern(), productId);
                object.put(decodeString('\0', 5, 2182).intern(), price);
                object.put(decodeString('\0', 4, 2187).intern(), currency);
                sendEvent(decodeString('\u80ce', 13, 2191).intern(), object, true);
            } catch (JSONException e) {
                LogUtils.LogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 23, 2204).intern(), e);
            }
        } else {
            int state = flowCounter + 81;
            flowState = state % 128;
            LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\u36db', 64, 2114).intern());
        }
    }

    @Override
    public void onCrossPromotionAdDisplayed(Object ad, Advertising.AdType type, String id) {
        getCrossPromotion();
        AdEventPoster.onAdDisplayed(ad, type, id);
    }

    @Override
    public void onCrossPromotionAdClicked(Object ad, Advertising.AdType type, String id) {
        getCrossPromotion();
        AdEventPoster.onAdClicked(ad, type, id);
    }

    @Override
    public void onCrossPromotionAdClosed(Object ad, Advertising.AdType type, String id) {
        getCrossPromotion();
        AdEventPoster.onAdClosed(ad, type, id);
    }

    private synchronized AdEventPoster getCrossPromotion() {
        if (crossPromotion == null) {
            crossPromotion = new AdEventPoster();
        }
        return crossPromotion;
    }

    public final void addAdListener(AdListener listener) {
        adListenerHolder.addListener(listener);
    }

    private static ArrayList parseActions(JSONObject object) throws JSONException {
        ArrayList list = new ArrayList<>();
        JSONArray jsonArray = object.getJSONArray(decodeString('\u43a4', 7, 2227).intern());
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(new AdAction(jsonArray.getJSONObject(i)));
        }
        return list;
    }

    public final void reportMapIfChanged(String crossPromoId, Map<String, String> map, String type) {
        if (map != null) {
            String hash = Integer.toHexString(map.hashCode());
            String storedHash = preferences.getValue(decodeString('\u4d65', 14, 2234).intern() + crossPromoId);
            // Nothing to report when the map is unchanged since the last report.
            if (!TextUtils.isEmpty(storedHash) && storedHash.equals(hash)) {
                return;
            }
            preferences.putValue(decodeString('\u4d65', 14, 2234).intern() + crossPromoId, hash);
            sendEvent(decodeString('\0', 9, 2248).intern(), buildMapPayload(crossPromoId, map, type), true);
        }
    }

    private static JSONObject buildMapPayload(String crossPromoId, Map<String, String> map, String type) {
        JSONObject object = new JSONObject();
        try {
            object.put(decodeString('\0', 3, 2257).intern(), crossPromoId);
            object.put(decodeString('\0', 3, 2260).intern(), new JSONObject(map));
            object.put(decodeString('\0', 4, 2263).intern(), type);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 30, 2267).intern(), e);
        }
        return object;
    }

    private void loadListener(String name, String className, Activity activity) {
        Context context = activity;
        LogUtils.LogDebug(decodeString('\0', 16, 0).intern(), decodeString('\0', 25, 2321).intern() + className);
        try {
            TracebackListener listener = (TracebackListener) Class.forName(className).newInstance();
            String sdkVersion = listener.getSdkVersion();
            if (decodeString('\ue80a', 8, 2346).intern().equals(sdkVersion)) {
                return;
            }
            if (!isVersionSupported(listener, sdkVersion)) {
                Clock.showWarning(activity,
                        decodeString('\ub909', 5, 2575).intern() + name + decodeString('\0', 36, 2580).intern() + name
                        + decodeString('\0', 40, 2616).intern());
                ErrorReporter.report(decodeString('\0', 16, 0).intern(),
                        name + decodeString('\ue455', 13, 2656).intern() + listener.getSdkVersion()
                        + decodeString('\0', 21, 2669).intern() + className + decodeString('\u60a9', 9, 2690).intern()
                        + listener.getListenerVersion(), null, true);
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(),
                        decodeString('\u108f', 16, 2528).intern() + name + decodeString('\ucf59', 31, 2544).intern());
                return;
            }
            if (!isAgentVersionSupported(listener)) {
                Clock.showWarning(activity, decodeString('\0', 12, 2354).intern() + name + decodeString('\0', 74, 2366).intern());
                ErrorReporter.report(decodeString('\0', 16, 0).intern(),
                        name + decodeString('\0', 19, 2440).intern() + listener.getListenerVersion()
                        + decodeString('\u0bc8', 34, 2459).intern() + listener.getMinAgentVersion()
                        + decodeString('\0', 29, 2493).intern() + decodeString('\ud788', 5, 2522).intern()
                        + decodeString('\u608c', 1, 2527).intern(), null, true);
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(),
                        decodeString('\u108f', 16, 2528).intern() + name + decodeString('\ucf59', 31, 2544).intern());
                return;
            }
            int state = flowState + 91;
            flowCounter = state % 128;
            if (activity == null) {
                context = appContext;
            }
            listener.initialize(context);
            listeners.add(listener);
        } catch (ClassNotFoundException e) {
            LogUtils.LogDebug(decodeString('\0', 16, 0).intern(),
                    decodeString('\ua88b', 12, 2699).intern() + className + decodeString('\ud411', 10, 2711).intern());
        } catch (Throwable e) {
            ErrorReporter.report(decodeString('\0', 16, 0).intern(), decodeString('\u168d', 31, 2721).intern() + className, e, true);
        }
    }

    private static boolean isVersionSupported(TracebackListener listener, String sdkVersion) {
        if (decodeString('\ua73d', 7, 2752).intern().equals(sdkVersion)) {
            return true;
        }
        int state = flowCounter + 117;
        flowState = state % 128;
        if (TextUtils.isEmpty(sdkVersion)) {
            return false;
        }
        if (Clock.compareVersions(sdkVersion, listener.getMinSdkVersion()) < 0) {
            return false;
        }
        int nextState = flowState + 55;
        flowCounter = nextState % 128;
        if (Clock.compareVersions(sdkVersion, listener.getMaxSdkVersion()) > 0) {
            return false;
        }
        return true;
    }

    private static boolean isAgentVersionSupported(TracebackListener listener) {
        boolean z = true;
        if (Clock.compareVersions(decodeString('\ud788', 5, 2522).intern(), listener.getMinAgentVersion()) < 0) {
            z = false;
        }
        return z;
    }

    static final class LooperThread extends Thread {
        private Handler handler;

        @Override
        public final void run() {
            Looper.prepare();
            this.handler = new Handler();
            Looper.loop();
        }

        public final Handler getHandler() {
            return this.handler;
        }
    }

}
