// Stand-in for the Heyzap SDK's HeyzapAds (com.heyzap.sdk.ads; not the vendor SDK, which is not available here):
// only what Traceback calls and the listener interface it implements.
package com.heyzap.sdk.ads;

public final class HeyzapAds {
    // The SDK's configuration; Traceback reads its publisherId.
    public static Config config = new Config();

    // The SDK's version; null until set.
    private static String version;

    private HeyzapAds() {
    }

    /**
     * Nothing in this stub sets version, so this always returns null, unlike the Heyzap SDK, which
     * reports its own version string.
     */
    public static String getVersion() {
        return version;
    }

    public static final class Config {
        // The publisher id; null until set.
        public String publisherId;
    }

    // The app's ad status callbacks; Traceback adds its own to the mediation multiplexer's list.
    public interface OnStatusListener {
        void onShow(String tag);

        void onClick(String tag);

        void onHide(String tag);

        void onFailedToShow(String tag);

        void onAvailable(String tag);

        void onFailedToFetch(String tag);

        void onAudioStarted();

        void onAudioFinished();
    }
}
