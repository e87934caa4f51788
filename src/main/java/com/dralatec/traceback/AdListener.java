package com.dralatec.traceback;

/**
 * Told by the SDK when a tracked ad is displayed or closed.
 */
public interface AdListener {
    /**
     * integration is the SDK integration that reported the ad; the same pair is expected again in
     * adClosed.
     */
    void adDisplayed(String integration, Advertising.AdType adType);

    void adClosed(String integration, Advertising.AdType adType);
}
