// Stand-in for the Heyzap SDK's AdModel (com.heyzap.house.model; not the vendor SDK): only what Traceback reads.
package com.heyzap.house.model;

import com.heyzap.internal.Constants;

public class AdModel {
    // The ad's action url; null until set.
    public String actionUrl;

    // What the SDK knows of the ad; null until set.
    private String tag;
    private Constants.AdUnit adUnit;
    private String creativeType;
    private String gamePackage;

    public String getTag() {
        return tag;
    }

    public Constants.AdUnit getAdUnit() {
        return adUnit;
    }

    public String getCreativeType() {
        return creativeType;
    }

    public String getGamePackage() {
        return gamePackage;
    }
}
