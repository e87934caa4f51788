package com.dralatec.traceback.internal;

public interface ActivityEventListener {
    /**
     * Called when the listener is to be notified of an event.
     *
     * @param event event information.
     *
     */
    void onEvent(ActivityEvent event);
}
