// Stand-in for the Kochava SDK's Tracker (com.kochava.base; not the vendor SDK, which is not available here):
// only what Traceback calls and the fields it finds by type through reflection.
package com.kochava.base;

public final class Tracker {
    // The singleton; Traceback finds it as the first static field of type Tracker.
    private static final Tracker instance = new Tracker();

    // The app's listener; Traceback finds it by type and puts its wrapper in its place.
    private AttributionUpdateListener attributionUpdateListener;

    // What the SDK has received; null until set.
    private String attribution;
    private String deviceId;

    private Tracker() {
    }

    public static String getDeviceId() {
        return instance.deviceId;
    }

    public static String getAttribution() {
        return instance.attribution;
    }
}
