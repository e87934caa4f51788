// Stand-in for the Facebook Audience Network SDK's AdSdkVersion (com.facebook.ads.internal.settings; not the vendor SDK):
// Traceback reads its static String field through reflection.
package com.facebook.ads.internal.settings;

public class AdSdkVersion {
    public static final String BUILD = "4.28.2";
}
