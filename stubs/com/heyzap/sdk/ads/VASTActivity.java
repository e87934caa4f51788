// Stand-in for the Heyzap SDK's VASTActivity (com.heyzap.sdk.ads; not the vendor SDK): an Activity with the fields
// Traceback finds by type through reflection.
package com.heyzap.sdk.ads;

import android.app.Activity;

import com.heyzap.common.vast.VASTInterstitial;
import com.heyzap.common.video.view.FullscreenVideoView;
import com.heyzap.internal.Constants;

public class VASTActivity extends Activity {
    // The player's listener; Traceback finds it by type and puts its wrapper in its place. Null until set.
    private VASTInterstitial.VASTPlayerListener vastPlayerListener;

    // The ad's creative type; Traceback reads it as the first Enum field. Null until set.
    private Constants.CreativeType creativeType;

    // The video view; Traceback finds it by type. Null until set.
    private FullscreenVideoView videoView;
}
