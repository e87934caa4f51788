// Stand-in for the Facebook Audience Network SDK's InterstitialAd (com.facebook.ads; not the vendor SDK):
// only what Traceback calls and the field it finds by type through reflection.
package com.facebook.ads;

public class InterstitialAd implements Ad {
    // The app's listener; Traceback finds it by type and wraps it.
    private InterstitialAdListener adListener;

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }
}
