package com.dralatec.traceback.internal;

import static com.dralatec.traceback.internal.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.UidReadyCallback;
import com.dralatec.traceback.UserAdActionsCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The ad listener, user ad actions, purchases and the GAID lookup, called through
 * DralatecTraceback after a real initialize. initialize stops at a hidden string
 * (TraceEventQueue's store key) before it sets remoteSettings, registers the ad event handlers
 * and sets `initialized`; a test that needs one of those does that one step itself.
 * The bus's sendBroadcast stops at a hidden string (the log tag it hands IntentFilter.match) once
 * an action has receivers; {@link #deliver} takes an event on from there as sendBroadcast would.
 * The cross-promotion calls have no test: AdEventPoster.buildAdInfo stops at its hidden
 * decode("") before anything is posted.
 */
@RunWith(RobolectricTestRunner.class)
public class AdEventsTest {

    private Application application;
    private DralatecTraceback sdk;

    @Before
    public void setUp() throws Exception {
        // Reset both before and after each test, so what one test leaves in the SDK's statics is
        // not seen by the next.
        resetSdk();
        application = RuntimeEnvironment.getApplication();
        sdk = DralatecTraceback.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        resetSdk();
    }

    /** The steps of initialize past its stop that getUserAdActions and shutdown rely on. */
    private EventReporter initializedReporter() throws Exception {
        sdk.initialize(application, "key", "user");
        EventReporter reporter = EventReporter.getInstance();
        reporter.remoteSettings = new RemoteSettings();
        set(reporter, "initialized", true);
        return reporter;
    }

    /** The key EventReporter itself decodes for a store entry (whatever its table holds). */
    private static String key(char seed, int length, int offset) throws Exception {
        // invoke(null, ...) works only because decodeString is static; decoding with the
        // reporter's own method means the test reads and writes the same store entries the
        // reporter does.
        Method decode = EventReporter.class.getDeclaredMethod("decodeString", char.class, int.class, int.class);
        decode.setAccessible(true);
        return (String) decode.invoke(null, seed, length, offset);
    }

    /**
     * What sendBroadcast does past its stop: the event, made as LocalEventManager.post makes it, is
     * queued for the receivers registered for its action, and DispatchHandler hands it to them on
     * the main thread.
     */
    @SuppressWarnings("unchecked")
    private void deliver(String action, JSONObject data, Object... objects) throws Exception {
        BroadcastManager bus = BroadcastManager.getInstance(application);
        // The data travels as JSON text. The objects travel only as the id that putObjects
        // returns, which lets a receiver get the very same instances back (assertSame in
        // busDeliversToTheMatchingActionUntilUnregistered).
        Intent intent = new Intent(action).putExtra(LocalEventConsts.EVENT_KEY_USER_INFO, data.toString());
        if (objects.length > 0) {
            intent.putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID, ReceiverCallback.putObjects(objects));
        }
        // No record list for the action means nothing is queued. This matches sendBroadcast
        // returning false for an action without receivers.
        ArrayList<BroadcastManager.ReceiverRecord> records = ((Map<String, ArrayList<BroadcastManager.ReceiverRecord>>)
                get(bus, "actionReceivers")).get(action);
        if (records != null) {
            // A copy, so a receiver unregistered after this post still gets this event and one
            // registered later does not.
            bus.pendingBroadcasts.add(new BroadcastManager.PendingBroadcast(intent, new ArrayList<>(records)));
        }
        // Sent even when nothing was queued; the handler then has nothing to hand out, so a post
        // to an action without receivers is dropped.
        new DispatchHandler(bus, Looper.getMainLooper()).sendEmptyMessage(1);
        // Delivery has finished when deliver returns, so the asserts right after it already see
        // the calls.
        idleMain();
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 5 s. Each round idles the main looper so callbacks posted from a background
     * thread run. The final assert fails the test if the condition never held.
     */
    private static void awaitOnMain(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idleMain();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static JSONObject adEvent(String hash, Advertising.AdType type) throws Exception {
        // The type goes in as its value, yet the listener is given the enum back, as the
        // "displayed net INTERSTITIAL" strings show; "net" is the integration name the listener
        // sees.
        return new JSONObject().put(LocalEventConsts.EVENT_KEY_AD_HASH, hash)
                .put(LocalEventConsts.EVENT_KEY_AD_TYPE, type.getValue())
                .put(LocalEventConsts.EVENT_KEY_INTEGRATION, "net");
    }

    private static final class AdRecorder implements AdListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void adDisplayed(String integration, Advertising.AdType adType) {
            calls.add("displayed " + integration + " " + adType);
        }

        @Override
        public void adClosed(String integration, Advertising.AdType adType) {
            calls.add("closed " + integration + " " + adType);
        }
    }

    private static final class ActionsRecorder implements UserAdActionsCallback {
        final List<List<?>> received = new ArrayList<>();
        int failed;

        @Override
        public void onAdActionsReceived(List<?> actions) {
            received.add(actions);
        }

        @Override
        public void onAdActionsFailed(String message) {
            failed++;
        }
    }

    /** The listener registration that initialize reaches after its stop. */
    private AdRecorder listenToAdEvents() {
        sdk.initialize(application, "key", "user");
        // initialize stops before registering the handlers, so it is done here. Without it no
        // receiver exists for the ad actions and deliver drops both events.
        EventReporter.getInstance().adEventHandler.registerListeners(application);
        AdRecorder recorder = new AdRecorder();
        sdk.setAdListener(recorder);
        return recorder;
    }

    // Ad events posted on the local event bus reach the app's AdListener.
    @Test
    public void adListenerHearsDisplayedAndClosedFromTheBus() throws Exception {
        AdRecorder recorder = listenToAdEvents();

        deliver(LocalEventConsts.EVENT_AD_DISPLAYED, adEvent("a1", Advertising.AdType.INTERSTITIAL));
        deliver(LocalEventConsts.EVENT_AD_CLOSED, adEvent("a1", Advertising.AdType.INTERSTITIAL));

        assertEquals(Arrays.asList("displayed net INTERSTITIAL", "closed net INTERSTITIAL"), recorder.calls);
    }

    // Ad listener rules: a full-screen ad already shown is told again only when forced; banner-like
    // ads every time; an event marked do-not-send is not told.
    @Test
    public void repeatedDisplaysFollowTheAdTypeAndFlags() throws Exception {
        AdRecorder recorder = listenToAdEvents();

        deliver(LocalEventConsts.EVENT_AD_DISPLAYED, adEvent("i", Advertising.AdType.INTERSTITIAL));
        deliver(LocalEventConsts.EVENT_AD_DISPLAYED, adEvent("i", Advertising.AdType.INTERSTITIAL));
        deliver(LocalEventConsts.EVENT_AD_DISPLAYED, adEvent("i", Advertising.AdType.INTERSTITIAL)
                .put(LocalEventConsts.EVENT_KEY_FORCE_SEND_EVENT, true));
        deliver(LocalEventConsts.EVENT_AD_DISPLAYED, adEvent("b", Advertising.AdType.BANNER));
        deliver(LocalEventConsts.EVENT_AD_DISPLAYED, adEvent("b", Advertising.AdType.BANNER));
        deliver(LocalEventConsts.EVENT_AD_DISPLAYED, adEvent("v", Advertising.AdType.VIDEO)
                .put(LocalEventConsts.EVENT_KEY_DO_NOT_SEND_EVENT, true));

        // Six displays, four calls: the repeated interstitial "i" is told once, then again only
        // when forced; banner "b" is told both times; video "v", marked do-not-send, is not told.
        assertEquals(Arrays.asList("displayed net INTERSTITIAL", "displayed net INTERSTITIAL",
                "displayed net BANNER", "displayed net BANNER"), recorder.calls);
    }

    // The bus: an event reaches only the handlers of its action, with its JSON and its objects by
    // reference; once a handler's receiver is unregistered its action has none, and a post to it
    // is dropped.
    @Test
    public void busDeliversToTheMatchingActionUntilUnregistered() throws Exception {
        sdk.initialize(application, "key", "user");
        List<String> heard = new ArrayList<>();
        List<Object> objects = new ArrayList<>();
        LocalEvent first = new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                heard.add("first " + data.optString("k"));
                objects.add(getParam(0, params));
            }
        };
        LocalEvent second = new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                heard.add("second " + data.optString("k"));
            }
        };
        LocalEventManager.register("test.first", first);
        LocalEventManager.register("test.second", second);
        Object token = new Object();

        deliver("test.first", new JSONObject().put("k", "v"), token);
        // After this the action has no receivers, so sendBroadcast returns false and the "w" post
        // below reaches nobody.
        BroadcastManager.getInstance(application).unregisterReceiver(first.getBroadcastReceiver());
        assertFalse(BroadcastManager.getInstance(application).sendBroadcast(new Intent("test.first")));
        deliver("test.first", new JSONObject().put("k", "w"));
        deliver("test.second", new JSONObject().put("k", "x"));

        assertEquals(Arrays.asList("first v", "second x"), heard);
        // Same instance, not a copy: objects go by reference through ReceiverCallback.
        assertSame(token, objects.get(0));
    }

    // Fresh cached ad actions are served, and serving them leaves no request in flight.
    @Test
    public void userAdActionsAreServedFromAFreshCache() throws Exception {
        EventReporter reporter = initializedReporter();
        JSONArray actions = new JSONArray().put(new JSONObject().put("id", 1)).put(new JSONObject().put("id", 2));
        // The third argument names the entry that decides freshness; overwriting it with "0" (as
        // the next test does) makes the cache stale.
        reporter.storeValue(key('\0', 14, 1926), new JSONObject().put(key('\u43a4', 7, 2227), actions).toString(),
                key('\0', 19, 1907));
        ActionsRecorder recorder = new ActionsRecorder();

        sdk.getUserAdActions(recorder);
        // The second call is served too; a cache hit leaves nothing in flight that would refuse
        // it.
        sdk.getUserAdActions(recorder);

        assertEquals(0, recorder.failed);
        assertEquals(2, recorder.received.size());
        // The ", " separator comes from List.toString, so the callback gets a Java List of the
        // cached objects, not the JSONArray.
        assertEquals("[{\"id\":1}, {\"id\":2}]", recorder.received.get(1).toString());
    }

    // User ad actions are refused before initialize, not served from a stale cache (a request goes out,
    // and a call while it is out is refused), refused after shutdown.
    @Test
    public void userAdActionsAreRefusedUnlessReadyAndStaleCacheIsNotServed() throws Exception {
        ActionsRecorder recorder = new ActionsRecorder();
        sdk.getUserAdActions(recorder);
        // Refused before initialize.
        assertEquals(1, recorder.failed);

        EventReporter reporter = initializedReporter();
        reporter.storeValue(key('\0', 14, 1926), new JSONObject().put(key('\u43a4', 7, 2227), new JSONArray())
                .toString(), key('\0', 19, 1907));
        reporter.getSettings().putValue(key('\0', 19, 1907), "0");
        sdk.getUserAdActions(recorder);
        // Still 1: the stale cache made the call send a request rather than fail.
        assertEquals(1, recorder.failed);
        sdk.getUserAdActions(recorder);
        // Refused because the first request is still out.
        assertEquals(2, recorder.failed);

        sdk.shutdown();
        sdk.getUserAdActions(recorder);
        assertEquals(3, recorder.failed);
        // Nothing was ever served: neither the empty cached array nor any answer to the request.
        assertEquals(Collections.emptyList(), recorder.received);
    }

    // A purchase is made an event (it takes one header sequence number), and once the SDK
    // is shut down a purchase makes none.
    @Test
    public void purchaseMakesAnEventUntilShutDown() throws Exception {
        EventReporter reporter = initializedReporter();
        Field sequence = field(EventReporter.class, "sequenceNumber");

        sdk.onInAppPurchaseCompleted("sku", 0.99, "EUR");
        // One purchase takes sequence number 1, so the count was 0 right after initialize.
        assertEquals(1, sequence.get(reporter));

        sdk.shutdown();
        // Read after shutdown rather than compared with 1, so only the purchase after shutdown is
        // measured.
        Object afterShutdown = sequence.get(reporter);
        sdk.onInAppPurchaseCompleted("sku", 0.99, "EUR");
        assertEquals(afterShutdown, sequence.get(reporter));
    }

    // The id is handed to the callback on the main thread, and a second lookup gets the
    // same id.
    @Test
    public void gaidLookupAnswersOnTheMainThreadWithAStableId() throws Exception {
        sdk.initialize(application, "key", "user");
        List<String> ids = new ArrayList<>();
        List<Boolean> onMain = new ArrayList<>();
        UidReadyCallback callback = uid -> {
            ids.add(uid);
            onMain.add(Looper.myLooper() == Looper.getMainLooper());
        };

        sdk.getGAIDWithFallbackAsync(application, callback);
        // The lookup answers asynchronously; awaitOnMain idles the main looper until the posted
        // callback has run.
        awaitOnMain(() -> ids.size() == 1);
        sdk.getGAIDWithFallbackAsync(application, callback);
        awaitOnMain(() -> ids.size() == 2);

        assertTrue(ids.get(0).length() > 0);
        assertEquals(ids.get(0), ids.get(1));
        assertEquals(Arrays.asList(true, true), onMain);
    }
}
