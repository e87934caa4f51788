// Stand-in for the older Facebook Audience Network SDKs' AdSdkVersion (com.facebook.ads.internal; not the vendor SDK):
// Traceback falls back to its static String field, read through reflection.
package com.facebook.ads.internal;

public class AdSdkVersion {
    public static final String BUILD = com.facebook.ads.internal.settings.AdSdkVersion.BUILD;
}
