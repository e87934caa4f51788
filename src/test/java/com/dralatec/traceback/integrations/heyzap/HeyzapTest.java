/*
 * Robolectric tests for loading the Heyzap integration, reaching EventReporter's private
 * loadListener and isVersionSupported by reflection. One test shows that, with no SDK version
 * known, the load shows one toast, keeps no listener and leaves the SDK running. The other checks
 * the version range using TracebackHeyzap's own minimum and maximum constants.
 */
package com.dralatec.traceback.integrations.heyzap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.dralatec.traceback.TracebackListener;
import com.dralatec.traceback.internal.EventReporter;
import com.dralatec.traceback.internal.SdkTestSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Heyzap ad tracking, and the version check it rests on. */
@RunWith(RobolectricTestRunner.class)
public class HeyzapTest {

    @Before
    @After
    public void resetReporter() throws Exception {
        SdkTestSupport.resetSdk();
    }

    /** With no Heyzap SDK version known, EventReporter warns the app's developer and does not keep the listener. */
    @Test
    public void loadingWithUnknownSdkVersionWarnsAndSkipsTheListener() throws Exception {
        EventReporter reporter = EventReporter.getInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Method load = EventReporter.class.getDeclaredMethod("loadListener", String.class, String.class, Activity.class);
        load.setAccessible(true);

        load.invoke(reporter, "Heyzap", TracebackHeyzap.class.getName(), activity);

        // Robolectric's shadow counts toasts; exactly one means the warning was shown once.
        assertEquals(1, ShadowToast.shownToastCount());
        // listeners is a private field of EventReporter; an empty list means the Heyzap listener
        // was not kept.
        Field listeners = EventReporter.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertTrue(((List<?>) listeners.get(reporter)).isEmpty());
        assertFalse(reporter.isShutDown());
    }

    /** EventReporter.isVersionSupported: a version inside the listener's min..max (bounds included) is supported. */
    @Test
    public void versionSupportCheck() throws Exception {
        // Invoked below with null as the receiver, so isVersionSupported must be static.
        Method check = EventReporter.class.getDeclaredMethod("isVersionSupported", TracebackListener.class, String.class);
        check.setAccessible(true);
        TracebackListener listener = new TracebackListener() {
            @Override public void initialize(Context context) { }
            @Override public void shutdown() { }
            @Override public String getListenerName() { return "Heyzap"; }
            @Override public String getListenerVersion() { return TracebackHeyzap.INTEGRATION_VERSION; }
            // The version under test is passed to isVersionSupported directly, so the listener's
            // own SDK version is left null here.
            @Override public String getSdkVersion() { return null; }
            @Override public String getMinAgentVersion() { return TracebackHeyzap.MIN_AGENT_VERSION; }
            @Override public String getMinSdkVersion() { return TracebackHeyzap.SDK_MIN_SUPPORTED_VERSION; }
            @Override public String getMaxSdkVersion() { return TracebackHeyzap.SDK_MAX_SUPPORTED_VERSION; }
        };
        String[] supported = {"9.17.1", "9.20.3", "9.21.0"};
        // Refused cases: null, empty, versions just below and just above the range, and a higher
        // major version.
        String[] unsupported = {null, "", "9.17.0", "9.21.1", "10.0"};
        for (String version : supported) {
            // The version is the assertion message, so a failure names the version that broke.
            assertTrue(version, (Boolean) check.invoke(null, listener, version));
        }
        for (String version : unsupported) {
            assertFalse(version, (Boolean) check.invoke(null, listener, version));
        }
    }
}
