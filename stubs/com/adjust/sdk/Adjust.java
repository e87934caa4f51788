// Stand-in for the Adjust SDK's Adjust class (com.adjust.sdk; not the vendor SDK, which is not available here):
// only what Traceback calls and the field it reads by reflection.
package com.adjust.sdk;

public final class Adjust {
    private static final Adjust defaultInstance = new Adjust();

    // The SDK's handler; Traceback reads it as the default instance's field of type ActivityHandler. Null until started.
    private ActivityHandler activityHandler;

    private Adjust() {
    }

    public static Adjust getDefaultInstance() {
        return defaultInstance;
    }

    public static String getAdid() {
        ActivityHandler handler = defaultInstance.activityHandler;
        return handler == null ? null : handler.getAdid();
    }
}
