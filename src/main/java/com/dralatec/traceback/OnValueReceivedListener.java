package com.dralatec.traceback;

/**
 * Told when a value asked for by key becomes available or changes.
 */
public interface OnValueReceivedListener {
    /**
     * Called with the key that was asked for and the value it now has.
     */
    void onValueReceived(String key, String value);
}
