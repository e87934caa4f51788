package com.dralatec.traceback.internal;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class NetworkConnectedEvent extends LocalEvent {
    private ConnectionCallbacks outer;

    NetworkConnectedEvent(ConnectionCallbacks outer) {
        this.outer = outer;
    }

    @Override
    public final void onEvent(JSONObject eventData, Object... payload) {
        BroadcastManager.getInstance(
            EventReporter.getInstance().getContext()).unregisterReceiver(getBroadcastReceiver());
        outer.outer.onNetworkConnected();
    }
}
