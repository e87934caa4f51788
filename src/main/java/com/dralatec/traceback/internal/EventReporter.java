package com.dralatec.traceback.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecTraceback;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter extends DralatecTraceback {
    private KeevaStorage preferences;

    private boolean initialized = false;

    private ActivityTracker config;

    private int flushInterval;
    private int retryCount;

    private boolean adRequestPending;

    private boolean ready = false;

    private static EventReporter instance = null;


    @Override
    public void setUserId(String userId) {
        try {
            if (isDisabled()) {
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 49, 513).intern());
                return;
            }

            if (!initialized) {
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\u14c4', 62, 562).intern());
                return;
            }

            boolean isNewUserId = false;
            if (userId == null) {
                if (ContextProvider.getInstance().getUserId() != null) {
                    isNewUserId = true;
                }
            } else if (!userId.equals(ContextProvider.getInstance().getUserId())) {
                isNewUserId = true;
            }
            boolean inForeground = config.isAppInForeground();
            if (isNewUserId && inForeground) {
                String event = decodeString('\0', 11, 624).intern();
                sendEvent(event, new JSONObject(), true);
            }
            activateListener(null, userId, isNewUserId, true, inForeground);
        } catch (Exception e) {
            ErrorReporter.reportException(decodeString('\0', 16, 0).intern(),
                    decodeString('\uc7d9', 21, 635).intern() + userId, e, true);
        }
    }

    private void activateListener(final Activity activity, final String newUserId, final boolean isNewUserId,
            final boolean recordEvent, final boolean empty){
        String oldUserId = ContextProvider.getInstance().getUserId();
        ContextProvider.getInstance().setUserId(newUserId);

        if (newUserId == null) {
            LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\uf64c', 93, 656).intern());
        } else {
            if (newUserId.equals(decodeString('\0', 17, 749).intern())) {
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(),
                        decodeString('\0', 40, 766).intern() + newUserId + decodeString('\u6801', 77, 806).intern());
            } else if (!newUserId.matches(decodeString('\0', 15, 883).intern())) {
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(),
                        decodeString('\u8d32', 15, 898).intern() + newUserId + decodeString('\0', 126, 913).intern());
            } else {
                LogUtils.ExtLogInfo(decodeString('\0', 16, 0).intern(), decodeString('\0', 24, 1039).intern() + newUserId);
                LogUtils.ExtLogInfo(decodeString('\0', 16, 0).intern(), decodeString('\0', 100, 1063).intern());
            }
        }

        if (isNewUserId) {
            loadSessionCount();

            // Run on the main thread
            new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
                private static final char FIRST_KEY = '\ud4e8';
                private static final char THIRD_KEY = '\u6268';
                private static final char FOURTH_KEY = '\u637b';
                private static final char SECOND_KEY = '\u9878';

                // Decrypts the chars in pairs; the first decrypted char holds the length
                private String decrypt(String encoded) {
                    char[] source = encoded.toCharArray();
                    char[] result = new char[source.length];
                    char[] pair = new char[2];
                    for (int i = 0; i < source.length; i += 2) {
                        pair[0] = source[i];
                        pair[1] = source[i + 1];
                        StringCipher.decryptPair(pair, FIRST_KEY, SECOND_KEY, THIRD_KEY, FOURTH_KEY);
                        result[i] = pair[0];
                        result[i + 1] = pair[1];
                    }
                    return new String(result, 1, result[0]);
                }

                @Override
                public final void safeRun() {
                    if (!paused) {
                        startSession(activity);
                        activateAppTracking();
                    }

                    String event = decrypt("").intern();
                    String orignalUserId;

                    if (recordEvent) {
                        if (oldUserId == null) {
                            orignalUserId = decrypt("").intern();
                        } else {
                            orignalUserId = oldUserId;
                        }
                    } else {
                        orignalUserId = null;
                    }
                    JSONObject payload = buildPayload(orignalUserId);
                    dispatchEvent(event, payload, null, true);

                    if (empty) {
                        track(decrypt("").intern(), new JSONObject());
                    }
                }
            });
        }
    }

    private void loadSessionCount() {
        final String countStr = preferences.getValue(decodeString('\0', 10, 1163).intern());
        if (!TextUtils.isEmpty(countStr)) {
            flushInterval = Integer.parseInt(countStr);
            flushInterval = flushInterval + 1;
        } else {
            flushInterval = 1;
        }
        retryCount = 1;
    }

    public final void setEnabled(boolean reason) {
        if (isDisabled()) {
            LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 51, 1173).intern());
            return;
        }
        if (!initialized) {
            LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\u518f', 39, 1224).intern());
            return;
        }
        ready = reason;

    }

    public final boolean getOptedOut() {
        return this.ready;
    }

    private void registerClockReceiver(Context context) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                Clock.handleIntent(intent);
            }
        }, new IntentFilter(decodeString('\udb15', 37, 1263).intern()));
    }

    private JSONObject buildPayload(String eventTag) {
        JSONObject jsonObject = new JSONObject();
        boolean isFirstLaunch = TextUtils.isEmpty(preferences.getValue(decodeString('\0', 14, 1300).intern()));
        if (isFirstLaunch) {
            preferences.putValue(decodeString('\0', 14, 1300).intern(), decodeString('\0', 5, 1314).intern());
        }

        long firstInstallTime = getFirstInstallTime(appContext.getPackageName());
        long lastUpdateTime = getLastUpdateTime(appContext.getPackageName());

        try {

            if (firstInstallTime > 0) {
                jsonObject.put(decodeString('\0', 3, 1319).intern(), firstInstallTime);
            }

            if (lastUpdateTime > 0) {
                jsonObject.put(decodeString('\0', 3, 1322).intern(), lastUpdateTime);
            }

            if (isFirstLaunch) {
                jsonObject.put(decodeString('\ue97c', 2, 1325).intern(), true);
            }

            jsonObject.put(decodeString('\0', 4, 1327).intern(), eventTag);

        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 51, 1331).intern(), e);
        }

        TrackerIntegration.trackEvent(appContext, jsonObject);
        Clock.merge(jsonObject, buildListenerInfo());
        return jsonObject;
    }

    @Override
    public void addTags(List<String> tags) {
        try {
            if (isDisabled()) {
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 46, 1382).intern());
                return;
            }
            if (!initialized) {
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 57, 1428).intern());
                return;
            }

            List<String> validTags = new ArrayList<String>();
            for (String tag : tags){
                if (tag.length() > 50){
                    LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(),
                            decodeString('\ue357', 17, 1485).intern() + tag + decodeString('\u1ad5', 38, 1502).intern());
                } else {
                    validTags.add(tag);
                }
            }

            String event = decodeString('\0', 8, 1540).intern();

            if (validTags.size() > 0) {
                sendEvent(event, buildJsonFromList(validTags), true);
            }
        } catch (Exception e) {
            ErrorReporter.reportException(decodeString('\0', 16, 0).intern(),
                    decodeString('\u5775', 18, 1548).intern() + tags, e, true);
        }
    }

    @Override
    public void removeTags(List<String> tags) {
        try {
            if (isDisabled()) {
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\u53a8', 49, 1566).intern());
                return;
            }
            if (!initialized) {
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\ufb4a', 60, 1615).intern());
                return;
            }

            String event = decodeString('\u21bf', 11, 1675).intern();

            if (tags != null && tags.size() > 0) {
                dispatchEvent(event, buildJsonFromList(tags), null, true);
            }
        } catch (Exception e) {
            ErrorReporter.reportException(decodeString('\0', 16, 0).intern(),
                    decodeString('\ue534', 20, 1686).intern() + tags, e, true);
        }

    }

    @Override
    public void setAdListener(AdListener listener) {
        if (isDisabled()) {
            LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\u4f1b', 53, 1706).intern());
            return;
        }
        adListenerHolder.setAdListener(listener);
    }

    Handler mainHandler;
    boolean debugMode = false;
    private boolean paused = false;
    private boolean shutdownFlag = false;
    AdEventHandler adListenerHolder = new AdEventHandler();
    private static int flowSeed;
    ActivityEvent config2;
    private Context appContext;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private AdEventPoster crossPromotion = null;
    private static int flowState;

    static final class LooperThread extends Thread {
        private Handler handler;

        @Override
        public final void run() {
            Looper.prepare();
            handler = new Handler();
            Looper.loop();
        }

        public final Handler getHandler() {
            return handler;
        }
    }

    private static final String[] ERROR_TAGS;


}
