/*
 * Builds a new JSON object on each toJson call from the Context that EventReporter holds. It has
 * the screen's pixel width and height, its density and its orientation. The singleton keeps no
 * state of its own, so each call reads the resources as they are at that moment.
 */
package com.dralatec.traceback.internal;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the screen layout that events happen in.
 */
public final class LayoutWatcher {

    // Names of the values
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_DENSITY = "density";
    private static final String KEY_ORIENTATION = "orientation";

    private static LayoutWatcher instance;

    /**
     * Made lazily under the class lock, so threads that race here share one instance.
     */
    public static LayoutWatcher getInstance() {
        synchronized (LayoutWatcher.class) {
            if (instance == null) {
                instance = new LayoutWatcher();
            }
        }
        return instance;
    }

    private LayoutWatcher() {
    }

    /**
     * @return
     *         The screen's size in pixels, its density and its orientation (one of
     *         Configuration.ORIENTATION_*)
     */
    public JSONObject toJson() throws JSONException {
        final DisplayMetrics metrics = EventReporter.getInstance().getContext().getResources().getDisplayMetrics();
        final Configuration configuration = EventReporter.getInstance().getContext().getResources().getConfiguration();
        final JSONObject layout = new JSONObject();
        // widthPixels and heightPixels follow the current rotation, so the two values swap when
        // the device turns.
        layout.put(KEY_WIDTH, metrics.widthPixels);
        layout.put(KEY_HEIGHT, metrics.heightPixels);
        // The density is a scale factor against 160 dpi; for example, a 320 dpi screen gives 2.0.
        layout.put(KEY_DENSITY, metrics.density);
        // Stored as the int constant: 1 for portrait, 2 for landscape.
        layout.put(KEY_ORIENTATION, configuration.orientation);
        return layout;
    }
}
