// Stand-in for the Heyzap SDK's FullscreenVideoView (com.heyzap.common.video.view; not the vendor SDK): holds the
// action listener Traceback finds by type through reflection.
package com.heyzap.common.video.view;

import com.heyzap.house.abstr.AbstractActivity;

public class FullscreenVideoView {
    // The activity's listener; Traceback finds it by type and puts its wrapper in its place. Null until set.
    private AbstractActivity.AdActionListener adActionListener;
}
