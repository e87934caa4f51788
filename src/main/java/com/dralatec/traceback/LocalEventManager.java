package com.dralatec.traceback;

import android.content.Context;
import android.content.Intent;

import com.dralatec.traceback.internal.BroadcastManager;
import com.dralatec.traceback.internal.EventReporter;
import com.dralatec.traceback.internal.JsonUtils;
import com.dralatec.traceback.internal.ReceiverCallback;

import org.json.JSONObject;

/**
 * Registers handlers on, and posts events to, the SDK's in-process event bus.
 */
public final class LocalEventManager {

    private LocalEventManager() {
    }

    public static void register(String action, LocalEvent event) {
        JsonUtils.registerLocalEvent(EventReporter.getInstance().getContext(), action, event);
    }

    /**
     * Posts an event. The JSON travels as a string; the objects (which may be left out) reach the
     * handlers as onEvent's params, by reference.
     */
    public static void post(String action, JSONObject data, Object... objects) {
        Context context = EventReporter.getInstance().getContext();
        Intent intent = new Intent(action);
        // With null data no extra is added, and handlers get an empty JSON object.
        if (data != null) {
            intent.putExtra(LocalEventConsts.EVENT_KEY_USER_INFO, data.toString());
        }
        // The objects themselves are kept by ReceiverCallback; only the handle it returns goes
        // into the intent.
        if (objects.length > 0) {
            intent.putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID, ReceiverCallback.putObjects(objects));
        }
        // The broadcast goes through the SDK's BroadcastManager, so only handlers registered
        // through this class receive it.
        BroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
