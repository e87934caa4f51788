// Stand-in for the MRAID kit's MRAIDBanner (org.nexage.sourcekit.mraid; not the vendor kit): an MRAIDView.
package org.nexage.sourcekit.mraid;

import android.content.Context;

public class MRAIDBanner extends MRAIDView {
    public MRAIDBanner(Context context) {
        super(context);
    }
}
