/*
 * Turns internal display and click events for ads shown in MRAID web views into public ad display,
 * click, impression-extra and close events posted on LocalEventManager. The constructor registers
 * two LocalEvent handlers. Each one uses reflection to find the MRAIDView held by the WebView,
 * classifies it as interstitial or banner, and reads ImpressionOptions through the view's listener
 * to get the tag, network and creative type. Display handling stores the latest interstitial's
 * state in the tracker's fields and banner extras in weak maps keyed by WebView; click handling
 * reads that state, so extras attach only after a matching display. For interstitials the view's
 * listener is replaced with MraidListenerWrapper, which posts the close event from the stored
 * state.
 */
package com.dralatec.traceback.integrations.heyzap;

import android.webkit.WebView;

import com.heyzap.common.lifecycle.ImpressionOptions;
import com.heyzap.internal.Constants;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.nexage.sourcekit.mraid.MRAIDBanner;
import org.nexage.sourcekit.mraid.MRAIDInterstitial;
import org.nexage.sourcekit.mraid.MRAIDView;
import org.nexage.sourcekit.mraid.MRAIDViewListener;

final class HeyzapAdTracker extends HeyzapIntegrationBase {
    /**
     * Set false on each interstitial display and true once the wrapper posts a close, so repeated
     * close callbacks for one display yield one close event.
     */
    private boolean closed;
    /**
     * These interstitial fields hold only the most recent display; a second interstitial display
     * overwrites them, so a later close describes the last one displayed.
     */
    private String tag;
    private Advertising.CreativeType creativeType;
    private String network;
    private JSONObject interstitialExtras;
    /**
     * Weak keys let an entry drop once its WebView is otherwise unreachable, with no explicit
     * removal.
     */
    private WeakHashMap<WebView, JSONObject> bannerExtras;
    /**
     * Holds the last-touch timestamp that was current when a click was last counted for that view,
     * not the moment of the click itself.
     */
    private WeakHashMap<WebView, Long> lastClickTimes;
    /**
     * Display JSON with impression-extra entries removed; serves as the base that each close event
     * copies.
     */
    private JSONObject impressionJson;

    HeyzapAdTracker(HeyzapListener listener) {
        super(listener);

        // Same registration as setupListeners, done once at construction.
        IntegrationUtils.setupViewListeners(buildViewJson());

        bannerExtras = new WeakHashMap<WebView, JSONObject>();
        lastClickTimes = new WeakHashMap<WebView, Long>();
        // Uses the same suffix as the click handler below, so both handlers bind to the same
        // integration's events.
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + decodeString('\u1ae9', 1, 0).intern() + decodeString('\0', 19, 1).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject json, Object... args) {
                // The first event argument must be a WebView, or the cast throws.
                WebView wv = (WebView) getParam(0, args);

                Advertising.AdType adType = null;
                // A null or unrecognised view leaves adType null, and the event is then dropped.
                MRAIDView adView = findMraidView(wv);
                if (adView instanceof MRAIDInterstitial) {
                    adType = Advertising.AdType.INTERSTITIAL;
                } else if (adView instanceof MRAIDBanner) {
                    adType = Advertising.AdType.BANNER;
                }

                if (adType != null) {
                    ImpressionOptions impOpts = findImpressionOptions(adView);

                    String tag = null;
                    if (impOpts != null)
                        tag = impOpts.getTag();

                    // With no ImpressionOptions, both network and creative type stay null.
                    String network = resolveNetworkName(impOpts);
                    Advertising.CreativeType creativeType = toCreativeType(impOpts);

                    // The ad hash is stripped so that merging these extras into later click or
                    // close events does not overwrite their own hash.
                    JSONObject extra = IntegrationUtils.copyJSONObject(json, true);
                    extra.remove(LocalEventConsts.EVENT_KEY_AD_HASH);
                    if (adType == Advertising.AdType.INTERSTITIAL) {
                        closed = false;

                        HeyzapAdTracker.this.network = network;
                        HeyzapAdTracker.this.creativeType = creativeType;
                        HeyzapAdTracker.this.tag = tag;
                        HeyzapAdTracker.this.impressionJson = IntegrationUtils.copyJSONObject(json, true);
                        IntegrationUtils.removeImpExtraEnrtiesFromJson(HeyzapAdTracker.this.impressionJson);
                        interstitialExtras = extra;

                        // Wrapping is skipped when the listener is already a MraidListenerWrapper,
                        // so showing the same view again does not nest wrappers.
                        Field listenerField = IntegrationUtils.getField(MRAIDView.class,
                                IntegrationUtils.createFieldDefBuilder()
                                        .setTypeToFind(MRAIDViewListener.class).build()
                        );
                        if (listenerField != null && adView != null) {
                            try {
                                MRAIDViewListener listener = (MRAIDViewListener) listenerField.get(adView);
                                if (listener != null) {
                                    if (!(listener instanceof MraidListenerWrapper)) {
                                        listenerField.set(adView, new MraidListenerWrapper(listener));
                                    }
                                }
                            } catch (IllegalAccessException e) {
                                IntegrationUtils.sendErrorForIntegration(decodeString('\0', 26, 114).intern(), decodeString('\u91f0', 33, 321).intern(), decodeString('\u7344', 6, 244).intern(), e);
                            }
                        }

                        try {
                            // The enclosing class name of the WebView's class is added only to the
                            // interstitial JSON; a JSONException is ignored and the events are
                            // still posted.
                            json.put(decodeString('\0', 4, 172).intern(), wv.getClass().getEnclosingClass().getName());
                        } catch (JSONException ignored) {
                        }
                    } else { // BANNER
                        bannerExtras.put(wv, extra);
                    }

                    // The display event gets a copy, so the impression-extra post below can hand
                    // over the original json object.
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, addEventParams(
                            IntegrationUtils.copyJSONObject(json), tag, adType, creativeType, network));
                    if (adType == Advertising.AdType.INTERSTITIAL) {
                        LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA, addEventParams(
                                json, tag, adType, creativeType, network));
                    }
                }
            }
        });

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED + decodeString('\u1ae9', 1, 0).intern() + decodeString('\0', 19, 1).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject json, Object... args) {
                WebView wv = (WebView) getParam(0, args);

                // Clicks whose URL fails the filter are dropped before any reflection work.
                if (!isValidClickUrl(json))
                    return;

                Advertising.AdType adType = null;
                MRAIDView adView = findMraidView(wv);
                if (adView instanceof MRAIDInterstitial) {
                    adType = Advertising.AdType.INTERSTITIAL;
                } else if (adView instanceof MRAIDBanner) {
                    adType = Advertising.AdType.BANNER;
                }

                if (adType != null) {
                    ImpressionOptions impOpts = findImpressionOptions(adView);

                    String tag = null;
                    if (impOpts != null)
                        tag = impOpts.getTag();

                    String network = resolveNetworkName(impOpts);
                    Advertising.CreativeType creativeType = toCreativeType(impOpts);

                    // Counts a click only after a new touch. Example: stored 1000, last touch
                    // 1000, so 1000 < 1000 fails and EVENT_CLICK_EXTRA is posted without extras;
                    // after a touch at 1500, 1000 < 1500 holds, extras are merged,
                    // EVENT_AD_CLICKED is posted, and 1500 is stored.
                    Long lastClickDate = lastClickTimes.get(wv);
                    long lastTouchDate = IntegrationUtils.getLastTouch().optLong(decodeString('\ud327', 1, 176).intern());
                    // copy extra data only if the last touch is more recent than the last click
                    String clickEvent = LocalEventConsts.EVENT_AD_CLICKED;
                    if (lastClickDate == null || lastClickDate < lastTouchDate) {
                        // Interstitials share one extras object; banners use their own view's
                        // entry, which is null if no display was seen for that view.
                        IntegrationUtils.copyJSONEntries(json, adType == Advertising.AdType.INTERSTITIAL ? interstitialExtras : bannerExtras.get(wv));
                        lastClickTimes.put(wv, lastTouchDate);
                    } else {
                        clickEvent = LocalEventConsts.EVENT_CLICK_EXTRA;
                    }

                    LocalEventManager.post(clickEvent, addEventParams(
                            json, tag, adType, creativeType, network));
                }
            }
        });
    }

    @Override
    final void setupListeners() {
        IntegrationUtils.setupViewListeners(buildViewJson());
    }

    /**
     * Builds the view-listener spec: the WebView class name, two string entries, a true flag and
     * the integration's pending JS. On a JSONException the error is logged and the partly filled
     * object is returned.
     */
    private JSONObject buildViewJson() {
        JSONObject view = new JSONObject();
        try {
            view.put(decodeString('\0', 15, 20).intern(), WebView.class.getName());
            view.put(decodeString('\uec85', 13, 35).intern(), decodeString('\u5f08', 26, 48).intern());
            view.put(decodeString('\u546a', 14, 74).intern(), decodeString('\0', 19, 1).intern());
            view.put(decodeString('\0', 16, 88).intern(), true);
            view.put(decodeString('\ucbce', 10, 104).intern(), getIntegration().getPendingJs());
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\0', 26, 114).intern(), decodeString('\0', 29, 140).intern() + e + decodeString('\u265a', 3, 169).intern() + e.getLocalizedMessage());
        }

        return view;
    }

    /**
     * Rejects one exact URL, and for URLs starting with a short prefix, accepts only those that
     * also start with a longer prefix. Every other URL, including the empty string optString
     * returns for a missing key, is accepted, as is any case that throws.
     */
    private static boolean isValidClickUrl(JSONObject ev) {
        try {
            String url = ev.optString(LocalEventConsts.EVENT_KEY_CLICK_URL);
            if (url != null) {
                if (url.equals(decodeString('\0', 29, 177).intern()))
                    return false;
                if (url.startsWith(decodeString('\0', 5, 206).intern()))
                    return url.startsWith(decodeString('\u2a42', 12, 211).intern());
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString('\0', 26, 114).intern(), decodeString('\u4f97', 21, 223).intern(), decodeString('\u7344', 6, 244).intern(), e);
        }

        return true;
    }

    /**
     * Reads whichever field of the WebView's class getField matches for type MRAIDView; returns
     * null when there is no such field or the read fails, reporting the failure.
     */
    private static MRAIDView findMraidView(WebView wv) {
        FieldDefinition adViewFldDef = IntegrationUtils.createFieldDefBuilder()
                .setTypeToFind(MRAIDView.class).build();
        Field adViewFld = IntegrationUtils.getField(wv.getClass(), adViewFldDef);
        if (adViewFld != null) {
            try {
                return (MRAIDView) adViewFld.get(wv);
            } catch (IllegalAccessException e) {
                IntegrationUtils.sendErrorForIntegration(decodeString('\0', 26, 114).intern(), decodeString('\uf7f1', 21, 250).intern(), decodeString('\u7344', 6, 244).intern(), e);
            }
        }

        return null;
    }

    /**
     * Follows three reflective hops: view to listener, listener to context object, context to
     * ImpressionOptions, searching superclasses on the last hop. A wrapper is unwrapped first, so
     * the original listener's fields are read.
     */
    private static ImpressionOptions findImpressionOptions(MRAIDView adView) {
        ImpressionOptions impOpts = null;

        try {
            Field listenerField = IntegrationUtils.getField(MRAIDView.class,
                    IntegrationUtils.createFieldDefBuilder()
                            .setTypeToFind(MRAIDViewListener.class).build()
            );
            if (listenerField != null && adView != null) {
                MRAIDViewListener listener = (MRAIDViewListener) listenerField.get(adView);
                if (listener != null) {
                    if (listener instanceof MraidListenerWrapper)
                        listener = ((MraidListenerWrapper)listener).getListener();
                }

                if (listener != null) {
                    FieldDefinition contextFldDef = IntegrationUtils.createFieldDefBuilder()
                            .setTypeToFind(Object.class).searchForExactType(false).build();
                    // If getField finds no field here, the call throws; the catch below reports it
                    // and leaves impOpts null.
                    Object context = IntegrationUtils.getField(listener.getClass(), contextFldDef).get(listener);
                    if (context != null) {
                        FieldDefinition impOptsFldDef = IntegrationUtils.createFieldDefBuilder()
                                .setTypeToFind(ImpressionOptions.class).searchInSuperclass(true).build();
                        impOpts = (ImpressionOptions) IntegrationUtils.getField(context.getClass(), impOptsFldDef).get(context);
                    }
                }
            }
        }
        catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString('\0', 26, 114).intern(), decodeString('\0', 31, 271).intern(), decodeString('\u7344', 6, 244).intern(), e);
        }

        return impOpts;
    }

    /**
     * Maps the options to one of two short network names depending on whether getNetwork equals a
     * fixed string; the comparison starts from the constant, so a null network picks the second
     * name. Returns null when there are no options.
     */
    private static String resolveNetworkName(ImpressionOptions impops) {
        String network = null;

        if (impops != null) {
            if(decodeString('\0', 15, 302).intern().equals(impops.getNetwork())) {
                network = decodeString('\u9c1a', 2, 317).intern();
            }
            else {
                network = decodeString('\u8a7a', 2, 319).intern();
            }
        }

        return network;
    }

    /**
     * Only STATIC and VIDEO map across; any other value, or missing options, gives null.
     */
    private static Advertising.CreativeType toCreativeType(ImpressionOptions impops) {
        Advertising.CreativeType creativeType = null;

        if (impops != null) {
            Constants.CreativeType ct = impops.getCreativeType();
            if (ct == Constants.CreativeType.STATIC) {
                creativeType = Advertising.CreativeType.STATIC;

            } else if (ct == Constants.CreativeType.VIDEO) {
                creativeType = Advertising.CreativeType.VIDEO;
            }
        }

        return creativeType;
    }

    /**
     * Passes each callback to the wrapped listener when it is non-null; close first posts the
     * tracker's interstitial close event.
     */
    final class MraidListenerWrapper implements MRAIDViewListener {
        private int[] cipherKey = {};
        private MRAIDViewListener listener;
        MraidListenerWrapper(MRAIDViewListener listener) { this.listener = listener; }

        public MRAIDViewListener getListener() { return listener; }

        @Override public void mraidViewLoaded(MRAIDView mraidView) {
            if (listener != null) listener.mraidViewLoaded(mraidView);
        }
        @Override public void mraidViewExpand(MRAIDView mraidView) {
            if (listener != null) listener.mraidViewExpand(mraidView);
        }

        @Override
        public void mraidViewClose(MRAIDView mraidView) {
            try {
                // Copies on every call, so merging extras never changes the stored impression
                // JSON.
                JSONObject interstitialJson = IntegrationUtils.copyJSONObject(impressionJson);
                // the close event is posted only once per displayed interstitial
                if (!closed) {
                    if (interstitialExtras != null)
                        IntegrationUtils.copyJSONEntries(interstitialJson, interstitialExtras);
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, addEventParams(
                            interstitialJson, tag, Advertising.AdType.INTERSTITIAL, creativeType, network));
                    closed = true;
                }
            }
            catch (Exception e) {
                // Errors are reported and swallowed, so the wrapped listener still receives the
                // close callback below.
                IntegrationUtils.sendErrorForIntegration(decodeListenerString(new int[]{}, 26).intern(), decodeListenerString(new int[]{}, 39).intern(), decodeListenerString(new int[]{}, 6).intern(), e);
            }

            // The delegate is called after the close event is posted.
            if (listener != null) listener.mraidViewClose(mraidView);
        }

        @Override
        public boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY) {
            if (listener != null) listener.mraidViewResize(mraidView, width, height, offsetX, offsetY);
            return false;
        }

        // unpacks two chars per int and deciphers them four at a time
        private String decodeListenerString(int[] data, int length) {
            char[] block = new char[4];
            // Each int yields two chars, so the buffer is twice the input length and `length`
            // trims the result; for example, 4 ints give 8 chars, and a length of 6 keeps the
            // first 6. Ints are consumed in pairs.
            char[] chars = new char[data.length << 1];
            // A clone, so whatever processBlock does to its key array never touches cipherKey.
            int[] key = (int[]) cipherKey.clone();
            int i = 0;
            while (i < data.length) {
                block[0] = (char) (data[i] >> 16);
                block[1] = (char) data[i];
                block[2] = (char) (data[i + 1] >> 16);
                block[3] = (char) data[i + 1];
                BlowfishCipher.processBlock(block, key, false);
                chars[i << 1] = block[0];
                chars[(i << 1) + 1] = block[1];
                chars[(i << 1) + 2] = block[2];
                chars[(i << 1) + 3] = block[3];
                i += 2;
            }
            return new String(chars, 0, length);
        }
    }

    /**
     * keyChars is a shared table that callers index by offset; keyMask is the per-position
     * multiplier in decodeString.
     */
    private static char[] keyChars = {};private static long keyMask = -3890086304180196730L;

    /**
     * Each output char is seed XOR the low 16 bits of keyMask*i XOR keyChars[offset+i]; at i = 0
     * the product is 0, so the first char depends only on the seed and the table entry. Callers
     * pass distinct offsets into the shared table.
     */
    private static String decodeString(char seed,int length,int offset){char[] chars=new char[length];int i=0;while(i<length){chars[i]=(char)(seed^(keyMask*i)^keyChars[offset+i]);i++;}return new String(chars);}}
