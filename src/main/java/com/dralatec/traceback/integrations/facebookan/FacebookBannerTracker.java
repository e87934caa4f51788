/*
 * Reports display and click events for Facebook Audience Network banner ads shown in WebViews. Two
 * LocalEventManager handlers react to integration display and click events. On display, the
 * handler wraps the AdView's listener, stores per-WebView state and posts a banner display event.
 * On click, the handler posts a click event for Facebook links. The wrapping listener posts a
 * click only when neither handler path has already accounted for it, and all three share maps
 * keyed by the WebView's hex hash code.
 */
package com.dralatec.traceback.integrations.facebookan;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class FacebookBannerTracker extends FacebookIntegration {

    /**
     * Copy of the last display event per WebView, minus its timestamp; the listener uses it as the
     * base for clicks it reports itself.
     */
    private Map<String, JSONObject> pendingAdInfo;
    /**
     * Last non-empty click URL seen per WebView; it is reset on each display and consumed by the
     * listener when it is an ad click URL.
     */
    private Map<String, String> clickUrls;
    /**
     * WebViews whose click was already posted by the click handler, so the listener's later
     * onAdClicked skips them instead of posting twice.
     */
    private Set<String> clickedViews;

    /**
     * Builds the descriptor handed to setupViewListeners; on a JSONException it logs and returns
     * whatever keys were already put.
     */
    private static JSONObject createAdInfo() {
        JSONObject adInfo = new JSONObject();
        try {
            adInfo.put(decryptString(15, 17, '\u1339').intern(), AdView.class.getName());
            adInfo.put(decryptString(14, 32, '\0').intern(), decryptString(16, 1, '\0').intern());
            adInfo.put(decryptString(10, 46, '\u2cfb').intern(), eventKeys);
            adInfo.put(decryptString(16, 56, '\0').intern(), true);
        } catch (JSONException e) {
            LogUtils.LogError(decryptString(29, 72, '\0').intern(), decryptString(29, 101, '\ub062').intern() + e + decryptString(3, 130, '\u22be').intern() + e.getLocalizedMessage());
        }
        return adInfo;
    }


    FacebookBannerTracker() {
        pendingAdInfo = new HashMap<>();
        clickUrls = new HashMap<>();
        clickedViews = new HashSet<>();

        IntegrationUtils.setupViewListeners(FacebookBannerTracker.createAdInfo());

        // The display handler expects the WebView as params[0]; failures while hooking the
        // listener are reported but do not stop the display event from being posted.
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + decryptString(1, 0, '\u60b0').intern() + decryptString(16, 1, '\0').intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject event, Object... params) {
                WebView webView = (WebView) getParam(0, params);
                try {
                    AdView adView = findAdView(webView);
                    if (adView != null) {
                        // The current listener is read by reflection from the first
                        // AdListener-typed field, and it is wrapped only if it is not already a
                        // ClickTrackingAdListener, so repeated displays never nest wrappers.
                        Field mAdListenerField = IntegrationUtils.getFirstFieldOfType(adView, AdListener.class);
                        mAdListenerField.setAccessible(true);
                        AdListener oldAdListener = (AdListener) mAdListenerField.get(adView);
                        if (!(oldAdListener instanceof ClickTrackingAdListener)) {
                            adView.setAdListener(new ClickTrackingAdListener(oldAdListener, webView));
                        }
                    }
                } catch (Exception e) {
                    IntegrationUtils.sendErrorForIntegration(decryptString(29, 72, '\0').intern(), decryptString(36, 133, '\u3035').intern() + e.getLocalizedMessage(), decryptString(8, 169, '\0').intern(), e);
                }
                // Resets the click state for this WebView so a new ad shown in a reused WebView
                // does not inherit an earlier URL or clicked flag.
                String webViewHash = Integer.toHexString(webView.hashCode());
                JSONObject lookupInfo = IntegrationUtils.copyJSONObject(event);
                lookupInfo.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
                pendingAdInfo.put(webViewHash, lookupInfo);
                clickUrls.remove(webViewHash);
                clickedViews.remove(webViewHash);
                jsonCache.remove(event.optString(LocalEventConsts.EVENT_KEY_AD_HASH));
                if (event.has(LocalEventConsts.EVENT_KEY_FINAL_URL) || event.has(LocalEventConsts.EVENT_KEY_DESTINATION_URL) || event.has(LocalEventConsts.EVENT_KEY_ADVERTISER_ID)) {
                    JSONObject cachedInfo = IntegrationUtils.copyJSONObject(event);
                    cachedInfo.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
                    jsonCache.put(event.optString(LocalEventConsts.EVENT_KEY_AD_HASH), cachedInfo);
                }
                if (jsonCache.get(event.optString(LocalEventConsts.EVENT_KEY_AD_HASH)) != null) {
                    IntegrationUtils.copyJSONEntries(event, jsonCache.get(event.optString(LocalEventConsts.EVENT_KEY_AD_HASH)));
                }
                LocalEventManager.post(
                        LocalEventConsts.EVENT_AD_DISPLAYED,
                        addAdInfo(event, Advertising.AdType.BANNER, getPlacementId(webView)));
            }
        });

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED + decryptString(1, 0, '\u60b0').intern() + decryptString(16, 1, '\0').intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject event, Object... params) {
                WebView webView = (WebView) getParam(0, params);
                String clickUrl = event.optString(LocalEventConsts.EVENT_KEY_CLICK_URL);
                String webViewHash = Integer.toHexString(webView.hashCode());
                // An empty click URL never overwrites a stored one.
                if (!TextUtils.isEmpty(clickUrl)) {
                    clickUrls.put(webViewHash, clickUrl);
                }
                // Only Facebook links are posted here; other clicks are left for the wrapping
                // listener to decide.
                if (isFacebookLink(clickUrl)) {
                    if (jsonCache.get(event.optString(LocalEventConsts.EVENT_KEY_AD_HASH)) != null) {
                        IntegrationUtils.copyJSONEntries(event, jsonCache.get(event.optString(LocalEventConsts.EVENT_KEY_AD_HASH)));
                    }
                    LocalEventManager.post(
                            LocalEventConsts.EVENT_AD_CLICKED,
                            addAdInfo(event, Advertising.AdType.BANNER, getPlacementId(webView)));
                    // Marked after posting so the listener's deferred check sees it and returns
                    // early.
                    clickedViews.add(webViewHash);
                }
            }
        });
    }


    /**
     * Returns a fixed string when the WebView has no AdView ancestor. It falls back to
     * findPlacementId when the loaded SDK lacks AdView.getPlacementId, which surfaces as
     * NoSuchMethodError.
     */
    private String getPlacementId(WebView webView) {
        AdView adView = findAdView(webView);
        if (adView == null) {
            return decryptString(5, 177, '\0').intern();
        }

        String placementId;

        try {
            placementId = adView.getPlacementId();
        } catch (NoSuchMethodError e) {
            return findPlacementId(adView);
        }

        return placementId;
    }


    /**
     * Walks up the parent chain and stops with null once a parent is not a View, for example at
     * the view hierarchy root.
     */
    private static AdView findAdView(WebView webView) {
        View cur = webView;
        while (cur != null) {
            if (cur instanceof AdView) {
                return (AdView) cur;
            }
            cur = cur.getParent() instanceof View ? (View) cur.getParent() : null;
        }
        return null;
    }

    // Decodes an obfuscated string stored in keyTable.
    private static String decryptString(int length, int index, char l) {
        char[] buf = new char[length];
        int i = 0;
        while (i < length) {
            buf[i] = (char) (keyTable[(int)(index + i)] ^ (long)(i * keyMultiplier) ^ l);
            i += 1;
        }
        return new String(buf);
    }


    // FIELDS
    private static char[] keyTable = {};
    private static long keyMultiplier = 2234413452562451204L;


    /**
     * Forwards every callback to the original listener when there is one. It holds the WebView
     * only weakly, so the wrapper does not keep a detached WebView alive.
     */
    final class ClickTrackingAdListener implements com.facebook.ads.AdListener {

        public ClickTrackingAdListener(AdListener delegate, WebView webView) {
            this.delegate = delegate;
            this.webViewRef = new WeakReference<>(webView);
        }


        @Override
        public void onError(Ad ad, AdError adError) {
            if (delegate != null) {
                delegate.onError(ad, adError);
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            if (delegate != null) {
                delegate.onAdLoaded(ad);
            }
        }

        @Override
        public void onAdClicked(final Ad ad) {
            // The click check is deferred to the main looper, so the delegate's onAdClicked below
            // runs before it, and it can see clickedViews or clickUrls updates made by the click
            // handler in the meantime.
            new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
                private static final long STRING_KEY = -7355861846094133918L;

                @Override
                public void safeRun() {
                    try {
                        WebView webView = webViewRef.get();
                        // The WebView may have been collected since the click; then nothing is
                        // posted.
                        if (webView == null) {
                            return;
                        }
                        String webViewId = Integer.toHexString(webView.hashCode());
                        if (getOuter().clickedViews.contains(webViewId)) {
                            return;
                        }
                        // A stored URL that isActually an ad click URL is removed and not
                        // reported, so only the next click without such a URL falls through to
                        // posting.
                        if (isAdClickUrl(getOuter().clickUrls.get(webViewId))) {
                            getOuter().clickUrls.remove(webViewId);
                            return;
                        }
                        // A copy is taken so the added click keys do not leak into the stored
                        // display info for later clicks.
                        JSONObject clickData = IntegrationUtils.copyJSONObject(getOuter().pendingAdInfo.get(webViewId));
                        try {
                            clickData.put(LocalEventConsts.EVENT_KEY_CLICK_SOURCE, decodeString("").intern());
                            clickData.put(LocalEventConsts.EVENT_KEY_CLICK_URL, getOuter().clickUrls.get(webViewId));
                        } catch (JSONException ignored) {
                        }
                        if (getOuter().jsonCache.get(clickData.optString(LocalEventConsts.EVENT_KEY_AD_HASH)) != null) {
                            IntegrationUtils.copyJSONEntries(clickData, getOuter().jsonCache.get(clickData.optString(LocalEventConsts.EVENT_KEY_AD_HASH)));
                        }
                        LocalEventManager.post(
                                LocalEventConsts.EVENT_AD_CLICKED,
                                getOuter().addAdInfo(clickData, Advertising.AdType.BANNER, getOuter().getPlacementId(webView)));
                    } catch (Exception e) {
                        IntegrationUtils.sendErrorForIntegration(decodeString("").intern(), decodeString("").intern() + e.getLocalizedMessage(), decodeString("").intern(), e);
                    }
                }

                // Decodes an obfuscated string whose first char is the key.
                private String decodeString(String encoded) {
                    char[] chars = encoded.toCharArray();
                    char key = chars[0];
                    char[] result = new char[chars.length - 1];
                    for (int i = 1; i < chars.length; i++) {
                        result[i - 1] = (char) (chars[i] ^ i * key ^ STRING_KEY);
                    }
                    return new String(result);
                }
            });
            if (delegate != null) {
                delegate.onAdClicked(ad);
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            if (delegate != null) {
                delegate.onLoggingImpression(ad);
            }
        }

        /**
         * Null when the AdView had no listener before wrapping; every override checks it before
         * forwarding.
         */
        private AdListener delegate;
        private WeakReference<WebView> webViewRef;
        /**
         * Lets the anonymous runnable reach the tracker's shared maps and helpers.
         */
        final FacebookBannerTracker getOuter() {
            return FacebookBannerTracker.this;
        }
    }
}
