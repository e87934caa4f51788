package com.dralatec.traceback.internal;

import static com.dralatec.traceback.internal.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Activity tracking, the event store in Keeva, and server requests and their
 * queue), as far as each runs before it reaches a hidden string. initialize itself stops at
 * TraceEventQueue's constructor, after opening the Keeva store and before it starts the tracker,
 * the settings fetch, the receivers and the crash handler.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServicesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        resetSdk();
        set(ActivityTracker.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Empties any request a test left queued, before the SDK is reset.
        RequestQueue.clear();
        resetSdk();
        set(ActivityTracker.class, "instance", null);
    }

    // The store that initialize creates for the app key (initialize goes no further than this:
    // TraceEventQueue's constructor reaches a hidden string).
    private KeevaStorage initializedStore() {
        EventReporter.getInstance().initialize(app, "t3-key", "t3-user");
        return EventReporter.getInstance().getSettings();
    }

    // The tracker as initialize would start it (getInstance(application, activity)) counts
    // the launching activity as in the foreground; unregister (shutdown) detaches it from the app.
    // Its lifecycle callbacks stop at their first log line (a hidden string), so none is driven here.
    @Test
    public void activityTrackerStartsInForegroundAndDetaches() {
        Activity launching = Robolectric.buildActivity(Activity.class).get();
        ActivityTracker tracker = ActivityTracker.getInstance(app, launching);
        assertTrue(tracker.isAppInForeground());
        assertSame(launching, tracker.getActivity());
        // A single tracker: a later call, even with a null activity, returns the first one.
        assertSame(tracker, ActivityTracker.getInstance(app, null));

        tracker.unregister();
        // Detached, a whole lifecycle of another activity no longer reaches the tracker.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        // The launching activity is still reported, so the new activity's callbacks did not reach
        // it.
        assertSame(launching, tracker.getActivity());
    }

    // The Keeva store that initialize opens for the app key keeps what is put in it for a
    // new store instance of the same app key, not for another app key's store.
    @Test
    public void storeKeepsValuesAcrossInstancesOfTheAppKey() {
        KeevaStorage store = initializedStore();
        store.putValue("t3.value", "kept");

        // Same encryption seed, so the same backing store as the one initialize opened.
        KeevaStorage again = new KeevaStorage(ContextProvider.getInstance().getEncryptionSeed(), "pass");
        assertEquals("kept", again.getValue("t3.value"));
        ContextProvider.getInstance().setAppKey("t3-other-key");
        // Another app key gives another seed, and that store does not see the value.
        assertNull(new KeevaStorage(ContextProvider.getInstance().getEncryptionSeed(), "pass").getValue("t3.value"));

        again.removeValue("t3.value");
        // Removal through one instance shows in the other: both read the same backing store.
        assertNull(store.getValue("t3.value"));
    }

    // The settings fetch goes through RequestQueue (the request itself stops in the
    // background at ConnectivityReceiver's static initializer); a finished request is dropped when
    // the next one comes, and clear (shutdown) empties the queue.
    @Test
    public void settingsRequestsWaitInRequestQueue() throws Exception {
        RemoteSettings settings = new RemoteSettings();
        settings.load();
        List<?> tasks = requestQueueTasks();
        assertEquals(1, tasks.size());
        AsyncTask<?, ?, ?> first = (AsyncTask<?, ?, ?>) tasks.get(0);
        long deadline = System.currentTimeMillis() + 5000;
        // Idling lets the task's main-thread steps run. The request stops in the background, yet
        // the task still ends FINISHED.
        while (first.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, first.getStatus());

        settings.load();
        // Still one task: the finished one was dropped when the new one came.
        assertEquals(1, tasks.size());
        assertNotSame(first, tasks.get(0));

        RequestQueue.clear();
        // tasks is the live list, so the reference taken earlier shows the clear.
        assertTrue(tasks.isEmpty());
    }

    private static List<?> requestQueueTasks() throws Exception {
        return (List<?>) get(RequestQueue.class, "tasks");
    }
}
