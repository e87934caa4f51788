// Stand-in for the AppsFlyer SDK's AppsFlyerLib (com.appsflyer; not the vendor SDK, which is not available here):
// only what Traceback calls and the field it reads by reflection.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    // The registered listener; Traceback reads it as the first field of type AppsFlyerConversionListener.
    private AppsFlyerConversionListener conversionListener;

    // The AppsFlyer id; null until set.
    private String appsFlyerUid;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        this.conversionListener = listener;
    }

    public String getAppsFlyerUID(Context context) {
        return appsFlyerUid;
    }
}
