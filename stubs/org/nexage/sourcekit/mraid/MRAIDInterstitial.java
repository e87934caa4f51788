// Stand-in for the MRAID kit's MRAIDInterstitial (org.nexage.sourcekit.mraid; not the vendor kit): an MRAIDView.
package org.nexage.sourcekit.mraid;

import android.content.Context;

public class MRAIDInterstitial extends MRAIDView {
    public MRAIDInterstitial(Context context) {
        super(context);
    }
}
