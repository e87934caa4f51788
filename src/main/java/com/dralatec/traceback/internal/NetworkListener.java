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
     * Respond to a request that failed.
     * @param response
     *         The response, or null if none came
     */
    void onRequestFailed(HttpResponse response);
}
