/*
 * Turns ad lifecycle callbacks (display, click, expand, collapse, close, reward, video and in-app
 * browser events) into events recorded through EventReporter, adding display durations, advertiser
 * ids, click counts and show counts along the way. registerListeners wires each local event to one
 * handler method. Each handler changes the JSON it is given and passes it to sendEvent, which runs
 * any registered EventTransform and then hands the data and a separate macros object to the
 * reporter. Clicks for packages that are not yet installed are kept in settings, and
 * checkInstalledApps later sends them as events once the package is present or drops them after
 * seven days. The handler methods share per-ad maps keyed by ad hash, plus one display timer for
 * the whole instance.
 */
package com.dralatec.traceback.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdEventHandler {
    /**
     * Character table read by decodeString; initConstants fills it before any string is built.
     */
    private static char[] decodeTable;
    /**
     * Key mixed into every character by decodeString together with each call's own key character.
     */
    private static long decodeKey;
    /**
     * Counter read by the parity tests in fillPackageFromUrl, checkInstalledApps and
     * setDisplayTime; fillAdvertiserId writes it.
     */
    private static int sequence;
    /**
     * Counter written on every pass of decodeString's loop and read by the parity tests in
     * fillPackageFromUrl and purgeExpired.
     */
    private static int recentIndex;

    /**
     * How long a cached click stays valid: cacheEvent adds it to the event time to get the stored
     * expiry, and checkInstalledApps subtracts it to recover the event time.
     */
    private static final long MAX_AGE_MS;
    /**
     * Shortest gap between two runs of checkInstalledApps; calls inside the gap return at once.
     */
    private static final long INSTALL_CHECK_INTERVAL_MS;
    /**
     * Set when checkInstalledApps runs. It starts at 0, so the first call always passes the
     * interval test.
     */
    private long lastInstallCheckTime;
    /**
     * Start of the current full-screen showing. Every time-displayed value is a timestamp minus
     * this. Only one value exists per instance, so overlapping full-screen ads share it.
     */
    private long displayStartTime;
    /**
     * Timestamp of the last close handled by onAdClosed. In safe mode it sets a two-second window
     * in which a close does not report a synthetic display.
     */
    private long lastClosedTime;
    /**
     * Hashes of ads shown and not yet closed. onAdDisplayed adds them and onAdClosed removes them.
     */
    private HashSet activeAds;
    /**
     * Clicks per ad hash since that ad was last displayed. onAdDisplayed resets the count to 0 and
     * each non-redirect click adds one.
     */
    private HashMap clickCounts;
    /**
     * Video showings per ad hash. onAdDisplayed resets it to 0 for full-screen ads, and video
     * starts, plus completions without a start, add one.
     */
    private HashMap showCounts;
    /**
     * Whether a video start was seen for an ad hash since its last full-screen display.
     * onVideoCompleted uses it so the same showing is not counted twice.
     */
    private HashMap videoStartedFlags;
    /**
     * EventTransform instances run on every outgoing event. It is guarded by this object's monitor
     * in addListener and runFilters.
     */
    private HashSet listeners;
    /**
     * Optional callback told about displays and closes. It may stay null, and each call site
     * checks for that.
     */
    private AdListener adListener;
    static {
        // initConstants must run before anything calls decodeString, because the decode table and
        // key are empty until then.
        initConstants();
        recentIndex = 0;
        sequence = 1;
        MAX_AGE_MS = TimeUnit.DAYS.toMillis(7);
        INSTALL_CHECK_INTERVAL_MS = TimeUnit.SECONDS.toMillis(10);
    }

    /**
     * The display timer starts at construction time, so a full-screen event seen before any
     * display or startDisplayTimer call measures from here.
     */
    public AdEventHandler() {
        this.displayStartTime = System.currentTimeMillis();
        this.lastClosedTime = 0;
        this.activeAds = new HashSet();
        this.clickCounts = new HashMap();
        this.showCounts = new HashMap();
        this.videoStartedFlags = new HashMap();
        this.listeners = new HashSet();
    }

    /**
     * Every handler ends here. The data is cleaned, run through the transforms, split into data
     * plus macros, and recorded under the given event type.
     */
    private void sendEvent(String eventType, JSONObject data) {
        // An empty ad hash is dropped instead of being sent as an empty field; handlers read a
        // missing hash as "" when they key the maps.
        if (data.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "").equals(""))
            data.remove(LocalEventConsts.EVENT_KEY_AD_HASH);
        // The safe-mode flag is read only by the handlers before this point. It is removed here so
        // neither the transforms nor the reporter receive it.
        data.optBoolean(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE, false);
        data.remove(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE);
        // Transforms run before the integration and IV fields are moved out, so a transform can
        // still read or replace them.
        runFilters(data);
        try {
            JSONObject macros = new JSONObject();
            // The integration and IV values are removed from the data and put in the macros
            // object. An absent key gives null from remove, and JSONObject.put with a null value
            // leaves the key out of macros.
            macros.put(LocalEventConsts.EVENT_KEY_INTEGRATION, data.remove(LocalEventConsts.EVENT_KEY_INTEGRATION));
            macros.put(LocalEventConsts.EVENT_KEY_IV, data.remove(LocalEventConsts.EVENT_KEY_IV));
            EventReporter.getInstance().recordEvent(eventType, data, macros);
        } catch (JSONException e) {
            String arg1 = decodeString(15, 0, '\uba6b').intern();
            String arg2 = decodeString(39, 15, '\0').intern();
            LogUtils.LogError(arg1, arg2 + eventType);
        }
    }

    /**
     * Each transform gets the same live object, so later transforms see fields merged by earlier
     * ones. A null return leaves the data unchanged. HashSet iteration order is not defined, so
     * transforms should not depend on their order.
     */
    private synchronized void runFilters(JSONObject data) {
        Iterator iterator = this.listeners.iterator();
        while (true) {
            if (!iterator.hasNext())
                break;
            {
                AdEventHandler.EventTransform listener = (AdEventHandler.EventTransform) iterator.next();
                JSONObject modified = listener.transform(data);
                if (modified != null) {
                    JsonUtils.merge(data, modified);
                }
            }
        }
    }

    /**
     * Registers one LocalEvent per event constant, each forwarding the event's JSON to the
     * matching handler method below. The attributes argument is ignored by every callback.
     */
    public final void registerListeners(Context context) {
        JsonUtils.registerLocalEvent(context, LocalEventConsts.EVENT_START_DISPLAY_TIMER, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... attributes) {
                startDisplayTimer();
            }
        });

        JsonUtils.registerLocalEvent(context, LocalEventConsts.EVENT_AD_DISPLAYED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... attributes) {
                onAdDisplayed(data);
            }
        });

        JsonUtils.registerLocalEvent(context, LocalEventConsts.EVENT_AD_DISPLAYED_CANCEL, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... attributes) {
                onAdDisplayedCancel(data);
            }
        });

        JsonUtils.registerLocalEvent(context, LocalEventConsts.EVENT_IMP_EXTRA, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... attributes) {
                trackImpression(data);
            }
        });
        JsonUtils.registerLocalEvent(context, LocalEventConsts.EVENT_AD_CREDITED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... attributes) {
                onAdCredited(data);
            }
        });
        JsonUtils.registerLocalEvent(context, LocalEventConsts.EVENT_AD_REWARDED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... attributes) {
                onAdRewarded(data);
            }
        });
        JsonUtils.registerLocalEvent(context, LocalEventConsts.EVENT_AD_CLICKED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... attributes) {
                onAdClicked(data);
            }
        });
        JsonUtils.registerLocalEvent(context, LocalEventConsts.EVENT_AD_COLLAPSED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... attributes) {
                onAdCollapsed(data);
            }
        });
        JsonUtils.registerLocalEvent(context, LocalEventConsts.EVENT_AD_EXPANDED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... attributes) {
                onAdExpanded(data);
            }
        });
        JsonUtils.registerLocalEvent(context, LocalEventConsts.EVENT_I_CLICKED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... attributes) {
                onIClicked(data);
            }
        });
        JsonUtils.registerLocalEvent(context, LocalEventConsts.EVENT_CLICK_EXTRA, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... attributes) {
                onClickExtra(data);
            }
        });
        JsonUtils.registerLocalEvent(context, LocalEventConsts.EVENT_AD_CLOSED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... attributes) {
                onAdClosed(data);
            }
        });
        JsonUtils.registerLocalEvent(context, LocalEventConsts.EVENT_VIDEO_STARTED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... attributes) {
                onVideoStarted(data);
            }
        });
        JsonUtils.registerLocalEvent(context, LocalEventConsts.EVENT_VIDEO_SKIPPED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... attributes) {
                onVideoSkipped(data);
            }
        });
        JsonUtils.registerLocalEvent(context, LocalEventConsts.EVENT_VIDEO_COMPLETED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... attributes) {
                onVideoCompleted(data);
            }
        });
        JsonUtils.registerLocalEvent(context, LocalEventConsts.EVENT_BROWSER_DISPLAYED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... attributes) {
                onBrowserDisplayed(data);
            }
        });
        JsonUtils.registerLocalEvent(context, LocalEventConsts.EVENT_BROWSER_CLICKED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... attributes) {
                onBrowserClicked(data);
            }
        });
        JsonUtils.registerLocalEvent(context, LocalEventConsts.EVENT_BROWSER_CLOSED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject data, Object... attributes) {
                onBrowserClosed(data);
            }
        });
    }

    public final void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * Adding happens under the same monitor that runFilters holds, so a transform added during a
     * send waits until that send has finished filtering.
     */
    public final synchronized void addListener(AdEventHandler.EventTransform transform) {
        this.listeners.add(transform);
    }

    /**
     * Restarts the full-screen display timer at the current time, independent of any event
     * timestamp.
     */
    public final void startDisplayTimer() {
        this.displayStartTime = System.currentTimeMillis();
    }

    /**
     * Ads of type BANNER, NATIVE, NATIVE_HTML and EXTERNAL are inline; every other type is treated
     * as full-screen in this method and in the others below. The force and time-displayed keys are
     * removed first, so they are never sent with a display event.
     */
    public final void onAdDisplayed(JSONObject data) {
        String adHash = data.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        boolean forceSend = data.optBoolean(LocalEventConsts.EVENT_KEY_FORCE_SEND_EVENT);
        data.remove(LocalEventConsts.EVENT_KEY_FORCE_SEND_EVENT);
        data.remove(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED);

        int adType = data.optInt(LocalEventConsts.EVENT_KEY_AD_TYPE);
        // External ads get a suffix appended to their hash
        if (Advertising.AdType.fromInt(adType) == Advertising.AdType.EXTERNAL) {
            // The suffixed hash is written back into the data, so all state kept below and the
            // sent event use the suffixed form.
            adHash = adHash + decodeString(4, 54, '\u1e08').intern();
            try {
                data.put(LocalEventConsts.EVENT_KEY_AD_HASH, adHash);
            } catch (JSONException ignore) {
            }
        }

        // An already active full-screen ad is not displayed again unless forced
        if (!forceSend && this.activeAds.contains(adHash)) {
            Advertising.AdType type = Advertising.AdType.fromInt(adType);
            // Inline ads fall through and may report a display again while active; only
            // full-screen duplicates are skipped.
            if (type != Advertising.AdType.BANNER && type != Advertising.AdType.NATIVE && type != Advertising.AdType.NATIVE_HTML && type != Advertising.AdType.EXTERNAL) {
                return;
            }
        }

        // Every display restarts the click count, so clickCounts counts clicks per showing and not
        // in total.
        this.clickCounts.put(adHash, 0);
        Advertising.AdType type = Advertising.AdType.fromInt(adType);
        if (type != Advertising.AdType.BANNER && type != Advertising.AdType.NATIVE && type != Advertising.AdType.NATIVE_HTML && type != Advertising.AdType.EXTERNAL) {
            // Full-screen displays restart the timer from the event timestamp, or from now if
            // there is none, and clear the video state kept for this hash.
            this.displayStartTime = data.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
            this.showCounts.put(adHash, 0);
            this.videoStartedFlags.put(adHash, false);
        }

        // The ad is marked active even when sending is suppressed, so a later duplicate is still
        // caught.
        this.activeAds.add(adHash);
        // Only the presence of the do-not-send key matters, not its value. With it, the state
        // above is updated but no listener call or event happens.
        if (!data.has(LocalEventConsts.EVENT_KEY_DO_NOT_SEND_EVENT)) {
            if (adListener != null) {
                adListener.adDisplayed(data.optString(LocalEventConsts.EVENT_KEY_INTEGRATION), Advertising.AdType.fromInt(adType));
            }

            // The advertiser id is filled before sendEvent, so transforms can already see it.
            fillAdvertiserId(data);
            sendEvent(decodeString(12, 58, '\0').intern(), data);
        }
    }

    /**
     * Sent as it is, with no state change and no added fields.
     */
    public final void onAdDisplayedCancel(JSONObject data) {
        sendEvent(decodeString(19, 70, '\0').intern(), data);
    }

    /**
     * Display time and advertiser id are added before the send is delayed, so the value is
     * measured at call time.
     */
    public final void trackImpression(JSONObject data) {
        setDisplayTime(data);
        fillAdvertiserId(data);
        try {
            if (data.has(LocalEventConsts.EVENT_KEY_TIMESTAMP)) {
                // The timestamp is moved 5 ms later, the same delay passed to postDelayed below.
                data.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, data.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP) + 5L);
            }
        } catch (JSONException no) {
            String arg1 = decodeString(15, 0, '\uba6b').intern();
            String arg2 = decodeString(23, 89, '\0').intern();
            LogUtils.LogError(arg1, arg2, no);
        }

        (new Handler()).postDelayed(new SafeRunnable() {
            private static final char keyB = '\ufac1';

            private static final char keyA = '\u02a5';

            private static final char keyC = '\u92a5';

            private static final char keyD = '\u945a';

            private static final int phase = 1;

            @Override
            public final void safeRun() {
                char[] ref;
                // phase is fixed at 1, so this test always takes the same branch, and both
                // branches assign the same value.
                if ((phase + 17) % 2 != 0) {
                    ref = "".toCharArray();
                } else {
                    ref = "".toCharArray();
                }

                char[] buf = ref;
                char[] decoded = new char[buf.length];
                char[] pair = new char[2];
                // The event name is decoded two characters at a time
                for (int i = 0; ; i += 2) {
                    if (i >= buf.length)
                        break;
                    {
                        pair[0] = buf[i];
                        pair[1] = buf[i + 1];
                        CharPairDecoder.decipher(pair, keyB, keyD, keyA, keyC);
                        decoded[i] = pair[0];
                        decoded[i + 1] = pair[1];
                    }
                }

                // The first decoded character holds the length of the name
                int len = decoded[0];
                String name = new String(decoded, 1, len);
                sendEvent(name.intern(), data);
            }
        }, 5L);
    }

    /**
     * Sent as it is, with no added fields.
     */
    public final void onAdCredited(JSONObject data) {
        sendEvent(decodeString(11, 112, '\0').intern(), data);
    }

    /**
     * Rewards carry the display time of full-screen ads like the other end-of-view events.
     */
    public final void onAdRewarded(JSONObject data) {
        setDisplayTime(data);
        sendEvent(decodeString(11, 123, '\0').intern(), data);
    }

    /**
     * Fills the ad package and installed flag, or caches the click for a later install check, then
     * adds the display time for full-screen ads.
     */
    public final void onClickExtra(JSONObject data) {
        fillPackageFromUrl(data);
        try {
            // getInt throws when the ad type is missing or not a number. The error is logged, no
            // display time is added, and the event is still sent.
            Advertising.AdType type = Advertising.AdType.fromInt(data.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            boolean isFullScreen = type != Advertising.AdType.BANNER &&
                    type != Advertising.AdType.NATIVE &&
                    type != Advertising.AdType.NATIVE_HTML &&
                    type != Advertising.AdType.EXTERNAL;

            if (!data.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED)) {
                if (isFullScreen) {
                    data.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, data.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - this.displayStartTime);
                }
            }
        } catch (JSONException none) {
            LogUtils.LogError(decodeString(15, 0, '\uba6b').intern(), decodeString(50, 134, '\0').intern());
        }

        // Uses the same event name as redirect clicks in onAdClicked.
        sendEvent(decodeString(11, 184, '\uae1f').intern(), data);
    }

    public final void onAdClicked(JSONObject data) {
        // The copy is taken before any change, so a synthetic display in safe mode receives the
        // event as it came in and not the enriched one.
        JSONObject backup = IntegrationUtils.copyJSONObject(data);
        String adHash = data.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        boolean isRedirect = data.optBoolean(LocalEventConsts.EVENT_KEY_IS_REDIRECT);
        // Redirects are not counted as clicks.
        if (!isRedirect) {
            Integer impCount = (Integer) this.clickCounts.get(adHash);
            int count = impCount != null ? impCount : 0;
            this.clickCounts.put(adHash, count + 1);
        }

        // The advertiser id must be filled before fillPackageFromUrl, which can fall back to it
        // when no package comes from the click URL.
        fillAdvertiserId(data);
        fillPackageFromUrl(data);

        // Stays false when the ad type cannot be read, which also turns off the safe-mode display
        // below.
        boolean isFullScreen = false;
        try {
            Advertising.AdType type = Advertising.AdType.fromInt(data.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));

            isFullScreen = type != Advertising.AdType.BANNER &&
                    type != Advertising.AdType.NATIVE &&
                    type != Advertising.AdType.NATIVE_HTML &&
                    type != Advertising.AdType.EXTERNAL;
            if (!data.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED)) {
                if (isFullScreen) {
                    data.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, data.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - this.displayStartTime);
                }
            }

            if (!isRedirect) {
                Integer impCount1 = (Integer) this.clickCounts.get(adHash);
                int count = impCount1 != null ? impCount1 : 0;

                // The click count is attached only from the second click of a showing on; for
                // example, a third click writes 3.
                if (count > 1) {
                    data.put(decodeString(8, 195, '\0').intern(), this.clickCounts.get(adHash));
                }
            }
        } catch (JSONException no) {
            String arg1 = decodeString(15, 0, '\uba6b').intern();
            String arg2 = decodeString(49, 203, '\0').intern();
            LogUtils.LogError(arg1, arg2);
        }

        // In safe mode a click on a full-screen ad that is not active first reports it as displayed
        if (data.optBoolean(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE)) {
            if (isFullScreen) {
                if (!this.activeAds.contains(adHash)) {
                    this.onAdDisplayed(backup);
                }
            }
        }

        String el;
        // Plain clicks and redirects go out under different event names, and a redirect uses the
        // same name as onClickExtra.
        if (!isRedirect) {
            el = decodeString(10, 252, '\0').intern();
            sendEvent(el, data);
        } else {
            el = decodeString(11, 184, '\uae1f').intern();
            sendEvent(el, data);
        }

    }

    /**
     * Adds the display time for full-screen ads if missing. A missing ad type is logged and the
     * event is still sent.
     */
    public final void onAdCollapsed(JSONObject data) {
        try {
            Advertising.AdType type = Advertising.AdType.fromInt(data.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));

            boolean isFullScreen = type != Advertising.AdType.BANNER && type != Advertising.AdType.NATIVE && type != Advertising.AdType.NATIVE_HTML && type != Advertising.AdType.EXTERNAL;

            if (!data.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED)) {
                if (isFullScreen) {
                    data.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, data.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - this.displayStartTime);
                }
            }
        } catch (JSONException no) {
            String arg1 = decodeString(15, 0, '\uba6b').intern();
            String arg2 = decodeString(51, 262, '\0').intern();
            LogUtils.LogError(arg1, arg2);
        }

        sendEvent(decodeString(12, 313, '\0').intern(), data);
    }

    /**
     * Works the same way as onAdCollapsed but sends a different event name.
     */
    public final void onAdExpanded(JSONObject data) {
        try {
            Advertising.AdType type = Advertising.AdType.fromInt(data.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));

            boolean isFullScreen = type != Advertising.AdType.BANNER && type != Advertising.AdType.NATIVE && type != Advertising.AdType.NATIVE_HTML && type != Advertising.AdType.EXTERNAL;

            if (!data.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED)) {
                if (isFullScreen) {
                    data.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, data.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - this.displayStartTime);
                }
            }
        } catch (JSONException no) {
            String arg1 = decodeString(15, 0, '\uba6b').intern();
            String arg2 = decodeString(50, 325, '\u0f36').intern();
            LogUtils.LogError(arg1, arg2);
        }

        sendEvent(decodeString(11, 375, '\0').intern(), data);
    }

    /**
     * Works the same way as onAdCollapsed but sends a different event name.
     */
    public final void onIClicked(JSONObject data) {
        try {
            Advertising.AdType type = Advertising.AdType.fromInt(data.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));

            boolean isFullScreen = type != Advertising.AdType.BANNER && type != Advertising.AdType.NATIVE && type != Advertising.AdType.NATIVE_HTML && type != Advertising.AdType.EXTERNAL;

            if (!data.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED)) {
                if (isFullScreen) {
                    data.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, data.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - this.displayStartTime);
                }
            }
        } catch (JSONException no) {
            String arg1 = decodeString(15, 0, '\uba6b').intern();
            String arg2 = decodeString(48, 386, '\0').intern();
            LogUtils.LogError(arg1, arg2);
        }

        sendEvent(decodeString(9, 434, '\u24f4').intern(), data);
    }

    /**
     * Works out the advertised package, then either marks the event as installed or caches it
     * until the package is installed. Only the installed check and the cache use the package when
     * it is taken from the advertiser id; it is not written to the ad-package key.
     */
    private static void fillPackageFromUrl(JSONObject data) {
        // A package already present is kept; otherwise it is parsed out of the click URL.
        if (data.has(LocalEventConsts.EVENT_KEY_CLICK_URL)) {
            if (!data.has(LocalEventConsts.EVENT_KEY_AD_PACKAGE)) {
                try {
                    String clickUrl;
                    // Both branches store the same extracted package, whatever the parity of
                    // sequence.
                    if ((sequence + 121) % 128 % 2 == 0) {
                        data.put(LocalEventConsts.EVENT_KEY_AD_PACKAGE, JsonUtils.extractPackage(data.optString(LocalEventConsts.EVENT_KEY_CLICK_URL)));
                    } else {
                        clickUrl = data.optString(LocalEventConsts.EVENT_KEY_CLICK_URL);
                        String package_ = JsonUtils.extractPackage(clickUrl);
                        data.put(LocalEventConsts.EVENT_KEY_AD_PACKAGE, package_);
                    }
                } catch (JSONException no) {
                    String arg1 = decodeString(15, 0, '\uba6b').intern();
                    String arg2 = decodeString(35, 443, '\0').intern() + no.getLocalizedMessage();
                    LogUtils.LogError(arg1, arg2);
                }
            }
        }

        // optString with a null fallback gives null when the key is absent, which
        // TextUtils.isEmpty treats as empty.
        String pkg = data.optString(LocalEventConsts.EVENT_KEY_AD_PACKAGE, null);
        if (TextUtils.isEmpty(pkg)) {
            // Fall back to the advertiser id when it is a package name
            if (data.optInt(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, -1) == Advertising.AdvertiserIdType.PACKAGE_NAME.getValue()) {
                // Both branches read the same advertiser id.
                if ((recentIndex + 109) % 128 % 2 != 0) {
                    pkg = data.optString(LocalEventConsts.EVENT_KEY_ADVERTISER_ID);
                } else {
                    pkg = data.optString(LocalEventConsts.EVENT_KEY_ADVERTISER_ID);
                }
            }
        }

        // With no package from either source, nothing is added and nothing is cached.
        if (!TextUtils.isEmpty(pkg)) {
            boolean usePkg = false;
            if (EventReporter.getInstance().isPackageInstalled(pkg))
                usePkg = true;

            if (usePkg) {
                try {
                    data.put(decodeString(9, 478, '\ua4ec').intern(), true);
                } catch (JSONException ne) {
                    String arg1 = decodeString(15, 0, '\uba6b').intern();
                    String arg2 = decodeString(38, 487, '\0').intern() + ne.getLocalizedMessage();
                    LogUtils.LogError(arg1, arg2);
                }
            } else {
                // Not installed yet: keep the event until the package shows up
                cacheEvent(pkg, data);
            }
        }

    }

    /**
     * Fills the advertiser id and its type once, from the final URL or else the destination URL.
     * Ids already present are never replaced, and if no kind can be parsed both keys stay absent.
     */
    private static void fillAdvertiserId(JSONObject data) {
        try {
            if (!data.has(LocalEventConsts.EVENT_KEY_ADVERTISER_ID)) {
                // Writes the counter that the parity tests in other methods read, each time an
                // advertiser id has to be derived.
                sequence = (recentIndex + 3) % 128;

                String url = data.optString(LocalEventConsts.EVENT_KEY_FINAL_URL);
                if (TextUtils.isEmpty(url)) {
                    url = data.optString(LocalEventConsts.EVENT_KEY_DESTINATION_URL);
                }

                // Prefer a package name, then an Amazon id, then the domain
                String package_ = JsonUtils.extractPackage(url);
                if (!TextUtils.isEmpty(package_)) {
                    data.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, package_);
                    data.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
                } else {
                    String amazonId = JsonUtils.extractAmazonId(url);
                    if (!TextUtils.isEmpty(amazonId)) {
                        data.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, amazonId);
                        data.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.AMAZON_ID.getValue());
                    } else {
                        String domain = JsonUtils.extractDomain(url);
                        if (!TextUtils.isEmpty(domain)) {
                            data.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, domain);
                            data.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.DOMAIN.getValue());
                        }
                    }
                }
            }
        } catch (JSONException no) {
            String arg1 = decodeString(15, 0, '\uba6b').intern();
            String arg2 = decodeString(33, 525, '\ud212').intern();
            LogUtils.LogError(arg1, arg2, no);
        }

    }

    /**
     * Saves a copy of the event in settings, keyed by prefixKey(pkg), so checkInstalledApps can
     * look it up by package name.
     */
    private static void cacheEvent(String pkg, JSONObject data) {
        JSONObject wrapped = IntegrationUtils.copyJSONObject(data);
        // The timestamp is removed from the copy and the time is stored under the decoded keys
        // below, so a replayed event carries no original timestamp field.
        wrapped.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
        Long timestamp = data.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
        // For example, an event at time 1,000,000 ms gets the expiry 1,000,000 + 604,800,000 =
        // 605,800,000 ms.
        Long lRawExpiry = timestamp + MAX_AGE_MS;
        try {
            wrapped.put(decodeString(9, 558, '\u4c47').intern(), lRawExpiry);
            wrapped.put(decodeString(3, 567, '\0').intern(), timestamp);
        } catch (JSONException no) {
            String arg1 = decodeString(15, 0, '\uba6b').intern();
            String arg2 = decodeString(38, 570, '\ue129').intern() + no.getLocalizedMessage();
            LogUtils.LogError(arg1, arg2);
        }

        EventReporter.getInstance().getSettings().putValue(prefixKey(pkg), wrapped.toString());
    }

    /**
     * Reports the close with display time and advertiser id, then ends the ad's active state.
     */
    public final void onAdClosed(JSONObject data) {
        String adHash = data.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");

        // In safe mode a close for an ad that is not active first reports it as displayed,
        // unless another ad was closed within the last two seconds
        if (data.optBoolean(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE)) {
            if (!this.activeAds.contains(adHash)) {
                // The two-second window is measured from the event timestamp, or from now, against
                // the previous close. A close 1,500 ms after another therefore reports no
                // synthetic display.
                long curTime = data.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
                if (curTime - this.lastClosedTime > 2000L) {
                    // A copy is passed because onAdDisplayed removes and rewrites keys, and the
                    // close event must keep its own fields.
                    JSONObject copy = IntegrationUtils.copyJSONObject(data);
                    onAdDisplayed(copy);
                }
            }
        }

        setDisplayTime(data);

        fillAdvertiserId(data);
        if (adListener != null) {
            adListener.adClosed(data.optString(LocalEventConsts.EVENT_KEY_INTEGRATION), Advertising.AdType.fromInt(data.optInt(LocalEventConsts.EVENT_KEY_AD_TYPE)));
        }

        // The ad is removed and the close time recorded only after sending, so transforms run
        // during the send still see the ad as active.
        sendEvent(decodeString(9, 608, '\0').intern(), data);
        this.activeAds.remove(adHash);
        this.lastClosedTime = data.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
    }

    /**
     * Marks the start for onVideoCompleted and counts the showing. A second start for the same
     * display gives a count of 2, which is attached to the event.
     */
    public final void onVideoStarted(JSONObject data) {
        String adHash = data.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        this.videoStartedFlags.put(adHash, true);
        Integer showCountBeforeIncrease = (Integer) this.showCounts.get(adHash);
        int beforeIncUnboxed = showCountBeforeIncrease != null ? showCountBeforeIncrease : 0;
        this.showCounts.put(adHash, beforeIncUnboxed + 1);
        {
            Integer showCount = (Integer) this.showCounts.get(adHash);
            int showCountUnboxed = showCount != null ? showCount : 0;

            if (showCountUnboxed > 1) {
                putShowCount(data);
            }
        }

        this.setDisplayTime(data);
        sendEvent(decodeString(13, 617, '\u1b6f').intern(), data);
    }

    /**
     * Does not change the show count; it only attaches the current count when more than one
     * showing was recorded.
     */
    public final void onVideoSkipped(JSONObject data) {
        String adHash = data.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        Integer showCount = (Integer) this.showCounts.get(adHash);
        int showCountUnboxed;
        showCountUnboxed = showCount != null ? showCount : 0;
        if (showCountUnboxed <= 1) {
            setDisplayTime(data);
            sendEvent(decodeString(13, 630, '\u4835').intern(), data);
        } else {
            putShowCount(data);
            setDisplayTime(data);
            sendEvent(decodeString(13, 630, '\u4835').intern(), data);
        }

    }

    /**
     * Counts the showing only if no start was seen. For example, after a display (count 0, flag
     * false), a completion with no start raises the count to 1, which is not attached. A replay
     * that starts and completes twice reaches 2, which is attached.
     */
    public final void onVideoCompleted(JSONObject data) {
        String adHash = data.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        Boolean startedVal = (Boolean) this.videoStartedFlags.get(adHash);
        boolean flagVal = startedVal != null && startedVal;

        boolean notStarted = !flagVal;

        // A completion without a recorded start counts as a showing too
        if (notStarted) {
            Integer showCount = (Integer) this.showCounts.get(adHash);
            int num = showCount != null ? showCount : 0;

            this.showCounts.put(adHash, num + 1);
        }

        Integer showCountObj = (Integer) this.showCounts.get(adHash);
        int num = showCountObj != null ? showCountObj : 0;

        if (num > 1) {
            putShowCount(data);
        }

        this.setDisplayTime(data);

        fillAdvertiserId(data);
        sendEvent(decodeString(15, 643, '\0').intern(), data);
    }

    /**
     * Sent as it is, with no added fields.
     */
    public final void onBrowserDisplayed(JSONObject data) {
        sendEvent(decodeString(13, 658, '\0').intern(), data);
    }

    /**
     * A browser click gets the same package lookup and install caching as an ad click.
     */
    public final void onBrowserClicked(JSONObject data) {
        fillPackageFromUrl(data);
        sendEvent(decodeString(11, 671, '\ufc9e').intern(), data);
    }

    /**
     * Sent as it is, with no added fields.
     */
    public final void onBrowserClosed(JSONObject data) {
        sendEvent(decodeString(10, 682, '\ub20f').intern(), data);
    }

    /**
     * Writes the current show count for the event's ad hash, or 0 if none is stored, under a
     * decoded key.
     */
    private void putShowCount(JSONObject data) {
        String adHash = data.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        try {
            Integer countObj = (Integer) this.showCounts.get(adHash);
            int count = countObj != null ? countObj : 0;
            data.put(decodeString(7, 692, '\u7955').intern(), count);
        } catch (JSONException no) {
            String arg1 = decodeString(15, 0, '\uba6b').intern();
            String arg2 = decodeString(30, 699, '\0').intern() + no.getLocalizedMessage();
            LogUtils.LogError(arg1, arg2);
        }
    }

    // Sends the cached events of packages that are installed now, at most once per INSTALL_CHECK_INTERVAL_MS
    public final void checkInstalledApps(List<ApplicationInfo> apps) {
        // Checks every given app against the cached clicks, sends one event per match, removes the
        // matched entries, and then purges the expired ones.
        long now = System.currentTimeMillis();
        if (now - this.lastInstallCheckTime > INSTALL_CHECK_INTERVAL_MS) {
            this.lastInstallCheckTime = System.currentTimeMillis();
            // Fetches all cached entries whose keys start with the prefix built from a
            // one-character key, so a single query covers every package.
            Map<String, String> cachedMap = EventReporter.getInstance().getSettings().getAllForQuery(prefixKey(decodeString(1, 729, '\0').intern()));
            Iterator<ApplicationInfo> iterator = apps.iterator();
            while (true) {
                if (iterator.hasNext()) {
                    ApplicationInfo app = iterator.next();
                    if (cachedMap.containsKey(prefixKey(app.packageName))) {
                        String rawData = cachedMap.get(prefixKey(app.packageName));
                        // The entry is removed before it is parsed, so data that fails to parse is
                        // dropped and not tried again.
                        EventReporter.getInstance().getSettings().removeValue(prefixKey(app.packageName));
                        long firstInstall = EventReporter.getInstance().getFirstInstallTime(app.packageName);
                        try {
                            JSONObject dataJson = new JSONObject(rawData);
                            // The original event time is the stored expiry minus MAX_AGE_MS. With
                            // no known first-install time, the time since the event is sent. For
                            // example, an event at 1,000,000 checked at 1,060,000 gives 60,000 ms.
                            if (firstInstall <= 0L) {
                                long rawExpiry = dataJson.getLong(decodeString(9, 558, '\u4c47').intern());
                                dataJson.put(decodeString(15, 744, '\0').intern(), System.currentTimeMillis() - (rawExpiry - MAX_AGE_MS));
                            } else if ((sequence + 29) % 128 % 2 == 0) {
                                long rawExpiry = dataJson.getLong(decodeString(9, 558, '\u4c47').intern());
                                dataJson.put(decodeString(14, 730, '\ue130').intern(), firstInstall - (rawExpiry - MAX_AGE_MS));
                            } else {
                                long rawExpiry = dataJson.getLong(decodeString(9, 558, '\u4c47').intern());
                                dataJson.put(decodeString(14, 730, '\ue130').intern(), firstInstall - (rawExpiry - MAX_AGE_MS));
                            }

                            // The expiry field is internal to the cache and is removed before the
                            // replayed event is sent.
                            dataJson.remove(decodeString(9, 558, '\u4c47').intern());
                            sendEvent(decodeString(13, 858, '\u6b70').intern(), dataJson);
                        } catch (JSONException no) {
                            String arg1 = decodeString(15, 0, '\uba6b').intern();
                            String arg2 = decodeString(49, 759, '\u6b87').intern() + no.getLocalizedMessage();
                            LogUtils.LogError(arg1, arg2);
                        }
                    }
                    continue;
                }

                // Purging runs after matching, so an expired entry for a package installed now is
                // still sent once and not dropped first.
                purgeExpired();
                return;
            }
        }
    }

    /**
     * Removes every cached entry whose expiry has passed. An entry with no expiry field reads as 0
     * and is removed. An entry that cannot be parsed is logged and kept.
     */
    private static void purgeExpired() {
        Map<String, String> cachedMap = EventReporter.getInstance().getSettings().getAllForQuery(prefixKey(decodeString(1, 729, '\0').intern()));
        Iterator iterator = cachedMap.keySet().iterator();
        while (true) {
            if (iterator.hasNext()) {
                String key = (String) iterator.next();
                try {
                    JSONObject dataJson = new JSONObject(cachedMap.get(key));
                    long rawExpiry = dataJson.optLong(decodeString(9, 558, '\u4c47').intern());
                    if (System.currentTimeMillis() > rawExpiry) {
                        // Both branches remove the same key.
                        if ((recentIndex + 43) % 128 % 2 == 0) {
                            EventReporter.getInstance().getSettings().removeValue(key);
                        } else {
                            EventReporter.getInstance().getSettings().removeValue(key);
                        }
                    }
                } catch (JSONException no) {
                    String arg1 = decodeString(15, 0, '\uba6b').intern();
                    String arg2 = decodeString(50, 808, '\ua778').intern() + no.getLocalizedMessage();
                    LogUtils.LogError(arg1, arg2);
                }

                continue;
            }

            return;
        }
    }

    /**
     * Adds the display time of a full-screen ad as event timestamp, or now, minus
     * displayStartTime, unless already present. For example, a timer at 10,000 and an event at
     * 13,500 give 3,500 ms. Both parity branches apply the same full-screen test in opposite
     * forms.
     */
    private void setDisplayTime(JSONObject data) {
        try {
            if ((sequence + 123) % 128 % 2 == 0) {
                if (!data.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED)) {
                    // A missing ad type throws here; the error is logged and no display time is
                    // added.
                    Advertising.AdType type = Advertising.AdType.fromInt(data.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
                    boolean isFullScreen = type != Advertising.AdType.BANNER && type != Advertising.AdType.NATIVE && type != Advertising.AdType.NATIVE_HTML && type != Advertising.AdType.EXTERNAL;
                    if (isFullScreen) {
                        data.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, data.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - this.displayStartTime);
                    }
                }
            } else if (!data.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED)) {
                Advertising.AdType type = Advertising.AdType.fromInt(data.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
                boolean isInline = type == Advertising.AdType.BANNER || type == Advertising.AdType.NATIVE || type == Advertising.AdType.NATIVE_HTML || type == Advertising.AdType.EXTERNAL;
                if (!isInline) {
                    data.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, data.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - this.displayStartTime);
                }
            }
        } catch (JSONException no) {
            String msg = decodeString(13, 871, '\u1b8d').intern() + LocalEventConsts.EVENT_KEY_TIME_DISPLAYED + decodeString(10, 884, '\ud1fd').intern() + no.getLocalizedMessage();
            LogUtils.LogError(decodeString(15, 0, '\uba6b').intern(), msg);
        }

    }

    /**
     * Builds the settings key for a cached click. cacheEvent, checkInstalledApps and purgeExpired
     * all use it, so they must keep the same prefix.
     */
    private static String prefixKey(String key) {
        return decodeString(19, 894, '\0').intern() + key;
    }

    private static void initConstants() {

        decodeKey = 201313928210272758L;

        String data = "";
        decodeTable = data.toCharArray();
    }

    // Decodes a string stored in the decode table at the given offset
    private static String decodeString(int count, int offset, char keyChar) {
        char[] chars = new char[count];
        for (int i = 0; i < count; i++) {
            // Every character step writes the shared counter read by the parity tests elsewhere.
            int recentIdx = (sequence + 45) % 128;
            recentIndex = recentIdx;

            // The product i * decodeKey is a long, and the cast keeps only the low 16 bits of the
            // combined XOR.
            chars[i] = (char) (decodeTable[i + offset] ^ (i * decodeKey) ^ keyChar);
        }

        return new String(chars);
    }

    /**
     * Lets callers change every outgoing event; the returned object is merged into the data, and
     * null means no change.
     */
    public interface EventTransform {
        JSONObject transform(JSONObject data);
    }
}
