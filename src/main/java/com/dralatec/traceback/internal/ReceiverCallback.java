package com.dralatec.traceback.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * The receiver that BroadcastManager delivers a {@link LocalEvent}'s intents to. It turns the
 * intent back into the event's JSON (extra EVENT_KEY_USER_INFO) and objects (extra
 * EVENT_KEY_OBJECT_UUID) and hands them to the event's onEvent.
 */
public class ReceiverCallback extends BroadcastReceiver {

    /**
     * UUIDs contain no commas, so a comma always separates ids.
     */
    private static final String SEPARATOR = ",";

    // Each object posted with an event gets one id for as long as it lives; only weak references
    // are kept, so posting an object does not keep it alive.
    private static final WeakHashMap<Object, String> objectIds = new WeakHashMap<Object, String>();
    /**
     * putObjects prunes dead references; getObjects turns a dead or unknown id into null.
     */
    private static final HashMap<String, WeakReference<Object>> objectsById = new HashMap<String, WeakReference<Object>>();

    private final LocalEvent event;

    public ReceiverCallback(LocalEvent event) {
        this.event = event;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        JSONObject data = new JSONObject();
        // A missing or unparsable user-info extra leaves data as an empty object, and the handler
        // still runs.
        String userInfo = intent.getStringExtra(LocalEventConsts.EVENT_KEY_USER_INFO);
        if (userInfo != null) {
            try {
                data = new JSONObject(userInfo);
            } catch (JSONException e) {
                LogUtils.LogError(ReceiverCallback.class.getSimpleName(), "Bad event JSON for " + intent.getAction(), e);
            }
        }
        try {
            // Handler exceptions are logged, so they never escape onReceive.
            event.onEvent(data, getObjects(intent.getStringExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID)));
        } catch (Exception e) {
            LogUtils.LogError(ReceiverCallback.class.getSimpleName(), "Event handler failed for " + intent.getAction(), e);
        }
    }

    /**
     * @return the ids of the objects, in order and joined by commas (an empty id for a null
     * object), to be put in an intent under EVENT_KEY_OBJECT_UUID
     */
    public static synchronized String putObjects(Object... objects) {
        // The WeakHashMap drops collected keys by itself, but this map needs the sweep.
        Iterator<WeakReference<Object>> stale = objectsById.values().iterator();
        while (stale.hasNext()) {
            if (stale.next().get() == null) {
                stale.remove();
            }
        }
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < objects.length; i++) {
            if (i > 0) {
                ids.append(SEPARATOR);
            }
            Object object = objects[i];
            if (object != null) {
                // WeakHashMap matches keys with equals, so equal objects share one id, and
                // getObjects returns the first one posted.
                String id = objectIds.get(object);
                if (id == null) {
                    id = UUID.randomUUID().toString();
                    objectIds.put(object, id);
                    objectsById.put(id, new WeakReference<Object>(object));
                }
                ids.append(id);
            }
        }
        return ids.toString();
    }

    static synchronized Object[] getObjects(String ids) {
        if (ids == null || ids.length() == 0) {
            return new Object[0];
        }
        // The -1 limit keeps trailing empty ids: "a,," gives three slots, so putObjects(x, null,
        // null) comes back as three objects. A single null object gives "", which comes back as no
        // objects.
        String[] parts = ids.split(SEPARATOR, -1);
        Object[] objects = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            WeakReference<Object> reference = objectsById.get(parts[i]);
            objects[i] = reference != null ? reference.get() : null;
        }
        return objects;
    }
}
