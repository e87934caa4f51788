// Stand-in for the Singular SDK's Singular class (net.singular.sdk; not the vendor SDK, which is not available here):
// only what Traceback calls and the field it reads by reflection.
package net.singular.sdk;

import org.json.JSONObject;

public final class Singular {
    // Whether the SDK is initialized; Traceback reads it as Singular's first boolean field, statically. False until set.
    private static boolean initialized;

    // What the SDK holds: the app's handler and the attribution data, null until set.
    private static AttributionDataHandler attributionDataHandler;
    private static JSONObject attributionData;

    private Singular() {
    }

    // Keeps the handler and hands it the attribution data once there is some.
    public static void getAttributionData(AttributionDataHandler handler) {
        attributionDataHandler = handler;
        if (attributionData != null) {
            handler.handle(attributionData);
        }
    }
}
