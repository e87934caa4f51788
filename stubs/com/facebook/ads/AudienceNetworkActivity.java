// Stand-in for the Facebook Audience Network SDK's AudienceNetworkActivity (com.facebook.ads; not the vendor SDK):
// the activity that shows full-screen ads; only what Traceback calls and the fields it finds by type through reflection.
package com.facebook.ads;

import android.app.Activity;

public class AudienceNetworkActivity extends Activity {
    // The kinds of screen the activity shows, as named in its intent.
    public enum Type {
        REWARDED_VIDEO,
        BROWSER
    }

    // The ad response the activity shows; Traceback finds it as a String field. Null until the SDK sets it.
    private String adResponse;

    // The interstitial ad shown; Traceback finds it by type. Null until the SDK sets it.
    private InterstitialAd interstitialAd;
}
