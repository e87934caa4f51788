// Stand-in for the Facebook Audience Network SDK's InterstitialAdListener (com.facebook.ads; not the vendor SDK):
// the callbacks Traceback implements and forwards.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
