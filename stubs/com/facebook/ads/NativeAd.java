// Stand-in for the Facebook Audience Network SDK's NativeAd (com.facebook.ads; not the vendor SDK):
// only what Traceback calls and the fields it finds by type through reflection.
package com.facebook.ads;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class NativeAd implements Ad {
    // The SDK's views registered for interaction and their ads; Traceback finds it as NativeAd's static WeakHashMap.
    private static WeakHashMap<View, WeakReference<NativeAd>> viewAds = new WeakHashMap<View, WeakReference<NativeAd>>();

    private final String placementId;

    // The loaded ad; null until the SDK loads one.
    private Object internalNativeAd;

    // The app's listener; Traceback finds it by type and wraps it.
    private AdListener adListener;

    // Where a click on the ad leads; null until the ad is loaded. Traceback finds it by type.
    private Uri clickUri;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public Object getInternalNativeAd() {
        return internalNativeAd;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public String getPlacementId() {
        return placementId;
    }
}
