// Stand-in for the Heyzap SDK's VASTModel (com.heyzap.common.vast.model; not the vendor SDK): only what Traceback
// reads, and the AdUnit field it finds by type through reflection. It comes in an Intent, so it is Serializable.
package com.heyzap.common.vast.model;

import com.heyzap.internal.Constants;

import java.io.Serializable;
import java.util.List;

public class VASTModel implements Serializable {
    // What the SDK parsed; null until set.
    private Constants.AdUnit adUnit;
    private VideoClicks videoClicks;
    private List<String> impressions;

    public VideoClicks getVideoClicks() {
        return videoClicks;
    }

    public List<String> getImpressions() {
        return impressions;
    }
}
