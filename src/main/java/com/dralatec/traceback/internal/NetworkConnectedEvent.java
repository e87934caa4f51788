package com.dralatec.traceback.internal;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class NetworkConnectedEvent extends LocalEvent {
    private ConnectionCallbacks callbacks;

    NetworkConnectedEvent(ConnectionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public final void onEvent(JSONObject eventData, Object... payload) {
        BroadcastManager.getInstance(
            EventReporter.getInstance().getContext()).unregisterReceiver(getBroadcastReceiver());
        callbacks.remoteSettings.onNetworkConnected();
    }
}
