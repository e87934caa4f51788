/*
 * Hooks Facebook native ads so their impressions and clicks become local ad events. On
 * construction, a task on the main looper finds a static WeakHashMap of views to ads, held on
 * NativeAd or on the class of one of its fields. It swaps that map for a subclass whose put wraps
 * the listener of each ad being registered. Wrapping works through reflection, either by scanning
 * from the ad or through a cached AdListener field. ForwardingAdListener passes every callback on
 * to the original listener and posts displayed and clicked events, keyed by the ad's hex hash,
 * sharing URL details through jsonCache.
 */
package com.dralatec.traceback.integrations.facebookan;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.IntegrationUtils.FieldGetter;
import com.dralatec.traceback.IntegrationUtils.ObjectField;
import com.dralatec.traceback.IntegrationUtils.ObjectFieldChecker;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.SafeRunnable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Tracks impressions and clicks of Facebook native ads by hooking the SDK's internal
 * view-to-ad map and wrapping the ads' listeners.
 */
class NativeAdTracker extends FacebookIntegration {
    /**
     * The AdListener field is resolved from the first ad wrapped this way and reused for every
     * later ad; it is read and written under the class lock.
     */
    private static Field adListenerField;
    private static final char[] STRING_TABLE = {};
    private static final long STRING_TABLE_KEY = -7903706479750414144L;
    private static final long MAP_HOOK_STRING_KEY = 1732088990490635741L;
    private static final long URI_CHECK_STRING_KEY = -7496469219798993805L;
    private static final long LISTENER_STRING_KEY = -2048468851378848897L;

    /**
     * The hook is installed later, on the main looper. Any failure, including a null field or a
     * null map (both end in a NullPointerException), is reported once from the catch block and
     * leaves the SDK's map untouched.
     */
    NativeAdTracker() {
        Handler handle = new Handler(Looper.getMainLooper());
        handle.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                try {
                    final Field adsCacheField = findInternalMapField();
                    adsCacheField.setAccessible(true);
                    @SuppressWarnings({"unchecked", "raw"})
                    final WeakHashMap<View, WeakReference<NativeAd>> adsCache = (WeakHashMap<View, WeakReference<NativeAd>>) adsCacheField.get(null);
                    // The replacement map keeps the existing entries through the copy constructor.
                    // It is written with a null receiver because the field is static.
                    adsCacheField.set(null, new WeakHashMap<View, WeakReference<NativeAd>>(adsCache) {
                        @Override
                        public WeakReference<NativeAd> put(View key, WeakReference<NativeAd> value) {
                            // A null reference, or a reference already cleared, is stored
                            // unchanged with no tracking.
                            if (value != null) {
                                Object internalAd = value.get();
                                NativeAd ad = null;
                                if (internalAd != null) {
                                    if (internalAd instanceof NativeAd) {
                                        ad = (NativeAd) internalAd;
                                    } else {
                                        // The value may be an internal ad object rather than a
                                        // NativeAd. In that case its fields are searched for one
                                        // whose declared type is exactly NativeAd.
                                        ObjectField adField = IntegrationUtils.getObjectField(internalAd, new ObjectFieldChecker() {
                                            @Override
                                            public boolean check(ObjectField field) {
                                                return field.getField().getType().equals(NativeAd.class);
                                            }
                                        }, new FieldGetter() {
                                            @Override
                                            public Field[] get(Object obj) {
                                                return IntegrationUtils.getFields(obj, true);
                                            }
                                        }, Arrays.asList(decodeString('\0', 193, 17).intern()), 2);
                                        if (adField != null) {
                                            ad = (NativeAd) adField.getValue();
                                        }
                                    }

                                    if (ad != null) {
                                        final NativeAd trackedAd = ad;
                                        // A false result triggers one retry posted to the current
                                        // thread's looper. That result covers no internal ad yet,
                                        // an already wrapped listener, or a failure. The retry's
                                        // own result is ignored.
                                        if (!NativeAdTracker.this.installListener(trackedAd)) {
                                            new Handler().post(new SafeRunnable() {
                                                @Override
                                                public void safeRun() {
                                                    NativeAdTracker.this.installListener(trackedAd);
                                                }
                                            });
                                        }
                                    }
                                }
                            }

                            // The entry is always stored as the SDK intended, whether or not
                            // tracking succeeded.
                            return super.put(key, value);
                        }
                    });
                } catch (Exception ex) {
                    IntegrationUtils.sendErrorForIntegration(xorDecode("", MAP_HOOK_STRING_KEY).intern(), xorDecode("", MAP_HOOK_STRING_KEY).intern(), xorDecode("", MAP_HOOK_STRING_KEY).intern(), ex);
                }
            }
        });
    }

    private static Field findInternalMapField() {
        Field adsCacheField = null;

        try {
            // The lookup goes first to a WeakHashMap-typed field on NativeAd, passing
            // Modifier.STATIC, since the map is later read and written with a null receiver.
            adsCacheField = IntegrationUtils.getFirstFieldOfType(NativeAd.class, WeakHashMap.class, Modifier.STATIC, 0);
            if (adsCacheField != null) {
                return adsCacheField;
            }

            // As a fallback, the first Object-typed field of NativeAd is taken, and its declared
            // type, not the runtime class of its value, is searched for the static map.
            Field internalNativeAdField = IntegrationUtils.getFirstFieldOfType(NativeAd.class, Object.class, false);

            if (internalNativeAdField != null) {
                return IntegrationUtils.getFirstFieldOfType(internalNativeAdField.getType(), WeakHashMap.class, Modifier.STATIC, 0);
            }

            // A null return makes setAccessible in the constructor throw, so the hook is skipped
            // and reported there.
            return null;
        } catch (Exception ex) {
            IntegrationUtils.sendErrorForIntegration(decodeString('\uf8e9', 0, 29).intern(), decodeString('\0', 29, 25).intern(), decodeString('\0', 54, 8).intern(), ex);
            return null;
        }
    }

    /**
     * Returns true only when a new ForwardingAdListener was installed.
     */
    final boolean installListener(NativeAd ad) {
        boolean hasInternalAd;
        try {
            // Throwable is caught rather than Exception so that errors from this call, not only
            // exceptions, fall back to the field-based wrapping.
            hasInternalAd = ad.getInternalNativeAd() != null;
        } catch (Throwable ignored) {
            return wrapListenerField(ad);
        }

        // No internal ad yet means nothing to scan. The false result lets the map hook retry
        // later.
        if (!hasInternalAd) {
            return false;
        }

        try {
            return wrapListenerByScan(ad);
        } catch (Throwable ignored) {
            return wrapListenerField(ad);
        }
    }

    /**
     * Wraps through the AdListener field of the ad's class and installs the wrapper with
     * setAdListener.
     */
    private boolean wrapListenerField(NativeAd ad) {
        try {
            // If the lookup returns null, setAccessible throws inside the try. The cache stays
            // null, so the next call looks it up again.
            synchronized (NativeAdTracker.class) {
                if (adListenerField == null) {
                    adListenerField = IntegrationUtils.getFirstFieldOfType(ad, AdListener.class);
                    adListenerField.setAccessible(true);
                }
            }

            final AdListener original = (AdListener) adListenerField.get(ad);
            // An existing ForwardingAdListener is left alone, so an ad is never wrapped twice and
            // never reports each event twice. That case returns false.
            if (!(original instanceof ForwardingAdListener)) {
                ad.setAdListener(new ForwardingAdListener(original));
                return true;
            }
        } catch (Exception ex) {
            IntegrationUtils.sendErrorForIntegration(decodeString('\uf8e9', 0, 29).intern(), decodeString('\0', 116, 34).intern(), decodeString('\0', 54, 8).intern(), ex);
        }
        
        return false;
    }

    private boolean wrapListenerByScan(final NativeAd ad) {
        try {
            // IntegrationUtils.getObjectField is asked, starting from ad, for a field whose
            // declared type equals AdListener exactly. A field declared as a subtype does not
            // match.
            ObjectField listenerField = IntegrationUtils.getObjectField(ad, new ObjectFieldChecker() {
                @Override
                public boolean check(ObjectField objectField) {
                    return objectField.getField().getType().equals(AdListener.class);
                }
            }, new FieldGetter() {
                @Override
                public Field[] get(Object obj) {
                    return IntegrationUtils.getFields(obj, true);
                }
            }, Arrays.asList(decodeString('\0', 193, 17).intern()), 3);

            if (listenerField != null) {
                listenerField.getField().setAccessible(true);

                // The original may be null. ForwardingAdListener then only tracks and forwards
                // nothing.
                final AdListener original = (AdListener) listenerField.getValue();
                if (!(original instanceof ForwardingAdListener)) {
                    listenerField.setValue(new ForwardingAdListener(original));
                    return true;
                }
            }
        } catch (Exception ex) {
            IntegrationUtils.sendErrorForIntegration(decodeString('\uf8e9', 0, 29).intern(), decodeString('\0', 150, 43).intern(), decodeString('\0', 54, 8).intern(), ex);
        }

        return false;
    }

    /**
     * Builds a JSON object holding only the ad's identity hash in hex. For example, a hashCode of
     * 255 gives "ff". This string is the key into jsonCache for both impressions and clicks.
     */
    private static JSONObject describeAd(NativeAd ad) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(LocalEventConsts.EVENT_KEY_AD_HASH, Integer.toHexString(ad.hashCode()));
        } catch (Exception ex) {
            IntegrationUtils.sendErrorForIntegration(decodeString('\uf8e9', 0, 29).intern(), decodeString('\uc713', 210, 40).intern(), decodeString('\0', 54, 8).intern(), ex);
        }
        return obj;
    }

    // Decodes a slice of the encoded string table.
    private static String decodeString(char mask, int offset, int length) {
        // Each output char is STRING_TABLE[offset + i] ^ (i * STRING_TABLE_KEY) ^ mask, cut to its
        // low 16 bits. At i = 0 the key term is zero, so the first char is only the table char XOR
        // mask. The range offset to offset + length - 1 must lie inside the table.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (STRING_TABLE[offset + i] ^ i * STRING_TABLE_KEY ^ mask);
        }
        return new String(chars);
    }

    // Decodes a string whose first char is the seed for the remaining chars.
    private static String xorDecode(String encoded, long key) {
        // Output is one char shorter than the input. Char i becomes chars[i] ^ (i * seed) ^ key,
        // and only the low 16 bits survive the cast. So a 5-char input yields 4 chars.
        char[] chars = encoded.toCharArray();
        char seed = chars[0];
        char[] decoded = new char[chars.length - 1];
        for (int i = 1; i < chars.length; i++) {
            decoded[i - 1] = (char) (chars[i] ^ i * seed ^ key);
        }
        return new String(decoded);
    }

    /**
     * It is an inner class, so each wrapper can reach the tracker's jsonCache and addAdInfo.
     */
    final class ForwardingAdListener implements AdListener {
        private AdListener delegate;
        /**
         * Only the last ad seen is remembered. Back-to-back impressions of the same ad fire once,
         * while the sequence A, B, A fires three times.
         */
        private WeakReference<NativeAd> lastAdRef;

        public ForwardingAdListener(AdListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public final void onError(Ad ad, AdError adError) {
            if (delegate != null) {
                delegate.onError(ad, adError);
            }
        }

        @Override
        public final void onAdLoaded(Ad ad) {
            if (delegate != null) {
                delegate.onAdLoaded(ad);
            }
        }

        @Override
        public final void onLoggingImpression(Ad ad) {
            boolean didFire = false;
            try {
                if (ad instanceof NativeAd) {
                    final NativeAd nativeAd = ((NativeAd) ad);

                    // This is a reference comparison, so a different NativeAd with equal content
                    // still counts as new.
                    if (this.lastAdRef == null || (lastAdRef.get() != ad)) {
                        this.lastAdRef = new WeakReference<NativeAd>(nativeAd);
                        didFire = true;
                    }

                    if (didFire) {
                        // The event work runs later on the main looper. The delegate below is
                        // called right away, before the event is posted.
                        Handler handle = new Handler(Looper.getMainLooper());
                        handle.post(new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                JSONObject displayedAd = NativeAdTracker.this.describeAd(nativeAd);
                                // Two separate objects with the same hash are used. firedAd may
                                // gain URL entries and go into the cache, while displayedAd is the
                                // one sent.
                                JSONObject firedAd = NativeAdTracker.this.describeAd(nativeAd);
                                // The previous cache entry for this hash is dropped first. This
                                // way an impression with no matching URL doesn't reuse stale URL
                                // data.
                                NativeAdTracker.this.jsonCache.remove(firedAd.optString(LocalEventConsts.EVENT_KEY_AD_HASH));

                                String smartImpression = null;
                                // The search looks for a non-null Uri field whose text starts with
                                // a fixed prefix. Null values and other types are rejected before
                                // the prefix test.
                                ObjectField urlField = IntegrationUtils.getObjectField(nativeAd, new ObjectFieldChecker() {
                                    @Override
                                    public boolean check(ObjectField field) {
                                        if (!field.getField().getType().equals(Uri.class)) {
                                            return false;
                                        }
                                        Uri uri = (Uri) field.getValue();
                                        if (uri == null) {
                                            return false;
                                        }
                                        if (!uri.toString().startsWith(xorDecode("", URI_CHECK_STRING_KEY).intern())) {
                                            return false;
                                        }
                                        return true;
                                    }
                                }, new FieldGetter() {
                                    @Override
                                    public Field[] get(Object obj) {
                                        return IntegrationUtils.getFields(obj);
                                    }
                                }, Arrays.asList(decodeString('\uc005', 250, 13).intern()), 4);

                                if (urlField != null) {
                                    Uri url = (Uri) urlField.getValue();
                                    smartImpression = url.toString();
                                }

                                if (smartImpression != null) {
                                    try {
                                        firedAd.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, smartImpression);
                                        // Only URLs with this second prefix carry a query
                                        // parameter that is URL-decoded into the final URL. A
                                        // missing parameter or a decoding failure is reported, but
                                        // the destination URL already put is still cached.
                                        if (smartImpression.startsWith(decodeString('\0', 62, 17).intern())) {
                                            String destinationUrlParam = IntegrationUtils.getQueryParameter(smartImpression, decodeString('\ue1bc', 79, 4).intern());
                                            firedAd.put(LocalEventConsts.EVENT_KEY_FINAL_URL, URLDecoder.decode(destinationUrlParam, decodeString('\0', 83, 5).intern()));
                                        }
                                    } catch (Exception ex) {
                                        IntegrationUtils.sendErrorForIntegration(decodeString('\uf8e9', 0, 29).intern(), decodeString('?', 88, 28).intern(), decodeString('\0', 54, 8).intern(), ex);
                                    }

                                    // The cache entry is written only when a URL was found, so the
                                    // removal above leaves no entry otherwise.
                                    NativeAdTracker.this.jsonCache.put(firedAd.optString(LocalEventConsts.EVENT_KEY_AD_HASH), firedAd);
                                }

                                // If an entry exists, it is merged into displayedAd through
                                // copyJSONEntries before the placement and ad-type info are added.
                                JSONObject cachedAd = NativeAdTracker.this.jsonCache.get(displayedAd.optString(LocalEventConsts.EVENT_KEY_AD_HASH));
                                if (cachedAd !=null) {
                                    IntegrationUtils.copyJSONEntries(displayedAd, NativeAdTracker.this.jsonCache.get(displayedAd.optString(LocalEventConsts.EVENT_KEY_AD_HASH)));
                                }
                                JSONObject eventExtra = NativeAdTracker.this.addAdInfo(displayedAd, Advertising.AdType.NATIVE, nativeAd.getPlacementId());
                                LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, eventExtra);
                            }
                        });
                    }
                } else {
                    // Callbacks for ads that aren't NativeAd are reported as errors and produce no
                    // event.
                    IntegrationUtils.sendErrorForIntegration(xorDecode("", LISTENER_STRING_KEY).intern(), xorDecode("", LISTENER_STRING_KEY).intern(), xorDecode("", LISTENER_STRING_KEY).intern(), null);
                }
            } catch (Exception ex) {
                IntegrationUtils.sendErrorForIntegration(xorDecode("", LISTENER_STRING_KEY).intern(), xorDecode("", LISTENER_STRING_KEY).intern(), xorDecode("", LISTENER_STRING_KEY).intern(), ex);
            }

            // The delegate is still called even if tracking threw, because every failure above is
            // caught.
            if (delegate != null) {
                delegate.onLoggingImpression(ad);
            }
        }

        @Override
        public final void onAdClicked(final Ad ad) {
            // Clicks are not de-duplicated. Each click posts one event built on the main looper.
            Handler handle = new Handler(Looper.getMainLooper());
            handle.post(new SafeRunnable() {
                @Override
                public void safeRun() {
                    if (ad instanceof NativeAd) {
                        NativeAd nativeAd = ((NativeAd) ad);

                        final JSONObject clickedAd = NativeAdTracker.this.describeAd(nativeAd);

                        // A click enriches itself from whatever its impression cached under the
                        // same hash. With no earlier impression URL, only the hash and ad info are
                        // sent.
                        JSONObject cachedAd = NativeAdTracker.this.jsonCache.get(clickedAd.optString(LocalEventConsts.EVENT_KEY_AD_HASH));
                        if (cachedAd !=null) {
                            IntegrationUtils.copyJSONEntries(clickedAd, NativeAdTracker.this.jsonCache.get(clickedAd.optString(LocalEventConsts.EVENT_KEY_AD_HASH)));
                        }

                        JSONObject eventExtra = NativeAdTracker.this.addAdInfo(clickedAd, Advertising.AdType.NATIVE, nativeAd.getPlacementId());
                        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, eventExtra);
                    }
                }
            });

            // The original listener sees the click at once, ahead of the posted tracking work.
            if (delegate != null) {
                delegate.onAdClicked(ad);
            }
        }
    }
}
