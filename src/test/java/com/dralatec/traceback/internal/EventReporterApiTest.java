package com.dralatec.traceback.internal;

import static com.dralatec.traceback.internal.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.dralatec.traceback.DralatecTraceback;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app-facing calls (initialize, shutdown, user id, tags, country, consent, opt-out), made
 * through DralatecTraceback as an app makes them. initialize stops at a hidden string (TraceEventQueue's store key) before it sets
 * `initialized`; the tests that need the later state set that one flag after a real initialize.
 */
@RunWith(RobolectricTestRunner.class)
public class EventReporterApiTest {

    private Application application;

    @Before
    public void setUp() throws Exception {
        // Resetting before as well as after means a test starts without another test's singletons,
        // even if an earlier tearDown did not run.
        resetSdk();
        application = RuntimeEnvironment.getApplication();
        // Cleared so assertRefusedByGuard counts only the errors this test logs.
        ShadowLog.clear();
    }

    @After
    public void tearDown() throws Exception {
        resetSdk();
    }

    /** A real initialize, then the flag its last line sets (that line is not reached here). */
    private EventReporter initializedReporter() throws Exception {
        // This runs to the stop named in the class comment, so the flag below has to be set by
        // hand.
        DralatecTraceback.getInstance().initialize(application, "key", "user");
        EventReporter reporter = EventReporter.getInstance();
        set(reporter, "initialized", true);
        return reporter;
    }

    /** The fields that events carry for the user, read as createEvent reads them. */
    private static JSONObject userFields() {
        return JsonUtils.prepareRequest(new JSONObject(), true, false);
    }

    /** A guard's refusal: one developer error and no caught exception. */
    private static void assertRefusedByGuard() {
        // Exactly one ERROR entry must be logged. A null throwable tells a guard's refusal apart
        // from an exception the SDK caught and logged.
        int errors = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.ERROR) {
                assertEquals("no caught exception", null, item.throwable);
                errors++;
            }
        }
        assertEquals(1, errors);
        // Cleared so a later refusal in the same test is counted on its own.
        ShadowLog.clear();
    }

    // getInstance gives the SDK, initialize returns to its caller.
    @Test
    public void getInstanceReturnsTheSdkAndInitializeReturns() throws Exception {
        DralatecTraceback sdk = DralatecTraceback.getInstance();
        // This ties the public type to EventReporter, so the casts and getInstance() calls below
        // see the same object.
        assertTrue(sdk instanceof EventReporter);
        assertSame(sdk, DralatecTraceback.getInstance());

        sdk.initialize(application, "key", "user");

        EventReporter reporter = (EventReporter) sdk;
        assertEquals("key", ContextProvider.getInstance().getAppKey());
        assertSame(application, reporter.getContext());
        assertNotNull(reporter.getSettings());
        // The three-argument initialize leaves test mode off.
        assertFalse(reporter.debugMode);
    }

    // initialize from an Activity in test mode: only the application context is kept.
    @Test
    public void initializeFromActivityKeepsApplicationContextAndTestMode() {
        // setup() drives the activity through create, start and resume before initialize sees it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        DralatecTraceback.getInstance().initialize(activity, "key", "user", true);

        EventReporter reporter = EventReporter.getInstance();
        // The reporter must hold the application context, not the Activity it was handed.
        assertSame(activity.getApplicationContext(), reporter.getContext());
        assertTrue(reporter.debugMode);
        assertEquals("key", ContextProvider.getInstance().getAppKey());
    }

    // shutdown before initialize does not shut down, so initialize still runs.
    @Test
    public void shutdownBeforeInitializeIsRefused() {
        DralatecTraceback.getInstance().shutdown();

        assertRefusedByGuard();
        // A refused shutdown leaves the SDK usable, so the initialize below still takes the key.
        assertFalse(EventReporter.getInstance().isShutDown());
        DralatecTraceback.getInstance().initialize(application, "key", "user");
        assertEquals("key", ContextProvider.getInstance().getAppKey());
    }

    // shutdown after initialize marks the SDK shut down, and the later calls then refuse.
    @Test
    public void shutdownAfterInitializeMakesLaterCallsRefuse() throws Exception {
        EventReporter reporter = initializedReporter();
        DralatecTraceback sdk = DralatecTraceback.getInstance();

        sdk.shutdown();
        assertTrue(reporter.isShutDown());

        // After shutdown, a second initialize is ignored, so the key stays "key", not "other".
        sdk.initialize(application, "other", "user");
        assertEquals("key", ContextProvider.getInstance().getAppKey());
        sdk.overrideCountryCode("ZZ");
        // The override is ignored, so the country stays the locale default.
        assertEquals(Locale.getDefault().getCountry(), userFields().optString("country"));
        // Before shutdown, setEnabled(true) opts out, as the last test shows; here it has no
        // effect.
        reporter.setEnabled(true);
        assertFalse(reporter.getOptedOut());
        // Cleared so that only setUserId's refusal is counted.
        ShadowLog.clear();
        sdk.setUserId("someone");
        assertRefusedByGuard();
        assertEquals(null, ContextProvider.getInstance().getUserId());
    }

    // Before initialize, setUserId, addTags and removeTags refuse.
    @Test
    public void userCallsBeforeInitializeAreRefused() {
        DralatecTraceback sdk = DralatecTraceback.getInstance();

        sdk.setUserId("someone");
        assertRefusedByGuard();
        assertEquals(null, ContextProvider.getInstance().getUserId());
        sdk.addTags(Collections.singletonList("tag"));
        assertRefusedByGuard();
        sdk.removeTags(Collections.singletonList("tag"));
        assertRefusedByGuard();
    }

    // A tag over 50 chars is dropped; an event (one header sequence number) only for valid tags.
    @Test
    public void addTagsDropsLongTagsAndRemoveTagsNeedsTags() throws Exception {
        EventReporter reporter = initializedReporter();
        // new char[51] is 51 NUL chars, each replaced by 'x', giving one char over the 50 limit.
        String longTag = new String(new char[51]).replace('\0', 'x');

        reporter.addTags(Collections.singletonList(longTag));
        // sequenceNumber counts the events built: 0 means the lone long tag sent nothing.
        assertEquals(0, get(reporter, "sequenceNumber"));
        // One event is sent for "tag" alone; the long tag is dropped from it.
        reporter.addTags(Arrays.asList("tag", longTag));
        assertEquals(1, get(reporter, "sequenceNumber"));
        // An empty list sends no event.
        reporter.removeTags(Collections.<String>emptyList());
        assertEquals(1, get(reporter, "sequenceNumber"));
        reporter.removeTags(Collections.singletonList("tag"));
        assertEquals(2, get(reporter, "sequenceNumber"));
    }

    // The overridden country goes into the user fields of events.
    @Test
    public void overrideCountryCodeGoesIntoEvents() {
        DralatecTraceback sdk = DralatecTraceback.getInstance();
        // Unlike setUserId and addTags, these calls take effect without the initialized flag being
        // set.
        sdk.initialize(application, "key", "user");

        sdk.overrideCountryCode("ZZ");

        assertEquals("ZZ", userFields().optString("country"));
    }

    // The consent is kept and goes into the user fields of events, both ways.
    @Test
    public void setUserConsentGoesIntoEvents() throws Exception {
        DralatecTraceback sdk = DralatecTraceback.getInstance();
        sdk.initialize(application, "key", "user");

        sdk.setUserConsent(true);
        // getBoolean throws when the key is absent, so this also checks that consent is present.
        assertTrue(userFields().getBoolean("consent"));
        sdk.setUserConsent(false);
        assertFalse(userFields().getBoolean("consent"));
    }

    // Opting out is refused before initialize, and after it follows the last call.
    @Test
    public void setEnabledOptsOutOnlyOnceInitialized() throws Exception {
        // Before initialize, opting out is refused.
        EventReporter.getInstance().setEnabled(true);
        assertFalse(EventReporter.getInstance().getOptedOut());

        EventReporter reporter = initializedReporter();
        reporter.setEnabled(true);
        assertTrue(reporter.getOptedOut());
        // Whichever call came last decides.
        reporter.setEnabled(false);
        assertFalse(reporter.getOptedOut());
    }
}
