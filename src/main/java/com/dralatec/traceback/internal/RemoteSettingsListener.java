package com.dralatec.traceback.internal;

/**
 * Called from processPending while RemoteSettings holds its own lock.
 */
public interface RemoteSettingsListener {
    /**
     * Called each time new settings are taken.
     *
     * @param settings the settings.
     *
     */
    void onEvent(RemoteSettings settings);
}
