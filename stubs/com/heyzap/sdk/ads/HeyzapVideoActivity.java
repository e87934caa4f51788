// Stand-in for the Heyzap SDK's HeyzapVideoActivity (com.heyzap.sdk.ads; not the vendor SDK): an AbstractActivity
// with the video view Traceback finds by type through reflection.
package com.heyzap.sdk.ads;

import com.heyzap.common.video.view.FullscreenVideoView;
import com.heyzap.house.abstr.AbstractActivity;

public class HeyzapVideoActivity extends AbstractActivity {
    // The video view; Traceback finds it by type. Null until set.
    private FullscreenVideoView videoView;
}
