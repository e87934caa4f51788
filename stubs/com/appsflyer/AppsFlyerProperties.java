// Stand-in for the AppsFlyer SDK's AppsFlyerProperties (com.appsflyer; not the vendor SDK): only what Traceback calls.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerProperties {
    private static final AppsFlyerProperties instance = new AppsFlyerProperties();

    // The install referrer; null until set.
    private String referrer;

    private AppsFlyerProperties() {
    }

    public static AppsFlyerProperties getInstance() {
        return instance;
    }

    public String getReferrer(Context context) {
        return referrer;
    }
}
