/*
 * Waits for the network-connected local event on behalf of a ServerRequestTask; when the event
 * fires, it unregisters its own receiver so it acts only once, then sends the deferred request
 * with the task's URL, listener and POST/GET choice.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class ConnectedEventCallback extends LocalEvent {

    private ServerRequestTask owner;
    private String endpoint;
    private NetworkListener listener;

    ConnectedEventCallback(ServerRequestTask task, String url, NetworkListener callback) {
        super();
        owner = task;
        endpoint = url;
        listener = callback;
    }

    @Override
    public final void onEvent(JSONObject data, Object... args) {
        BroadcastManager.getInstance(EventReporter.getInstance().getContext()).unregisterReceiver(this.getBroadcastReceiver());
        JsonUtils.sendRequest(endpoint, listener, owner.usePost);
    }
}
