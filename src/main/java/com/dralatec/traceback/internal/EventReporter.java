/*
 * Collects app, user, tag, purchase and ad events, adds a header to each one, and sends them to a
 * remote endpoint in batches. Public calls go through dispatchEvent, which builds the header on
 * the caller's thread and then runs a task that turns the data into a TracebackEvent and puts it
 * on eventQueue. The queue thread takes each event, writes it into eventStore and calls
 * flushQueue; flushQueue moves up to the queue limit into pendingEvents and starts a FlushTask,
 * which uses postEvents. The object is a single instance, and initializeInternal must run first:
 * most methods check initialized and use preferences, eventStore and remoteSettings, which it
 * creates. Shutdown is final, because once isShutDown returns true every entry point refuses work.
 */
package com.dralatec.traceback.internal;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.InstallBroadcastReceiver;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.TracebackListener;
import com.dralatec.traceback.UidReadyCallback;
import com.dralatec.traceback.UserAdActionsCallback;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only instance is created lazily by getInstance. Its fields are shared by the caller threads,
 * the main-thread task posted by activateListener, the queue thread, the worker thread and
 * short-lived flush and dispatch threads, so the flags that control them are read and changed
 * under this object's monitor.
 */
public class EventReporter extends DralatecTraceback {

    // Thread that owns a Looper and exposes a Handler bound to it.
    static final class LooperThread extends Thread {
        /**
         * Assigned on the looper thread itself inside run, so until that thread reaches it,
         * getHandler returns null.
         */
        private Handler handler;

        @Override
        public final void run() {
            // Looper.prepare has to come before the Handler is built, because the no-argument
            // Handler constructor binds to the current thread's Looper. Looper.loop then blocks
            // and serves messages until the looper quits.
            Looper.prepare();
            handler = new Handler();
            Looper.loop();
        }

        /**
         * Nothing here waits for run to start, so a caller that asks too early gets null.
         */
        public final Handler getHandler() {
            return handler;
        }
    }

    /**
     * Both decoding inputs are filled by initStatics at the start of the static block, before
     * INTEGRATION_NAMES is built from them.
     */
    private static long decryptKey;
    private static char[] decryptTable;
    /**
     * Fifty entries, which initIntegrations turns into listener class names to load by reflection.
     */
    private static final String[] INTEGRATION_NAMES;
    private static int flowState;
    private static int flowCounter;
    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static EventReporter instance = null;

    /**
     * Persistent key-value settings: session count, first-launch marker, ad-actions cache and
     * timestamps, and per-id map hashes. It is built in initializeInternal before the event store,
     * which takes it as an argument.
     */
    private KeevaStorage preferences;

    /**
     * Becomes true only as the last step of initializeInternal, so any exception during setup
     * leaves it false and the guarded API methods keep refusing calls.
     */
    private boolean initialized = false;

    private ActivityTracker activityTracker;

    /**
     * Set by loadSessionCount from the stored count plus one. It goes into every header and is
     * written back to preferences when the dispatch task handles one particular event name.
     */
    private int sessionCount;
    /**
     * Sequence number put into each event header.
     */
    private int sequenceNumber;

    /**
     * Guards getUserAdActions against overlapping requests. Each exit path that finishes a request
     * clears it, either directly or through clearAdRequestPending.
     */
    private boolean adRequestPending;

    /**
     * Written by setEnabled after the shutdown and initialized checks. Within this class only
     * getOptedOut reads it.
     */
    private boolean optedOut = false;

    /**
     * Thread that blocks on eventQueue and moves events into the store. It is null while no such
     * thread runs; it is cleared under the object lock when that thread is interrupted.
     */
    private Thread queueThread;

    /**
     * Runs a WorkerTask. A non-null value makes startWorkerThread do nothing, and
     * clearWorkerThread resets it to null.
     */
    Thread workerThread;

    /**
     * No code in this class assigns it. startTracking clears its pending callbacks only when it is
     * non-null.
     */
    Handler handler;

    /**
     * Set from initialize's testMode. It turns off sampling in dispatchEvent and getSampleRate,
     * and makes postEvents use the debug events URL.
     */
    boolean debugMode = false;
    /**
     * Set after the first initIntegrations run on the main thread, so later user changes do not
     * load the listeners again.
     */
    private boolean integrationsLoaded = false;
    /**
     * Changed only by shutdownInternal and read through the synchronized isShutDown.
     */
    private boolean shutdownFlag = false;
    AdEventHandler adEventHandler = new AdEventHandler();
    /**
     * Loaded during initialize. It supplies the sample rate, queue limit, ad-actions cache
     * lifetime and both event URLs.
     */
    RemoteSettings remoteSettings;
    private Context appContext;
    /**
     * The handler that was installed before ours. The crash handler forwards every uncaught
     * exception to it after saving the in-memory events.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Created on first use by getCrossPromotion under the object lock.
     */
    private AdEventPoster crossPromotion = null;

    /**
     * TracebackListener objects that loadListener added. shutdownInternal shuts each of them down
     * and then sets the list to null.
     */
    private ArrayList listeners = new ArrayList<>();
    /**
     * Holds events built by the dispatch task until the queue thread takes them.
     * PriorityBlockingQueue without a comparator hands elements out in their natural ordering, so
     * TracebackEvent has to be Comparable.
     */
    private PriorityBlockingQueue eventQueue = new PriorityBlockingQueue<>();

    private WebJsEvaluator jsEvaluator = null;

    private UrlRequester urlRequester = null;

    /**
     * Persistent event store. The queue thread adds to it, the crash handler adds to it, and
     * flushQueue loads batches from it.
     */
    TraceEventQueue eventStore = null;

    /**
     * True after an Application-based initialize or after startTracking. The next foreground event
     * then starts the threads and tracks an event, and the flag is reset to false.
     */
    private boolean startOnForeground = false;

    /**
     * Batch currently being posted. A non-null value blocks flushQueue from starting another batch
     * until clearPendingEvents resets it.
     */
    ArrayList<TracebackEvent> pendingEvents;
    private LooperThread looperThread;

    static {
        // Has to run first: every decodeString call below reads decryptTable and decryptKey.
        initStatics();
        flowState = 0;
        flowCounter = 1;
        // Each entry starts where the previous one ends, for example 3516 plus 8 gives 3524. The
        // last entry, 3890 plus 7, ends at 3897, which is the length initStatics gives the table.
        INTEGRATION_NAMES = new String[]{decodeString('\0', 8, 3516).intern(), decodeString('\u0538', 8, 3524).intern(),
                decodeString('\u9775', 5, 3532).intern(), decodeString('\u2f38', 7, 3537).intern(),
                decodeString('\0', 9, 3544).intern(), decodeString('\u44fd', 8, 3553).intern(),
                decodeString('\u8d7c', 7, 3561).intern(), decodeString('\u7125', 8, 3568).intern(),
                decodeString('\0', 10, 3576).intern(), decodeString('\ue827', 10, 3586).intern(),
                decodeString('\ua396', 12, 3596).intern(), decodeString('\u30cd', 11, 3608).intern(),
                decodeString('\u67ac', 10, 3619).intern(), decodeString('\0', 6, 3629).intern(),
                decodeString('\u34c2', 5, 3635).intern(), decodeString('\u605b', 4, 3640).intern(),
                decodeString('\0', 6, 3644).intern(), decodeString(';', 6, 3650).intern(),
                decodeString('\ud8b0', 6, 3656).intern(), decodeString('\ua74e', 11, 3662).intern(),
                decodeString('\0', 10, 3673).intern(), decodeString('\u7a84', 4, 3683).intern(),
                decodeString('\0', 8, 3687).intern(), decodeString('\0', 10, 3695).intern(),
                decodeString('\0', 6, 3705).intern(), decodeString('\0', 9, 3711).intern(),
                decodeString('\0', 15, 3720).intern(), decodeString('\ud355', 7, 3735).intern(),
                decodeString('\u0502', 6, 3742).intern(), decodeString('\0', 10, 3748).intern(),
                decodeString('\uebf4', 8, 3758).intern(), decodeString('\ubdd4', 5, 3766).intern(),
                decodeString('\u83ba', 7, 3771).intern(), decodeString('\0', 5, 3778).intern(),
                decodeString('\0', 5, 3783).intern(), decodeString('\0', 9, 3788).intern(),
                decodeString('\0', 9, 3797).intern(), decodeString('\u7a33', 6, 3806).intern(),
                decodeString('\0', 7, 3812).intern(), decodeString('\0', 6, 3819).intern(),
                decodeString('\0', 8, 3825).intern(), decodeString('\0', 10, 3833).intern(),
                decodeString('\0', 6, 3843).intern(), decodeString('\u4372', 8, 3849).intern(),
                decodeString('\u402c', 8, 3857).intern(), decodeString('\0', 6, 3865).intern(),
                decodeString('\0', 5, 3871).intern(), decodeString('\u0938', 6, 3876).intern(),
                decodeString('\0', 8, 3882).intern(), decodeString('\u7af6', 7, 3890).intern()};
        instance = null;
    }

    /**
     * Static accessor used by the queue thread's runnable, which calls it while holding the
     * reporter's lock, so startQueueThread can create a new thread later. The return value is
     * always null.
     */
    static Thread clearQueueThread(EventReporter reporter) {
        reporter.queueThread = null;
        return null;
    }

    /**
     * Returns 100 in debug mode or before settings exist. Otherwise the configured rate is cast to
     * int, which drops any fraction, so 37.9 becomes 37.
     */
    static int getSampleRate(EventReporter reporter) {
        return !reporter.debugMode && reporter.remoteSettings != null ? (int) reporter.remoteSettings.getSampleRate() : 100;
    }

    /**
     * Called from the main-thread task right after initIntegrations. The return value is always
     * true.
     */
    static boolean markIntegrationsLoaded(EventReporter reporter) {
        reporter.integrationsLoaded = true;
        return true;
    }

    /**
     * Example: a store holding 499 events with a limit of 500 gives true; 500 events gives false.
     */
    static boolean isQueueBelowLimit(EventReporter reporter) {
        // Precondition: remoteSettings and eventStore must both be non-null, so this check is only
        // valid after initializeInternal has created them.
        return reporter.eventStore.size() < reporter.remoteSettings.getQueueLimit();
    }

    /**
     * Clears the flag that marks an ad actions request in progress; the return value is always false.
     */
    static boolean clearAdRequestPending(EventReporter reporter) {
        reporter.adRequestPending = false;
        return false;
    }

    /**
     * Clearing workerThread here marks the flush worker as finished so another can be started.
     */
    static Thread clearWorkerThread(EventReporter reporter) {
        // Returns null.
        reporter.workerThread = null;
        return null;
    }

    /**
     * Fire-and-forget: the caller does not wait for the InstalledAppsCheckRunnable thread to
     * finish.
     */
    static void checkInstalledAppsAsync(EventReporter reporter) {
        new Thread(new InstalledAppsCheckRunnable(reporter)).start();
    }

    /**
     * Runs once for each event the queue thread takes. The event is recycled and stored before
     * flushQueue runs, so the flush sees it; the flush returns early when a batch is already in
     * flight.
     */
    static void storeAndFlush(EventReporter reporter, TracebackEvent event) {
        event.recycle();
        reporter.eventStore.addEvent(event);
        reporter.flushQueue();
    }

    /**
     * Frees the single in-flight batch slot so the next flushQueue call can start a batch. The
     * return value is always null.
     */
    static List clearPendingEvents(EventReporter reporter) {
        reporter.pendingEvents = null;
        return null;
    }

    // Decodes one entry of the obfuscated string table.
    private static String decodeString(char key, int length, int offset) {
        // Each output char is the stored char XORed with i * decryptKey and with key. For key 0
        // only the position term applies.
        char[] chars = new char[length];
        // i times decryptKey is a long, and the cast to char keeps only the low 16 bits of the
        // XOR. Entry (key, 8, 3516) reads decryptTable[3516] through decryptTable[3523].
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (int) (decryptTable[offset + i] ^ i * decryptKey ^ key);
        }
        return new String(chars);
    }

    /**
     * Creation is serialized on the class lock, so concurrent first calls still produce one
     * instance. Once set, the field is never reassigned, which is why the return can read it
     * outside the block.
     */
    public static EventReporter getInstance() {
        synchronized (EventReporter.class) {
            if (instance == null) {
                instance = new EventReporter();
            }
        }
        return instance;
    }

    /**
     * Leaves every field at its declared default; the real setup happens in initializeInternal.
     */
    private EventReporter() {}

    /**
     * Null until initializeInternal has run.
     */
    public final Context getContext() {
        return appContext;
    }

    public final UrlRequester getUrlRequester() {
        return urlRequester;
    }

    public final WebJsEvaluator getJsEvaluator() {
        return jsEvaluator;
    }

    /**
     * Every initialize overload ends in initializeInternal, with testMode defaulting to false.
     */
    @Override
    public void initialize(Application application, String appKey, String userId) {
        initialize(application, appKey, userId, false);
    }

    @Override
    public void initialize(Application application, String appKey, String userId, boolean testMode) {
        // Passing no Activity makes startOnForeground true and makes listeners initialize with the
        // application context.
        initializeInternal(application, null, appKey, userId, testMode);
    }

    @Override
    public void initialize(Activity activity, String appKey, String userId) {
        initialize(activity, appKey, userId, false);
    }

    @Override
    public void initialize(Activity activity, String appKey, String userId, boolean testMode) {
        // Passing the Activity lets listeners initialize and show warnings against it, and causes
        // the extra event tracked by activateListener.
        initializeInternal(activity.getApplication(), activity, appKey, userId, testMode);
    }

    @Override
    public synchronized void shutdown() {
        shutdownInternal(false);
    }

    @Override
    public void setUserConsent(boolean consent) {
        // Works without the initialized or shutdown checks, because it only forwards the consent
        // to ContextProvider.
        ContextProvider.getInstance().setUserConsent(consent);
    }

    @Override
    public void getGAIDWithFallbackAsync(Context context, UidReadyCallback callback) {
        // The ID lookup runs on a new thread, and GaidLookupRunnable is given the callback to
        // report its result.
        new Thread(new GaidLookupRunnable(this, context, callback)).start();
    }

    /**
     * silent is true only when postEvents receives a 403, and it skips the final event. If the SDK
     * was never initialized, the method logs and returns without setting shutdownFlag, so a later
     * initialize still works. If it is already shut down, control falls through to the error log
     * after the try.
     */
    private synchronized void shutdownInternal(boolean silent) {
        try {
            if (!isShutDown()) {
                if (initialized) {
                    if (!silent) {
                        // Sent before shutdownFlag is set, because dispatchEvent returns
                        // immediately once isShutDown is true.
                        sendEvent(decodeString('\u8e6a', 11, 113).intern(), new JSONObject(), true);
                    }
                    shutdownFlag = true;
                    // Teardown order: broadcast receivers, then listeners, then activity
                    // callbacks, then queued requests, then the JS evaluator.
                    BroadcastManager.getInstance(appContext).unregisterAll();
                    for (Object listener : listeners) {
                        ((TracebackListener) listener).shutdown();
                    }
                    listeners.clear();
                    listeners = null;
                    activityTracker.unregister();
                    RequestQueue.clear();
                    jsEvaluator.stop();
                    jsEvaluator = null;
                    return;
                }
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\u09a9', 60, 53).intern());
                return;
            }
        } catch (Exception e) {
            // An exception part-way through is reported but not rethrown, so some teardown steps
            // may already have happened.
            ErrorReporter.report(decodeString('\0', 16, 0).intern(), decodeString('\uf754', 19, 124).intern(), e, true);
            return;
        }
        // Branch state shared with the class's other members.
        flowState = (flowCounter + 45) % 128;
        try {
            // Reached only when the SDK was already shut down.
            LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\uc3fe', 37, 16).intern());
        } catch (Exception e) {
            ErrorReporter.report(decodeString('\0', 16, 0).intern(), decodeString('\uf754', 19, 124).intern(), e, true);
        }
    }

    /**
     * Synchronized on the same monitor as shutdownInternal, so readers see the flag only after the
     * whole teardown has finished.
     */
    public final synchronized boolean isShutDown() {
        return shutdownFlag;
    }

    /**
     * The event name is the one dispatchEvent samples, so outside debug mode these events are
     * dropped at random according to the sample rate. label is added only when non-empty, and
     * extra is merged only when non-null.
     */
    public final void sendTrackedEvent(String name, String origin, String action, String label, JSONObject extra) {
        JSONObject payload = new JSONObject();
        try {
            payload.put(decodeString('\0', 5, 143).intern(), name);
            payload.put(decodeString('\0', 5, 148).intern(), origin);
            payload.put(decodeString('\ucc98', 6, 153).intern(), action);
            if (!TextUtils.isEmpty(label)) {
                flowCounter = (flowState + 19) % 128;
                payload.put(decodeString('\uf78d', 5, 159).intern(), label);
            }
            // Listener names and versions go into every tracked event.
            JsonUtils.merge(payload, buildListenersInfo());
            if (extra != null) {
                flowState = (flowCounter + 13) % 128;
                JsonUtils.merge(payload, extra);
            }
        } catch (JSONException e) {
            // A JSON failure is only logged; the event is still sent with the keys added before
            // the failure.
            LogUtils.LogError(decodeString('\0', 16, 0).intern(), decodeString('\u2810', 26, 164).intern(), e);
        }
        // Passing true makes dispatchEvent always build the event on a new thread.
        sendEvent(decodeString('\0', 8, 190).intern(), payload, true);
    }

    /**
     * Refuses to run after shutdown, and ignores repeat calls once initialized. Setup order
     * matters: storage and the event store, then remote settings, then the user and session state,
     * then the crash handler, then receivers and local events, and finally the queue and worker
     * threads and resuming earlier work.
     */
    private void initializeInternal(Application application, Activity activity, String appKey, String userId,
            boolean testMode) {
        if (isShutDown()) {
            flowState = (flowCounter + 117) % 128;
            LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\u3490', 48, 198).intern());
            return;
        }
        if (initialized) {
            LogUtils.LogDebug(decodeString('\0', 16, 0).intern(), decodeString('\u8d68', 39, 246).intern());
            return;
        }
        try {
            LogUtils.LogDebug(decodeString('\0', 16, 0).intern(), decodeString('\0', 31, 285).intern());
            this.debugMode = testMode;
            if (testMode) {
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\ufeb8', 94, 316).intern());
            }
            try {
                // Loads a class by name only if it is present. Any Throwable is swallowed and the
                // result is not used, so a missing class has no effect.
                Class.forName(decodeString('\0', 20, 410).intern());
            } catch (Throwable ignored) {}
            ContextProvider.getInstance().setAppKey(appKey);
            Context applicationContext = application.getApplicationContext();
            appContext = applicationContext;
            // getLooperThread reads the static instance, which works because initializeInternal
            // only runs on the singleton.
            getLooperThread();
            // The KeevaStorage must exist before the TraceEventQueue, which takes it as a constructor
            // argument.
            preferences = new KeevaStorage(ContextProvider.getInstance().getEncryptionSeed(), "ENCRYPTION_KEY_PLACEHOLDER");
            eventStore = new TraceEventQueue(decodeString('\0', 8, 430).intern(), decodeString('\uab2b', 6, 438).intern(), preferences);
            urlRequester = new UrlRequester();
            jsEvaluator = new WebJsEvaluator(applicationContext);
            remoteSettings = new RemoteSettings();
            // Loaded before activateListener and before the threads start, because sampling, queue
            // limits and URLs read from it.
            remoteSettings.load();
            LogUtils.LogDebug(decodeString('\0', 16, 0).intern(),
                    decodeString('\uda71', 34, 444).intern() + ContextProvider.getInstance().getId());
            // isNewUserId is always true here, so the session count is loaded and the main-thread
            // task is posted. recordEvent is false, so that task reports a null previous user. The
            // last argument asks for the extra event only when started from an Activity.
            activateListener(activity, userId, true, false, activity != null);
            if (activity == null) {
                flowCounter = (flowState + 37) % 128;
            }
            // Records whether the SDK was started from an Application rather than an Activity,
            // matching the last argument passed to activateListener.
            startOnForeground = activity == null;
            TrackerIntegration.getInstance().initialize(applicationContext);
            activityTracker = ActivityTracker.getInstance(application, activity);
            // Saved before it is replaced, so the new handler can pass crashes on to it.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                private static int offset = 441771572;
                private static int lengthBias = 87;
                private static int charBase = 1182360555;
                private static byte[] data = {57, 51, -50, -52, 51, 51, -34, 47, 5, -18, -60, -50, -49, 49, -51, 24,
                        -31, 18, -29, -20, -27, 12, -12, -94, 75, -21, -26, 21, -13, 25, 18, -2, 106, 96, -99, -97,
                        96, 96, -115, 124, 0, 0, 0};
                private static int stateA = 0;
                private static int stateB = 1;

                // Decodes one entry of this handler's obfuscated string table.
                private static String decodeMessage(int charOffset, int index, byte mask, int length) {
                    StringBuilder builder = new StringBuilder();
                    int count = length + lengthBias;
                    boolean fromTable;
                    if (count == -1) {
                        stateA = (stateB + 109) % 128;
                        fromTable = true;
                    } else {
                        fromTable = false;
                    }
                    if (fromTable) {
                        stateB = (stateA + 55) % 128;
                        if (data != null) {
                            stateB = (stateA + 1) % 128;
                            count = (byte) (data[offset + index] + lengthBias);
                        } else {
                            count = (short) (((short[]) null)[offset + index] + lengthBias);
                        }
                    }
                    if (count > 0) {
                        stateA = (stateB + 107) % 128;
                        int position = offset + (index + count - 2) + (fromTable ? 1 : 0);
                        char current = (char) (charBase + charOffset);
                        builder.append(current);
                        for (int i = 1; i < count; i++) {
                            if (data != null) {
                                current += (byte) data[position] ^ mask;
                            } else {
                                current += (short) ((short[]) null)[position] ^ mask;
                            }
                            position--;
                            builder.append(current);
                        }
                    }
                    return builder.toString();
                }

                @Override
                public final void uncaughtException(Thread thread, Throwable throwable) {
                    ErrorReporter.reportFailure(decodeMessage(-1182360472, -441771572, (byte) 49, -71).intern(),
                            decodeMessage(-1182360470, -441771557, (byte) -25, -69).intern(),
                            decodeMessage(-1182360471, -441771540, (byte) 98, -78).intern(), throwable);
                    persistBeforeCrash();
                    defaultHandler.uncaughtException(thread, throwable);
                }
            });
            Scheduler.getInstance().start();
            // Ad listeners, the connectivity receiver and the clock receiver all need the
            // application context.
            adEventHandler.registerListeners(applicationContext);
            registerInstallReceiver();
            registerClockReceiver(applicationContext);
            // On connectivity, wakeUp notifies one thread waiting on this object's monitor.
            JsonUtils.registerLocalEvent(applicationContext, LocalEventConsts.EVENT_NETWORK_CONNECTED,
                    new LocalEvent() {
                @Override
                public final void onEvent(JSONObject event, Object... args) {
                    wakeUp();
                }
            });
            // On foreground, onAppForeground starts deferred work when a start is pending.
            JsonUtils.registerLocalEvent(applicationContext, LocalEventConsts.EVENT_APP_TO_FOREGROUND,
                    new LocalEvent() {
                @Override
                public final void onEvent(JSONObject event, Object... args) {
                    onAppForeground();
                }
            });
            // The threads start before resumePending, so the stored events it flushes and new
            // events both have a consumer.
            startQueueThread();
            startWorkerThread();
            resumePending();
            initialized = true;
        } catch (Exception e) {
            ErrorReporter.report(decodeString('\0', 16, 0).intern(), decodeString('\u2b7f', 35, 478).intern(), e, true);
        }
    }

    /**
     * Runs in the crash handler: the events still waiting in memory for the queue thread are
     * moved into the store, so the next start sends them.
     */
    final void persistBeforeCrash() {
        TracebackEvent record;
        // poll does not block, so the loop ends as soon as the in-memory queue is empty.
        while ((record = (TracebackEvent) eventQueue.poll()) != null) {
            record.recycle();
            eventStore.addEvent(record);
        }
    }

    /**
     * Picks up what earlier runs left waiting: the events kept in the store are flushed, and the
     * ad clicks cached for apps not yet installed are checked against the installed apps.
     */
    private void resumePending() {
        flushQueue();
        checkInstalledAppsAsync(this);
    }

    @Override
    public void setUserId(String userId) {
        try {
            if (isShutDown()) {
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 49, 513).intern());
                return;
            }

            if (!initialized) {
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\u14c4', 62, 562).intern());
                return;
            }

            boolean isNewUserId = false;
            if (userId == null) {
                if (ContextProvider.getInstance().getUserId() != null) {
                    isNewUserId = true;
                }
            } else if (!userId.equals(ContextProvider.getInstance().getUserId())) {
                isNewUserId = true;
            }
            boolean inForeground = activityTracker.isAppInForeground();
            if (isNewUserId && inForeground) {
                String event = decodeString('\0', 11, 624).intern();
                sendEvent(event, new JSONObject(), true);
            }
            // recordEvent is true, so the posted task reports the previous user id.
            activateListener(null, userId, isNewUserId, true, inForeground);
        } catch (Exception e) {
            // Any exception, including one from a stored count that is not a number, is reported
            // together with the id.
            ErrorReporter.report(decodeString('\0', 16, 0).intern(),
                    decodeString('\uc7d9', 21, 635).intern() + userId, e, true);
        }
    }

    /**
     * The new id is stored before it is checked, so the checks only log warnings and never reject
     * the id. The last parameter makes the posted task also track a separate event.
     */
    private void activateListener(final Activity activity, final String newUserId, final boolean isNewUserId,
            final boolean recordEvent, final boolean empty){
        // Read before the overwrite on the next line, because the posted task reports this
        // previous value.
        String oldUserId = ContextProvider.getInstance().getUserId();
        ContextProvider.getInstance().setUserId(newUserId);

        if (newUserId == null) {
            LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\uf64c', 93, 656).intern());
        } else {
            // The id is compared against one fixed value and then against a pattern. Each outcome
            // only chooses which log message is written.
            if (newUserId.equals(decodeString('\0', 17, 749).intern())) {
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(),
                        decodeString('\0', 40, 766).intern() + newUserId + decodeString('\u6801', 77, 806).intern());
            } else if (!newUserId.matches(decodeString('\0', 15, 883).intern())) {
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(),
                        decodeString('\u8d32', 15, 898).intern() + newUserId + decodeString('\0', 126, 913).intern());
            } else {
                LogUtils.ExtLogInfo(decodeString('\0', 16, 0).intern(), decodeString('\0', 24, 1039).intern() + newUserId);
                LogUtils.ExtLogInfo(decodeString('\0', 16, 0).intern(), decodeString('\0', 100, 1063).intern());
            }
        }

        if (isNewUserId) {
            // Runs on the calling thread before the post, so the posted event's header already
            // carries the new session count and a sequence number reset to 1.
            loadSessionCount();

            // Run on the main thread
            new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
                private static final char FIRST_KEY = '\ud4e8';
                private static final char THIRD_KEY = '\u6268';
                private static final char FOURTH_KEY = '\u637b';
                private static final char SECOND_KEY = '\u9878';

                // Decrypts the chars in pairs; the first decrypted char holds the length
                private String decrypt(String encoded) {
                    char[] source = encoded.toCharArray();
                    char[] result = new char[source.length];
                    char[] pair = new char[2];
                    for (int i = 0; i < source.length; i += 2) {
                        pair[0] = source[i];
                        pair[1] = source[i + 1];
                        CharPairDecoder.decipher(pair, FIRST_KEY, SECOND_KEY, THIRD_KEY, FOURTH_KEY);
                        result[i] = pair[0];
                        result[i + 1] = pair[1];
                    }
                    // The input must have an even length, since each step reads source[i + 1]. The
                    // result skips index 0 and takes result[0] characters, so a leading 5 yields
                    // chars 1 through 5.
                    return new String(result, 1, result[0]);
                }

                @Override
                public final void safeRun() {
                    // This check runs on the main thread, so tasks from initialize and from
                    // setUserId never load the listeners twice.
                    if (!integrationsLoaded) {
                        initIntegrations(EventReporter.this, activity);
                        markIntegrationsLoaded(EventReporter.this);
                    }

                    String event = decrypt("").intern();
                    String orignalUserId;

                    // At initialize, recordEvent is false and null is reported. On a user change
                    // the old id is reported, or a fixed default when there was none.
                    if (recordEvent) {
                        if (oldUserId == null) {
                            orignalUserId = decrypt("").intern();
                        } else {
                            orignalUserId = oldUserId;
                        }
                    } else {
                        orignalUserId = null;
                    }
                    JSONObject payload = buildPayload(orignalUserId);
                    dispatchEvent(event, payload, null, true);

                    // Set only when initialize came with an Activity or when setUserId ran while
                    // the app was in the foreground.
                    if (empty) {
                        track(decrypt("").intern(), new JSONObject());
                    }
                }
            });
        }
    }

    /**
     * A stored count of "4" becomes 5, and an empty or missing value starts at 1. A non-numeric
     * value throws NumberFormatException to the caller. The sequence number restarts at 1 for each
     * new user. The stored value itself is written by the dispatch task.
     */
    private void loadSessionCount() {
        final String countStr = preferences.getValue(decodeString('\0', 10, 1163).intern());
        if (!TextUtils.isEmpty(countStr)) {
            sessionCount = Integer.parseInt(countStr);
            sessionCount = sessionCount + 1;
        } else {
            sessionCount = 1;
        }
        sequenceNumber = 1;
    }

    /**
     * Only records the value; like the other setters it is refused after shutdown or before
     * initialize.
     */
    public final void setEnabled(boolean optedOut) {
        if (isShutDown()) {
            LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 51, 1173).intern());
            return;
        }
        if (!initialized) {
            LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\u518f', 39, 1224).intern());
            return;
        }
        this.optedOut = optedOut;

    }

    public final boolean getOptedOut() {
        return this.optedOut;
    }

    private void registerClockReceiver(Context context) {
        // Each matching broadcast is handed unchanged to JsonUtils.handleIntent.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                JsonUtils.handleIntent(intent);
            }
        }, new IntentFilter(decodeString('\udb15', 37, 1263).intern()));
    }

    /**
     * The first-launch flag depends on the marker being empty; the marker is written at once, so
     * only the first call reports a first launch. Install and update times are added only when
     * above 0, which is what the getters return on failure. With org.json, putting a null eventTag
     * removes that key, so a null tag leaves it out.
     */
    private JSONObject buildPayload(String eventTag) {
        JSONObject jsonObject = new JSONObject();
        boolean isFirstLaunch = TextUtils.isEmpty(preferences.getValue(decodeString('\0', 14, 1300).intern()));
        if (isFirstLaunch) {
            preferences.putValue(decodeString('\0', 14, 1300).intern(), decodeString('\0', 5, 1314).intern());
        }

        long firstInstallTime = getFirstInstallTime(appContext.getPackageName());
        long lastUpdateTime = getLastUpdateTime(appContext.getPackageName());

        try {

            if (firstInstallTime > 0) {
                jsonObject.put(decodeString('\0', 3, 1319).intern(), firstInstallTime);
            }

            if (lastUpdateTime > 0) {
                jsonObject.put(decodeString('\0', 3, 1322).intern(), lastUpdateTime);
            }

            if (isFirstLaunch) {
                jsonObject.put(decodeString('\ue97c', 2, 1325).intern(), true);
            }

            jsonObject.put(decodeString('\0', 4, 1327).intern(), eventTag);

        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 51, 1331).intern(), e);
        }

        // TrackerIntegration gets the object before the listener info is merged in.
        TrackerIntegration.trackEvent(appContext, jsonObject);
        JsonUtils.merge(jsonObject, buildListenersInfo());
        return jsonObject;
    }

    @Override
    public void addTags(List<String> tags) {
        try {
            if (isShutDown()) {
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 46, 1382).intern());
                return;
            }
            if (!initialized) {
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 57, 1428).intern());
                return;
            }

            List<String> validTags = new ArrayList<String>();
            for (String tag : tags){
                if (tag.length() > 50){
                    LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(),
                            decodeString('\ue357', 17, 1485).intern() + tag + decodeString('\u1ad5', 38, 1502).intern());
                } else {
                    validTags.add(tag);
                }
            }

            String event = decodeString('\0', 8, 1540).intern();

            if (validTags.size() > 0) {
                sendEvent(event, buildJsonFromList(validTags), true);
            }
        } catch (Exception e) {
            ErrorReporter.report(decodeString('\0', 16, 0).intern(),
                    decodeString('\u5775', 18, 1548).intern() + tags, e, true);
        }
    }

    @Override
    public void removeTags(List<String> tags) {
        try {
            if (isShutDown()) {
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\u53a8', 49, 1566).intern());
                return;
            }
            if (!initialized) {
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\ufb4a', 60, 1615).intern());
                return;
            }

            String event = decodeString('\u21bf', 11, 1675).intern();

            if (tags != null && tags.size() > 0) {
                dispatchEvent(event, buildJsonFromList(tags), null, true);
            }
        } catch (Exception e) {
            ErrorReporter.report(decodeString('\0', 16, 0).intern(),
                    decodeString('\ue534', 20, 1686).intern() + tags, e, true);
        }

    }

    @Override
    public void setAdListener(AdListener listener) {
        if (isShutDown()) {
            LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\u4f1b', 53, 1706).intern());
            return;
        }
        adEventHandler.setAdListener(listener);
    }

    @Override
    public void getUserAdActions(final UserAdActionsCallback callback) {
        try {
            if (isShutDown()) {
                String message = decodeString('\0', 57, 1759).intern();
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), message);
                callback.onAdActionsFailed(message);
                return;
            }
            if (!this.initialized) {
                int state = flowCounter + 49;
                flowState = state % 128;
                String message = decodeString('\0', 66, 1816).intern();
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), message);
                callback.onAdActionsFailed(message);
                return;
            }
            if (this.adRequestPending) {
                int state = flowCounter + 9;
                flowState = state % 128;
                String message = decodeString('\0', 25, 1882).intern();
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), message);
                callback.onAdActionsFailed(message);
                return;
            }
            // Set before the cache check so that a second call made in the meantime is rejected.
            this.adRequestPending = true;
            try {
                long cacheDuration = this.remoteSettings.getUserAdActionsCacheTtl();
                String timestampKey = decodeString('\0', 19, 1907).intern();
                String timestamp = this.preferences.getValue(timestampKey);
                // Serve the cached ad actions while they are fresh enough.
                if (timestamp != null && JsonUtils.currentTime() - Long.parseLong(timestamp) < cacheDuration) {
                    String cached = this.preferences.getValue(decodeString('\0', 14, 1926).intern());
                    ArrayList actions = parseActions(new JSONObject(cached));
                    this.adRequestPending = false;
                    callback.onAdActionsReceived(actions);
                    return;
                }
            } catch (Exception e) {
                ErrorReporter.report(decodeString('\0', 16, 0).intern(), decodeString('\0', 40, 1940).intern(), e, true);
            }
            final EventReporter eventReporter = this;
            // Replies arrive through NetworkListener: onMessage for a parsed response,
            // onRequestFailed otherwise.
            JsonUtils.sendRequest(decodeString('\u9a3e', 32, 1980).intern(), new NetworkListener() {
                private static char firstKey = '\u3a03';
                private static char thirdKey = '\u4f41';
                private static char fourthKey = '\u7180';
                private static char secondKey = '\u3482';
                private static int decodeState = 0;
                private static int decodeCounter = 1;

                // Same pairwise scheme as decrypt in activateListener, with this class's own four
                // keys.
                private static String decodeValue(String str) {
                    int state = decodeCounter + 13;
                    decodeState = state % 128;
                    char[] input = str.toCharArray();
                    char[] output = new char[input.length];
                    char[] pair = new char[2];
                    int index = 0;
                    while (index < input.length) {
                        state = decodeState + 69;
                        decodeCounter = state % 128;
                        pair[0] = input[index];
                        pair[1] = input[index + 1];
                        CharPairDecoder.decipher(pair, firstKey, secondKey, thirdKey, fourthKey);
                        output[index] = pair[0];
                        output[index + 1] = pair[1];
                        index += 2;
                    }
                    return new String(output, 1, output[0]);
                }

                @Override
                public final void onMessage(JSONObject response) {
                    try {
                        LogUtils.LogDebug(decodeValue("").intern(), decodeValue("").intern() + response.toString());
                        ArrayList actions = EventReporter.parseActions(response);
                        // storeValue saves the raw response and stamps the current time under the
                        // second key.
                        eventReporter.storeValue(decodeValue("").intern(), response.toString(), decodeValue("").intern());
                        // Cleared before the callback runs, so the callback can start another
                        // request.
                        EventReporter.clearAdRequestPending(eventReporter);
                        callback.onAdActionsReceived(actions);
                    } catch (Exception e) {
                        EventReporter.clearAdRequestPending(eventReporter);
                        String message = decodeValue("").intern() + e.getLocalizedMessage();
                        LogUtils.LogError(decodeValue("").intern(), message);
                        callback.onAdActionsFailed(message);
                    }
                }

                @Override
                public final void onRequestFailed(HttpResponse response) {
                    EventReporter.clearAdRequestPending(eventReporter);
                    int code;
                    if (response != null) {
                        code = response.getStatus().getCode();
                    } else {
                        // -1 stands for a failure with no HTTP response at all.
                        code = -1;
                    }
                    String message = decodeValue("").intern() + code;
                    LogUtils.LogError(decodeValue("").intern(), message);
                    callback.onAdActionsFailed(message);
                }
            });
        } catch (Exception e) {
            ErrorReporter.report(decodeString('\0', 16, 0).intern(), decodeString('\0', 29, 2012).intern(), e, true);
            callback.onAdActionsFailed(decodeString('\0', 14, 2041).intern());
        }
    }

    /**
     * A missing value counts as expired. Example: with a period of 100, a stored time of 900 and a
     * current time of 1000, the difference of 100 is at least the period, so the value is expired.
     */
    public final boolean isExpired(long period, String key) {
        String value = this.preferences.getValue(key);
        return value == null || JsonUtils.currentTime() - Long.parseLong(value) >= period;
    }

    public final String getValue(String key) {
        return this.preferences.getValue(key);
    }

    /**
     * Pairs a value with the time it was written, in the form isExpired expects under its key.
     */
    public final void storeValue(String key, String value, String timestampKey) {
        this.preferences.putValue(key, value);
        this.preferences.putValue(timestampKey, Long.toString(JsonUtils.currentTime()));
    }

    @Override
    public void overrideCountryCode(String countryCode) {
        if (!isShutDown()) {
            GeoInfo.getInstance().setCountryCode(countryCode);
        } else {
            LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 59, 2055).intern());
        }
    }

    @Override
    public void onInAppPurchaseCompleted(String productId, double price, String currency) {
        if (!isShutDown()) {
            JSONObject object = new JSONObject();
            try {
                object.put(decodeString('\0', 4, 2178).intern(), productId);
                object.put(decodeString('\0', 5, 2182).intern(), price);
                object.put(decodeString('\0', 4, 2187).intern(), currency);
                sendEvent(decodeString('\u80ce', 13, 2191).intern(), object, true);
            } catch (JSONException e) {
                LogUtils.LogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 23, 2204).intern(), e);
            }
        } else {
            int state = flowCounter + 81;
            flowState = state % 128;
            LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\u36db', 64, 2114).intern());
        }
    }

    @Override
    public void onCrossPromotionAdDisplayed(Object ad, Advertising.AdType type, String id) {
        // Makes sure the poster instance exists; the impression itself goes through a static
        // AdEventPoster method.
        getCrossPromotion();
        AdEventPoster.postImpression(ad, type, id);
    }

    @Override
    public void onCrossPromotionAdClicked(Object ad, Advertising.AdType type, String id) {
        getCrossPromotion();
        AdEventPoster.postAdClicked(ad, type, id);
    }

    @Override
    public void onCrossPromotionAdClosed(Object ad, Advertising.AdType type, String id) {
        getCrossPromotion();
        AdEventPoster.postAdClosed(ad, type, id);
    }

    /**
     * Synchronized so that concurrent ad callbacks create only one instance.
     */
    private synchronized AdEventPoster getCrossPromotion() {
        if (crossPromotion == null) {
            crossPromotion = new AdEventPoster();
        }
        return crossPromotion;
    }

    /**
     * Same effect as setAdListener but without the shutdown check.
     */
    public final void addAdListener(AdListener listener) {
        adEventHandler.setAdListener(listener);
    }

    /**
     * Throws JSONException when the array key is missing or an element is not an object. The
     * caller then reports the failure.
     */
    private static ArrayList parseActions(JSONObject object) throws JSONException {
        ArrayList list = new ArrayList<>();
        JSONArray jsonArray = object.getJSONArray(decodeString('\u43a4', 7, 2227).intern());
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(new AdAction(jsonArray.getJSONObject(i)));
        }
        return list;
    }

    /**
     * Changes are detected through map.hashCode in hex, so a hash of 255 is stored as "ff" under a
     * key per crossPromoId. An unchanged map sends nothing. Different maps with the same hash are
     * also treated as unchanged. A null map is ignored.
     */
    public final void reportMapIfChanged(String crossPromoId, Map<String, String> map, String type) {
        if (map != null) {
            String hash = Integer.toHexString(map.hashCode());
            String storedHash = preferences.getValue(decodeString('\u4d65', 14, 2234).intern() + crossPromoId);
            // Nothing to report when the map is unchanged since the last report.
            if (!TextUtils.isEmpty(storedHash) && storedHash.equals(hash)) {
                return;
            }
            preferences.putValue(decodeString('\u4d65', 14, 2234).intern() + crossPromoId, hash);
            sendEvent(decodeString('\0', 9, 2248).intern(), buildMapPayload(crossPromoId, map, type), true);
        }
    }

    private static JSONObject buildMapPayload(String crossPromoId, Map<String, String> map, String type) {
        JSONObject object = new JSONObject();
        try {
            object.put(decodeString('\0', 3, 2257).intern(), crossPromoId);
            // new JSONObject(map) copies the entries at this moment.
            object.put(decodeString('\0', 3, 2260).intern(), new JSONObject(map));
            object.put(decodeString('\0', 4, 2263).intern(), type);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 30, 2267).intern(), e);
        }
        return object;
    }

    /**
     * Instantiates the listener by reflection and checks its versions. One fixed SDK version value
     * makes it skip quietly. An unsupported SDK range or a too-new required agent version shows a
     * warning, reports and logs. Only a listener that passes every check is initialized and added.
     * A missing class is only logged for debugging.
     */
    private void loadListener(String name, String className, Activity activity) {
        Context context = activity;
        LogUtils.LogDebug(decodeString('\0', 16, 0).intern(), decodeString('\0', 25, 2321).intern() + className);
        try {
            TracebackListener listener = (TracebackListener) Class.forName(className).newInstance();
            String sdkVersion = listener.getSdkVersion();
            if (decodeString('\ue80a', 8, 2346).intern().equals(sdkVersion)) {
                return;
            }
            if (!isVersionSupported(listener, sdkVersion)) {
                JsonUtils.showWarning(activity,
                        decodeString('\ub909', 5, 2575).intern() + name + decodeString('\0', 36, 2580).intern() + name
                        + decodeString('\0', 40, 2616).intern());
                ErrorReporter.report(decodeString('\0', 16, 0).intern(),
                        name + decodeString('\ue455', 13, 2656).intern() + listener.getSdkVersion()
                        + decodeString('\0', 21, 2669).intern() + className + decodeString('\u60a9', 9, 2690).intern()
                        + listener.getListenerVersion(), null, true);
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(),
                        decodeString('\u108f', 16, 2528).intern() + name + decodeString('\ucf59', 31, 2544).intern());
                return;
            }
            if (!isAgentVersionSupported(listener)) {
                JsonUtils.showWarning(activity, decodeString('\0', 12, 2354).intern() + name + decodeString('\0', 74, 2366).intern());
                ErrorReporter.report(decodeString('\0', 16, 0).intern(),
                        name + decodeString('\0', 19, 2440).intern() + listener.getListenerVersion()
                        + decodeString('\u0bc8', 34, 2459).intern() + listener.getMinAgentVersion()
                        + decodeString('\0', 29, 2493).intern() + decodeString('\ud788', 5, 2522).intern()
                        + decodeString('\u608c', 1, 2527).intern(), null, true);
                LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(),
                        decodeString('\u108f', 16, 2528).intern() + name + decodeString('\ucf59', 31, 2544).intern());
                return;
            }
            int state = flowState + 91;
            flowCounter = state % 128;
            // Without an Activity, listeners are initialized with the application context.
            if (activity == null) {
                context = appContext;
            }
            listener.initialize(context);
            listeners.add(listener);
        } catch (ClassNotFoundException e) {
            LogUtils.LogDebug(decodeString('\0', 16, 0).intern(),
                    decodeString('\ua88b', 12, 2699).intern() + className + decodeString('\ud411', 10, 2711).intern());
        } catch (Throwable e) {
            ErrorReporter.report(decodeString('\0', 16, 0).intern(), decodeString('\u168d', 31, 2721).intern() + className, e, true);
        }
    }

    /**
     * One fixed version value is accepted outright and an empty one is rejected. Otherwise the
     * version must lie within the listener's minimum and maximum, both inclusive: with a range of
     * 2.0 to 3.0, 3.0 passes and 3.1 fails.
     */
    private static boolean isVersionSupported(TracebackListener listener, String sdkVersion) {
        if (decodeString('\ua73d', 7, 2752).intern().equals(sdkVersion)) {
            return true;
        }
        int state = flowCounter + 117;
        flowState = state % 128;
        if (TextUtils.isEmpty(sdkVersion)) {
            return false;
        }
        if (JsonUtils.compareVersions(sdkVersion, listener.getMinSdkVersion()) < 0) {
            return false;
        }
        int nextState = flowState + 55;
        flowCounter = nextState % 128;
        if (JsonUtils.compareVersions(sdkVersion, listener.getMaxSdkVersion()) > 0) {
            return false;
        }
        return true;
    }

    /**
     * Compares this class's own fixed agent version against the listener's minimum; a version
     * below that minimum rejects the listener.
     */
    private static boolean isAgentVersionSupported(TracebackListener listener) {
        boolean supported = true;
        if (JsonUtils.compareVersions(decodeString('\ud788', 5, 2522).intern(), listener.getMinAgentVersion()) < 0) {
            supported = false;
        }
        return supported;
    }

    /**
     * Maps each listener name to its listener and SDK versions under one key. Two listeners with
     * the same name leave only the last one, because JSONObject.put replaces the value.
     */
    private JSONObject buildListenersInfo() {
        JSONObject json = new JSONObject();
        JSONObject byName = new JSONObject();
        Iterator iterator = listeners.iterator();
        try {
            while (iterator.hasNext()) {
                TracebackListener listener = (TracebackListener) iterator.next();
                JSONObject versions = new JSONObject();
                versions.put(LocalEventConsts.EVENT_KEY_IV, listener.getListenerVersion());
                versions.put(LocalEventConsts.EVENT_KEY_SIV, listener.getSdkVersion());
                byName.put(listener.getListenerName(), versions);
            }
            json.put(decodeString('\u06eb', 4, 2759).intern(), byName);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 28, 2763).intern(), e);
        }
        return json;
    }

    /**
     * A null or empty list yields an empty object with no array key.
     */
    private static JSONObject buildJsonFromList(List<String> list) {
        JSONObject json = new JSONObject();
        try {
            if (list != null && list.size() != 0) {
                JSONArray array = new JSONArray();
                for (String s : list) {
                    array.put(s);
                }
                json.put(decodeString('\0', 4, 2791).intern(), array);
            }
        } catch (JSONException e) {
            LogUtils.ExtLogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 19, 2795).intern() + e.getLocalizedMessage());
        }
        return json;
    }

    /**
     * Synchronized with a null check, so at most one queue thread exists. When the thread is
     * interrupted it clears the field under the same lock, and the next drainQueue starts a new
     * one.
     */
    private synchronized void startQueueThread() {
        if (queueThread == null) {
            final EventReporter reporter = this;
            queueThread = new Thread(new SafeRunnable() {
                private static long cipherKey = -666705358457137681L;

                // The first four chars after the permutation act as a seed that is XORed into the
                // rest together with a per-position term; the seed chars are cut from the result.
                private static String decodeString(String s) {
                    char[] chars = s.toCharArray();
                    char[] decoded = BitPermuter.permute(cipherKey, chars);
                    // the first four chars are the seed, the rest is xored with it
                    for (int i = 4; i < decoded.length; i++) {
                        decoded[i] = (char) (decoded[i] ^ decoded[i % 4] ^ (i - 4) * cipherKey);
                    }
                    return new String(decoded, 4, decoded.length - 4);
                }

                @Override
                public final void safeRun() {
                    LogUtils.LogDebug(decodeString("").intern(), decodeString("").intern());
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            // take blocks until an event arrives, so the thread is idle rather
                            // than polling.
                            EventReporter.storeAndFlush(reporter, (TracebackEvent) eventQueue.take());
                        } catch (InterruptedException e) {
                            LogUtils.LogError(decodeString("").intern(), decodeString("").intern());
                            synchronized (reporter) {
                                EventReporter.clearQueueThread(reporter);
                            }
                            break;
                        }
                    }
                }

            });
            queueThread.start();
        }
    }

    /**
     * Synchronized with a null check, so repeated calls from initialize and onAppForeground start
     * only one worker.
     */
    private synchronized void startWorkerThread() {
        if (workerThread == null) {
            workerThread = new Thread(new WorkerTask(this));
            workerThread.start();
        }
    }

    /**
     * Called after an event was put on the in-memory queue: makes sure the queue thread that
     * moves it into the store is running (it is cleared when that thread is interrupted).
     */
    static void drainQueue(EventReporter reporter) {
        reporter.startQueueThread();
    }


    /**
     * track, sendEvent and recordEvent all end in dispatchEvent; only recordEvent passes
     * integration values, and only sendEvent lets the caller choose inline dispatch.
     */
    public final void track(String feature, JSONObject data) {
        dispatchEvent(feature, data, null, true);
    }

    private void sendEvent(String feature, JSONObject data, boolean method) {
        dispatchEvent(feature, data, null, method);
    }

    public final void recordEvent(String feature, JSONObject data, JSONObject values) {
        dispatchEvent(feature, data, values, true);
    }

    /**
     * Outside debug mode, one event name is kept only when Math.random() times 100 is below the
     * sample rate; at a rate of 25 about one in four survives. The header is built on the caller's
     * thread, so sequence numbers follow the order of the calls.
     */
    public final void dispatchEvent(final String eventName, JSONObject data, final JSONObject values, final boolean isFlush) {
        if (!isShutDown()) {
            if (!this.debugMode) {
                // only this event is sampled, at the configured percentage
                if (decodeString('\0', 8, 190).intern().equals(eventName) && !(Math.random() * 100.0 < (this.debugMode || remoteSettings == null ? 100.0d : remoteSettings.getSampleRate()))) {
                    LogUtils.LogDebug(decodeString('\0', 16, 0).intern(), decodeString('\u9eaa', 11, 2854).intern() + eventName + decodeString('\u9c61', 30, 2865).intern());
                    return;
                }
            }
            LogUtils.LogDebug(decodeString('\0', 16, 0).intern(), decodeString('\0', 22, 2814).intern() + eventName + decodeString('\0', 18, 2836).intern() + data.toString());
            // addHeaders removes the timestamp key from data, so the caller's timestamp is moved
            // into the header before the event is created.
            final JSONObject payload = addHeaders(data, false);
            final EventReporter reporter = this;

            Runnable runnable = new SafeRunnable() {
                private static char[] table = {};
                private static int offset = 41;
                private static boolean descending = true;
                private static boolean fromBytes = true;

                private static String decodeString(String s) throws UnsupportedEncodingException {
                    byte[] bytes = s.getBytes("");
                    char[] alphabet = table;
                    int shift = offset;
                    if (fromBytes) {
                        int length = bytes.length;
                        char[] out = new char[length];
                        for (int i = 0; i < length; i++) {
                            out[i] = (char) (alphabet[bytes[length - 1 - i] + 127] - shift);
                        }
                        return new String(out);
                    }
                    if (descending) {
                        int length = ((Object[]) null).length;
                        char[] out = new char[length];
                        for (int i = 0; i < length; i++) {
                            out[i] = (char) (alphabet[((char[]) null)[length - 1 - i] - 127] - shift);
                        }
                        return new String(out);
                    }
                    int length = ((Object[]) null).length;
                    char[] out = new char[length];
                    for (int i = 0; i < length; i++) {
                        out[i] = (char) (alphabet[((int[]) null)[length - 1 - i] - 127] - shift);
                    }
                    return new String(out);
                }

                @Override
                public final void safeRun() throws UnsupportedEncodingException {
                    LogUtils.LogDebug(decodeString("").intern(), decodeString("").intern() + eventName);
                    // The header goes in as the data argument and the caller's object as the
                    // third-party data, matching createEvent's parameter order.
                    TracebackEvent event = EventReporter.createEvent(eventName, payload, data, values);
                    if (event == null) {
                        LogUtils.LogError(decodeString("").intern(), decodeString("").intern());
                        return;
                    }
                    // Two event names get the installed-app count, and a third writes the current
                    // session count to settings, which is the value loadSessionCount reads later.
                    if (eventName.equals(decodeString("").intern()) || eventName.equals(decodeString("").intern())) {
                        try {
                            event.getPayload().put(decodeString("").intern(), reporter.getInstalledApps().size());
                        } catch (Exception e) {
                            LogUtils.LogError(decodeString("").intern(), decodeString("").intern() + e.getLocalizedMessage());
                        }
                    } else if (eventName.equals(decodeString("").intern())) {
                        reporter.getSettings().putValue(decodeString("").intern(), "" + reporter.sessionCount);
                    }
                    // Adding the event and then calling drainQueue makes sure a queue thread
                    // exists to take it.
                    reporter.eventQueue.add(event);
                    EventReporter.drainQueue(reporter);
                }
            };

            // Inline only when the caller allows it and JsonUtils reports inline running as
            // possible; otherwise a new thread.
            if (!isFlush && JsonUtils.canRunInline()) {
                runnable.run();
            } else {
                new Thread(runnable).start();
            }
        }
    }

    /**
     * Uses up one sequence number, like any event header.
     */
    public final JSONObject buildEventHeader() {
        return addHeaders(new JSONObject(), false);
    }

    /**
     * A batch header leaves out the id, sequence number and layout, and does not advance the
     * counter. optLong returns 0 when the key is missing, so a timestamp of 0 counts as absent.
     * Example: a caller timestamp of 5000 with a current time of 7000 stores 5000 as the timestamp
     * and 7000 under a separate key.
     */
    private JSONObject addHeaders(JSONObject eventData, boolean forBatch) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (!forBatch) {
                jsonObject.put(decodeString('\0', 3, 2895).intern(), ContextProvider.getInstance().getId());
            }
            int i = 0;
            long j = 0;
            // Reading and incrementing under the lock gives concurrent events different sequence
            // numbers.
            synchronized (this) {
                i = sequenceNumber;
                if (!forBatch) {
                    sequenceNumber++;
                }
                j = JsonUtils.currentTime();
            }

            // a timestamp given by the caller wins; the current time is then kept apart
            long timestamp = eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP);
            if (timestamp != 0L) {
                jsonObject.put(decodeString('\u78b8', 3, 2898).intern(), j);
                j = timestamp;
            }
            jsonObject.put(decodeString('\u7661', 3, 2901).intern(), sessionCount);
            jsonObject.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, j);
            jsonObject.put(decodeString('\0', 2, 2904).intern(), JsonUtils.elapsedTime());
            if (!forBatch) {
                jsonObject.put(decodeString('\0', 2, 2906).intern(), i);
            }
            if (!forBatch) {
                jsonObject.put(decodeString('\0', 9, 2908).intern(), LayoutWatcher.getInstance().toJson());
            }

        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 24, 2917).intern(), e);
        }
        // Removed even for batch headers, so the caller's object never keeps the timestamp key.
        eventData.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
        return jsonObject;
    }

    /**
     * Returns the uid of one fixed package, or -1 when that package is not found.
     */
    public final int getUid() {
        ApplicationInfo applicationInfo = getAppInfo(decodeString('\0', 19, 2941).intern());
        int uid;
        switch (applicationInfo != null ? 'U' : 'S') {
            case 'U':
                uid = applicationInfo.uid;
                break;
            default:
                uid = -1;
                break;
        }
        return uid;
    }

    /**
     * A failure gives an empty list, so the dispatch task reports a count of 0 instead of failing.
     */
    final List<ApplicationInfo> getInstalledApps() {
        List<ApplicationInfo> list;

        try {
            list = this.appContext.getPackageManager().getInstalledApplications(0);
        } catch (Exception e) {
            LogUtils.LogError(decodeString('\0', 16, 0).intern(), decodeString('\u5eca', 34, 2960).intern() + e.getLocalizedMessage());
            list = new ArrayList();
        }

        return list;
    }

    public final boolean isPackageInstalled(String packageName) {
        return getAppInfo(packageName) != null;
    }

    /**
     * Returns null both for a missing package and for any other failure; only the latter is
     * logged.
     */
    private ApplicationInfo getAppInfo(String packageName) {
        try {
            return this.appContext.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Not installed: report as missing without logging.
        } catch (Exception e) {
            LogUtils.LogError(decodeString('\0', 16, 0).intern(), decodeString('\u5eca', 34, 2960).intern() + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Any failure leaves the value at 0, which buildPayload treats as unknown and leaves out.
     */
    public final long getFirstInstallTime(String packageName) {
        long firstInstallTime = 0L;

        try {
            firstInstallTime = this.appContext.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (Throwable e) {

        }

        return firstInstallTime;
    }

    private long getLastUpdateTime(String packageName) {
        long lastUpdateTime = 0L;

        try {
            lastUpdateTime = this.appContext.getPackageManager().getPackageInfo(packageName, 0).lastUpdateTime;
        } catch (Throwable e) {
            ;
        }

        return lastUpdateTime;
    }

    /**
     * Loads up to the queue limit from the store, then claims the single batch slot under the
     * lock. It returns early when nothing was loaded or a batch is already in flight. The events
     * are moved into pendingEvents and FlushTask posts them on a new thread.
     */
    final void flushQueue() {
        LogUtils.LogDebug(decodeString('\0', 16, 0).intern(), decodeString('\0', 25, 2994).intern());
        Queue queue = this.eventStore.loadEvents(this.remoteSettings.getQueueLimit());
        synchronized (this) {
            // Only one batch may be in flight at a time.
            if (queue == null || queue.isEmpty() || this.pendingEvents != null) {
                return;
            }
            // Claiming the slot before draining makes concurrent callers see a non-null value and
            // back off.
            this.pendingEvents = new ArrayList();
        }

        while (true) {
            TracebackEvent record = (TracebackEvent) queue.poll();
            if (record == null) {
                break;
            }
            this.pendingEvents.add(record);
        }

        // If the loaded queue had no records, the slot is released and no thread starts.
        synchronized (this) {
            if (this.pendingEvents.isEmpty()) {
                this.pendingEvents = null;
                return;
            }
        }

        new Thread(new FlushTask(this)).start();
    }

    /**
     * Returns true for a 2xx reply and for a 403, which also shuts the SDK down silently. Returns
     * false for a missing response, any other status, or an exception. The body is a batch header
     * prepared by JsonUtils with the pending payloads added as an array.
     */
    final boolean postEvents() {
        try {
            JSONArray events = new JSONArray();
            Iterator iterator = this.pendingEvents.iterator();
            while (iterator.hasNext()) {
                events.put(((TracebackEvent) iterator.next()).getPayload());
            }

            JSONObject body = JsonUtils.prepareRequest(this.addHeaders(new JSONObject(), true), false, false);
            body.put(decodeString('\u1917', 6, 3019).intern(), events);
            HttpResponse response = HttpHelper.postJson(body, ContextProvider.getInstance().resolveUrl(!this.debugMode ? this.remoteSettings.getEventsUrl() : this.remoteSettings.getDebugEventsUrl()));
            if (response == null) {
                return false;
            }

            // Both bounds are inclusive, so 200 and 299 count as success and 300 does not.
            if (response.getStatus().getCode() >= 200) {
                flowState = (flowCounter + 5) % 128;
                if (response.getStatus().getCode() <= 299) {
                    LogUtils.LogDebug(decodeString('\0', 16, 0).intern(), decodeString('\0', 38, 3025).intern() + events);
                    return true;
                }
            }

            if (response.getStatus().getCode() != HttpURLConnection.HTTP_FORBIDDEN) {
                LogUtils.LogDebug(decodeString('\0', 16, 0).intern(), decodeString('\u196c', 51, 3063).intern() + response.getStatus().getCode() + decodeString('\u50c2', 1, 3114).intern() + response.getStatus().getMessage());
                return false;
            }

            // 403: shut down and report the batch as handled.
            flowState = (flowCounter + 109) % 128;
            this.shutdownInternal(true);
            return true;
        } catch (Exception e) {
            LogUtils.LogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 31, 3115).intern() + e.toString());
            return false;
        }
    }

    /**
     * Static, but it reaches appContext through getInstance, so it only works once
     * initializeInternal has set the context. ConnectivityReceiver is registered for one action.
     */
    private static void registerInstallReceiver() {
        LogUtils.LogDebug(decodeString('\0', 16, 0).intern(), decodeString('\0', 30, 3146).intern());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(decodeString('\u0b0e', 36, 3176).intern());
        getInstance().appContext.registerReceiver(new ConnectivityReceiver(), intentFilter);
    }

    public final void wakeUp() {
        this.notifyThread();
    }

    /**
     * data is the header and _tpData the caller's fields. A null decorated header is logged and
     * yields null. Otherwise the event gets its type, the caller's fields, an integration name
     * taken from integrationInfo or from defaults, a plugin key that is set only when the caller
     * did not give one, and finally the header, wrapped with an id.
     */
    private static TracebackEvent createEvent(String type, JSONObject data, JSONObject _tpData, JSONObject integrationInfo) {
        TracebackEvent record = null;
        if (_tpData == null) {
            _tpData = new JSONObject();
            LogUtils.LogDebug(decodeString('\0', 16, 0).intern(), decodeString('\0', 25, 3212).intern() + type);
        }

        try {
            JSONObject decorated = JsonUtils.prepareRequest(data, true, type.equals(decodeString('\ubdf3', 7, 3237).intern()));
            switch (decorated == null ? 'B' : 'X') {
                case 'B':
                    LogUtils.LogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 30, 3244).intern());
                    break;
                case 'X':
                    JSONObject event = new JSONObject();
                    event.put(decodeString('\0', 4, 3274).intern(), type);
                    JsonUtils.merge(event, _tpData);
                    String integration = decodeString('\u782c', 9, 3278).intern();
                    if (integrationInfo != null) {
                        flowCounter = (flowState + 115) % 128;
                        integration = integrationInfo.optString(LocalEventConsts.EVENT_KEY_INTEGRATION);
                        event.put(LocalEventConsts.EVENT_KEY_IV, integrationInfo.optString(LocalEventConsts.EVENT_KEY_IV, null));
                    }

                    // An empty name, whether missing from integrationInfo or never set, falls back
                    // to a second default.
                    if (TextUtils.isEmpty(integration)) {
                        flowCounter = (flowState + 113) % 128;
                        integration = decodeString('\u595b', 4, 3287).intern();
                    }

                    event.put(LocalEventConsts.EVENT_KEY_INTG, integration);
                    if (!event.has(LocalEventConsts.EVENT_KEY_PLGN)) {
                        event.put(LocalEventConsts.EVENT_KEY_PLGN, integration);
                    }

                    JsonUtils.merge(event, decorated);
                    record = new TracebackEvent(TraceEventQueue.wrapWithId(event), false);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\0', 16, 0).intern(), decodeString('\u01cb', 38, 3291).intern() + e.getLocalizedMessage());
        }

        return record;
    }

    /**
     * Has to hold this object's monitor, because Object.notify throws IllegalMonitorStateException
     * otherwise.
     */
    final synchronized void notifyThread() {
        this.notify();
    }

    public final KeevaStorage getSettings() {
        return this.preferences;
    }

    public final RemoteSettings getRemoteSettings() {
        return this.remoteSettings;
    }

    /**
     * Needs remoteSettings, which exists only after initialize.
     */
    public final void addListener(RemoteSettingsListener callback) {
        this.remoteSettings.addCallback(callback);
    }

    /**
     * Only when a start is pending are the queue and worker threads started and the event
     * tracked; in every case startOnForeground ends up false.
     */
    public final void onAppForeground() {
        switch (this.startOnForeground ? 25 : 16) {
            case 25:
                this.startQueueThread();
                this.startWorkerThread();
                this.track(decodeString('\ub996', 13, 3329).intern(), new JSONObject());
        }

        this.startOnForeground = false;
    }

    /**
     * Marks a pending start so that the next foreground event starts the threads. It sends an
     * event that may run inline, drops queued handler messages and tries a flush. flushQueue takes
     * the same lock again, which works because Java monitors are reentrant.
     */
    public final void startTracking() {
        try {
            this.startOnForeground = true;
            this.sendEvent(decodeString('\0', 11, 624).intern(), new JSONObject(), false);
            synchronized (this) {
                if (this.handler != null) {
                    this.handler.removeCallbacksAndMessages(null);
                }

                this.flushQueue();
            }
        } catch (Exception e) {
            ErrorReporter.report(decodeString('\0', 16, 0).intern(), decodeString('\u8275', 24, 3342).intern(), e, false);
        }
    }

    public final ActivityTracker getActivityTracker() {
        return this.activityTracker;
    }

    /**
     * Static and guarded by TrackerIntegration's stored data, so only the first intent is handled.
     * The extra is stored, or a default when it is missing. The intent is then forwarded to the
     * other receivers in this package registered for the fixed action, skipping
     * InstallBroadcastReceiver so it does not receive the intent again. A failure in one receiver
     * is logged and the loop continues.
     */
    public static void dispatchToReceivers(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        try {
            TrackerIntegration.getInstance();
            if (TrackerIntegration.hasStoredData(context)) {
                return;
            }

            String extraValue = intent.getStringExtra(decodeString('\0', 8, 3366).intern());
            TrackerIntegration.getInstance();
            if (extraValue == null) {
                extraValue = decodeString('\0', 4, 3374).intern();
            }

            TrackerIntegration.storeData(context, extraValue);
            Iterator<ResolveInfo> iterator = context.getPackageManager().queryBroadcastReceivers(new Intent(decodeString('\0', 36, 3378).intern()), 0).iterator();

            // Forward the intent to the app's other receivers for this action.
            while (iterator.hasNext()) {
                flowCounter = (flowState + 87) % 128;
                ResolveInfo info = iterator.next();
                try {
                    if (!info.activityInfo.packageName.equals(context.getPackageName())) {
                        continue;
                    }

                    // The incoming intent is forwarded only when its action is the queried action.
                    if (!decodeString('\0', 36, 3378).intern().equals(intent.getAction())) {
                        continue;
                    }

                    flowCounter = (flowState + 101) % 128;
                    if (InstallBroadcastReceiver.class.getName().equals(info.activityInfo.name)) {
                        continue;
                    }

                    flowState = (flowCounter + 113) % 128;
                    ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(context, intent);
                } catch (Throwable e) {
                    LogUtils.LogError(decodeString('\0', 16, 0).intern(), decodeString('\u1ad5', 61, 3414).intern() + info.activityInfo.name, e);
                }
            }
        } catch (Throwable e) {
            LogUtils.LogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 33, 3475).intern());
            LogUtils.LogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 8, 3508).intern(), e);
        }
    }

    /**
     * Synchronized on the class, so only one looper thread is ever started. It needs the static
     * instance to exist already.
     */
    static synchronized LooperThread getLooperThread() {
        if (instance.looperThread == null) {
            instance.looperThread = new LooperThread();
            instance.looperThread.start();
        }

        return instance.looperThread;
    }

    /**
     * Each class name is the SDK package name, a fixed part, the lowercased name, another fixed
     * part and the name itself; for a name Foo the middle and end are foo and Foo. Classes that do
     * not exist are skipped in loadListener.
     */
    static void initIntegrations(EventReporter reporter, Activity activity) {
        String[] names = INTEGRATION_NAMES;
        // The loop bound is fixed at 50, so INTEGRATION_NAMES must hold at least 50 entries.
        for (int i = 0; i < 50; i++) {
            String name = names[i];
            reporter.loadListener(name, DralatecTraceback.class.getPackage().getName() + decodeString('\0', 14, 2297).intern() + name.toLowerCase() + decodeString('\0', 10, 2311).intern() + name, activity);
        }
    }

    /**
     * The table size of 3897 matches where the last INTEGRATION_NAMES entry ends.
     */
    private static void initStatics() {
        decryptKey = 6143996979664462529L;
        decryptTable = new char[3897];
    }
}
