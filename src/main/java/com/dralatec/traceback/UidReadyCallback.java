package com.dralatec.traceback;

/**
 * Receives the advertising id (or its fallback) looked up by
 * {@link DralatecTraceback#getGAIDWithFallbackAsync}.
 */
public interface UidReadyCallback {
    /**
     * Gets the advertising id, or the fallback when the id cannot be had.
     */
    void onUidReady(String uid);
}
