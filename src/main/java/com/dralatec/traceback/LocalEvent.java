package com.dralatec.traceback;

import com.dralatec.traceback.internal.ReceiverCallback;

import org.json.JSONObject;

/**
 * A handler for one action of the local event bus. Register it with
 * {@link LocalEventManager#register}; every event posted under that action is handed to
 * {@link #onEvent} on the main thread.
 */
public abstract class LocalEvent {

    /**
     * One receiver per handler, built with this handler so that the bus can call back into
     * onEvent.
     */
    private final ReceiverCallback receiver = new ReceiverCallback(this);

    public LocalEvent() {
    }

    /**
     * @param data   the event's JSON, empty if it carried none
     * @param params the objects posted with the event, in the order they were posted
     */
    public abstract void onEvent(JSONObject data, Object... params);

    /**
     * @return the receiver that the event bus delivers this handler's events to
     */
    public ReceiverCallback getBroadcastReceiver() {
        return receiver;
    }

    /**
     * @return params[index], or null when the event carried no object at that position
     */
    protected static Object getParam(int index, Object[] params) {
        // Checks for null params and for negative or out-of-range indexes, so a handler can read
        // optional objects without its own checks.
        return params != null && index >= 0 && index < params.length ? params[index] : null;
    }
}
