/*
 * Fires once: when the network-connected event arrives, it unregisters its own receiver and then
 * tells the listener's RemoteSettings that the network is back.
 * SettingsRequestListener.onRequestFailed registers it.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class NetworkConnectedEvent extends LocalEvent {
    private SettingsRequestListener listener;

    NetworkConnectedEvent(SettingsRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onEvent(JSONObject eventData, Object... payload) {
        BroadcastManager.getInstance(
            EventReporter.getInstance().getContext()).unregisterReceiver(getBroadcastReceiver());
        listener.remoteSettings.onNetworkConnected();
    }
}
