// Stand-in for the Facebook Audience Network SDK's AdView (com.facebook.ads; not the vendor SDK): the banner's layout,
// which holds the ad's WebView; only what Traceback calls and the field it finds by type through reflection.
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {
    private final String placementId;

    // The app's listener; Traceback finds it by type and wraps it.
    private AdListener adListener;

    public AdView(Context context, String placementId) {
        super(context);
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public String getPlacementId() {
        return placementId;
    }
}
