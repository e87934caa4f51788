package com.dralatec.traceback.internal;

import org.json.JSONObject;

/**
 * One of the user's ad actions, as the server sent it.
 */
public final class AdAction {

    /**
     * Kept as received. toString gives back this JSON's text.
     */
    private final JSONObject data;

    public AdAction(JSONObject data) {
        this.data = data;
    }

    /**
     * @return
     *         The action's JSON
     */
    @Override
    public String toString() {
        return data.toString();
    }
}
