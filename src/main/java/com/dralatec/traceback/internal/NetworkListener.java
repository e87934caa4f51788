package com.dralatec.traceback.internal;

import org.json.JSONObject;

/**
 * An object that responds to events from the networking system.
 */
public interface NetworkListener {

    /**
     * Respond to a received message.
     * @param message
     *         The message to respond to
     */
    void onMessage(JSONObject message);

    /**
     * Respond to a change in the network state.
     * @param md
     *         The related descriptor, or null
     */
    void onNetworkStateChanged(ModuleDescriptor md);
}
