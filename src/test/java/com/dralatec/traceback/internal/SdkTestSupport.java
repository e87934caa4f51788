package com.dralatec.traceback.internal;

import android.os.Handler;

import java.lang.reflect.Field;

/** Test setup shared by the test classes: a fresh SDK and reflective field access. */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /** Ends the looper thread that initialize started, then drops the SDK's singletons. */
    public static void resetSdk() throws Exception {
        // Passing the Class reads the static field.
        Object reporter = get(EventReporter.class, "instance");
        EventReporter.LooperThread thread = reporter == null ? null
                : (EventReporter.LooperThread) get(reporter, "looperThread");
        if (thread != null) {
            // Waits up to 5000 ms for the looper thread to create its handler. Quitting needs the
            // handler's looper, and without it the thread would outlive the test.
            long end = System.currentTimeMillis() + 5000;
            while (thread.getHandler() == null && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            Handler handler = thread.getHandler();
            if (handler != null) {
                handler.getLooper().quit();
            }
        }
        set(EventReporter.class, "instance", null);
        set(ContextProvider.class, "instance", null);
        set(GeoInfo.class, "instance", null);
        set(BroadcastManager.class, "instance", null);
    }

    /** A declared field of target's class, or of target itself when it is a Class (static fields). */
    public static Field field(Object target, String name) throws Exception {
        // getDeclaredField sees only fields declared on that exact class. A field that is only
        // inherited throws NoSuchFieldException.
        Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object get(Object target, String name) throws Exception {
        // For a static field, Field.get ignores its argument, so passing the Class works.
        return field(target, name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }
}
