// Stand-in for the MRAID kit's MRAIDView (org.nexage.sourcekit.mraid; not the vendor kit, which is not available
// here): a view holding the listener Traceback finds by type through reflection, and the WebView inside it.
package org.nexage.sourcekit.mraid;

import android.content.Context;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class MRAIDView extends RelativeLayout {
    // The ad's listener; Traceback finds it by type and puts its wrapper in its place. Null until set.
    private MRAIDViewListener listener;

    public MRAIDView(Context context) {
        super(context);
        addView(new MRAIDWebView(context, this));
    }

    // The WebView that shows the ad; Traceback gets from it its MRAIDView (the field of that type) and its
    // enclosing class.
    static class MRAIDWebView extends WebView {
        private final MRAIDView mraidView;

        MRAIDWebView(Context context, MRAIDView mraidView) {
            super(context);
            this.mraidView = mraidView;
        }
    }
}
