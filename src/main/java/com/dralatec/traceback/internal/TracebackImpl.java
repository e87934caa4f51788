package com.dralatec.traceback.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.TracebackListener;
import com.dralatec.traceback.UidReadyCallback;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton SDK entry point; getInstance creates the only instance, and the private constructor
 * keeps other code from making more. Once shut down, the same instance refuses to initialize
 * again, since shutDown is never reset.
 */
public class TracebackImpl extends DralatecTraceback {

    // Thread that owns a Looper and exposes a Handler bound to it.
    static final class LooperThread extends Thread {
        /**
         * Assigned on the looper thread inside run, so getHandler returns null until run has
         * reached this line.
         */
        private Handler handler;

        @Override
        public final void run() {
            // The Looper must be prepared before the Handler is created, because a Handler binds
            // to the current thread's Looper.
            Looper.prepare();
            handler = new Handler();
            Looper.loop();
        }

        public final Handler getHandler() {
            return handler;
        }
    }

    private static long decodeKey;
    private static char[] encodedChars;
    private static int branchStateA;
    private static int branchStateB;
    private static final String[] strings;
    private static TracebackImpl instance;
    private LifecycleMonitor lifecycleMonitor;
    private int retryCount;
    private Thread senderThread;
    Thread flushThread;
    RemoteSettings settings;
    private Encryptor encryptor;
    private Thread.UncaughtExceptionHandler previousExceptionHandler;
    private LooperThread looperThread;
    ArrayList pendingItems;
    private Context context;
    Handler handler;
    private boolean flushing;
    private int pendingCount;
    private boolean initialized = false;
    private boolean configLoaded = false;
    private boolean shutDown = false;
    boolean testMode = false;
    private boolean suspended = false;
    private ArrayList listeners = new ArrayList<>();
    private Session session = null;
    private PriorityBlockingQueue priorityQueue = new PriorityBlockingQueue<>();
    private ContextTracker contextTracker = null;
    private Dispatcher dispatcher = null;
    EventQueue eventQueue = null;
    private boolean launchedWithoutActivity = false;
    ContextWatcher contextWatcher = new ContextWatcher();

    static {
        initDecoderTables();
        branchStateA = 0;
        branchStateB = 1;
        strings = new String[]{decode('\0', 8, 3516).intern(), decode('\u0538', 8, 3524).intern(),
                decode('\u9775', 5, 3532).intern(), decode('\u2f38', 7, 3537).intern(),
                decode('\0', 9, 3544).intern(), decode('\u44fd', 8, 3553).intern(),
                decode('\u8d7c', 7, 3561).intern(), decode('\u7125', 8, 3568).intern(),
                decode('\0', 10, 3576).intern(), decode('\ue827', 10, 3586).intern(),
                decode('\ua396', 12, 3596).intern(), decode('\u30cd', 11, 3608).intern(),
                decode('\u67ac', 10, 3619).intern(), decode('\0', 6, 3629).intern(),
                decode('\u34c2', 5, 3635).intern(), decode('\u605b', 4, 3640).intern(),
                decode('\0', 6, 3644).intern(), decode(';', 6, 3650).intern(),
                decode('\ud8b0', 6, 3656).intern(), decode('\ua74e', 11, 3662).intern(),
                decode('\0', 10, 3673).intern(), decode('\u7a84', 4, 3683).intern(),
                decode('\0', 8, 3687).intern(), decode('\0', 10, 3695).intern(),
                decode('\0', 6, 3705).intern(), decode('\0', 9, 3711).intern(),
                decode('\0', 15, 3720).intern(), decode('\ud355', 7, 3735).intern(),
                decode('\u0502', 6, 3742).intern(), decode('\0', 10, 3748).intern(),
                decode('\uebf4', 8, 3758).intern(), decode('\ubdd4', 5, 3766).intern(),
                decode('\u83ba', 7, 3771).intern(), decode('\0', 5, 3778).intern(),
                decode('\0', 5, 3783).intern(), decode('\0', 9, 3788).intern(),
                decode('\0', 9, 3797).intern(), decode('\u7a33', 6, 3806).intern(),
                decode('\0', 7, 3812).intern(), decode('\0', 6, 3819).intern(),
                decode('\0', 8, 3825).intern(), decode('\0', 10, 3833).intern(),
                decode('\0', 6, 3843).intern(), decode('\u4372', 8, 3849).intern(),
                decode('\u402c', 8, 3857).intern(), decode('\0', 6, 3865).intern(),
                decode('\0', 5, 3871).intern(), decode('\u0938', 6, 3876).intern(),
                decode('\0', 8, 3882).intern(), decode('\u7af6', 7, 3890).intern()};
        instance = null;
    }

    /**
     * Clearing the field lets a later start create a fresh sender thread; the return value is
     * always null.
     */
    static Thread access$5800(TracebackImpl tracebackImpl) {
        tracebackImpl.senderThread = null;
        return null;
    }

    static int access$6700(TracebackImpl tracebackImpl) {
        // Sampling percentage: test mode, or settings not yet created, means every event is kept
        // (100); otherwise the remote setting decides.
        return !tracebackImpl.testMode && tracebackImpl.settings != null ? tracebackImpl.settings.getPercentage() : 100;
    }

    static boolean access$6900(TracebackImpl tracebackImpl) {
        tracebackImpl.configLoaded = true;
        return true;
    }

    static boolean access$7000(TracebackImpl tracebackImpl) {
        // Precondition: settings and eventQueue must both be non-null, so this check is only valid
        // after initializeInternal has created them.
        return tracebackImpl.eventQueue.size() < tracebackImpl.settings.getLimit();
    }

    /**
     * Clears the flag that marks a flush in progress; the return value is always false.
     */
    static boolean access$7600(TracebackImpl tracebackImpl) {
        tracebackImpl.flushing = false;
        return false;
    }

    /**
     * Clearing flushThread here marks the flush worker as finished so another can be started.
     */
    static Thread access$7800(TracebackImpl tracebackImpl) {
        tracebackImpl.flushThread = null;
        return null;
    }

    static void access$7900(TracebackImpl tracebackImpl) {
        new Thread(new RefreshRunnable(tracebackImpl)).start();
    }

    /**
     * The event is prepared before it is queued, so the flush triggered next always sees a
     * prepared item.
     */
    static void access$8100(TracebackImpl tracebackImpl, QueuedEvent event) {
        event.prepare();
        tracebackImpl.eventQueue.add(event);
        tracebackImpl.flushQueue();
    }

    static List access$8500(TracebackImpl tracebackImpl) {
        tracebackImpl.pendingItems = null;
        return null;
    }

    // Decodes one entry of the obfuscated string table.
    private static String decode(char key, int length, int offset) {
        // Each output char is the stored char XORed with i * decodeKey and with key. For key 0
        // only the position term applies.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (int) (encodedChars[offset + i] ^ i * decodeKey ^ key);
        }
        return new String(chars);
    }

    public static TracebackImpl getInstance() {
        // The lock is taken on every call, so two threads calling at once cannot create two
        // instances.
        synchronized (TracebackImpl.class) {
            if (instance == null) {
                instance = new TracebackImpl();
            }
        }
        return instance;
    }

    private TracebackImpl() {}

    public final Context getContext() {
        return context;
    }

    public final Dispatcher getDispatcher() {
        return dispatcher;
    }

    public final ContextTracker getContextTracker() {
        return contextTracker;
    }

    @Override
    public void initialize(Application application, String appKey, String userId) {
        initialize(application, appKey, userId, false);
    }

    @Override
    public void initialize(Application application, String appKey, String userId, boolean testMode) {
        initializeInternal(application, null, appKey, userId, testMode);
    }

    @Override
    public void initialize(Activity activity, String appKey, String userId) {
        initialize(activity, appKey, userId, false);
    }

    @Override
    public void initialize(Activity activity, String appKey, String userId, boolean testMode) {
        initializeInternal(activity.getApplication(), activity, appKey, userId, testMode);
    }

    @Override
    public synchronized void shutdown() {
        shutdownInternal(false);
    }

    @Override
    public void setUserConsent(boolean consent) {
        TracebackConfig.getInstance().setUserConsent(consent);
    }

    @Override
    public void getGAIDWithFallbackAsync(Context context, UidReadyCallback callback) {
        new Thread(new GaidLookupRunnable(this, context, callback)).start();
    }

    private synchronized void shutdownInternal(boolean silent) {
        try {
            // Shutdown only acts once and only after initialize succeeded; in any other state it
            // logs an error instead of throwing.
            if (!isShutDown()) {
                if (initialized) {
                    // A silent shutdown skips the final event, so nothing is queued while the
                    // queue is being torn down.
                    if (!silent) {
                        sendEvent(decode('\u8e6a', 11, 113).intern(), new JSONObject(), true);
                    }
                    // Set before the service and listeners are stopped, so isShutDown already
                    // reports true to anything they call back into.
                    shutDown = true;
                    BackgroundService.get(context).stop();
                    for (Object listener : listeners) {
                        ((TracebackListener) listener).shutdown();
                    }
                    listeners.clear();
                    // Listeners are nulled after they are notified, so this instance cannot be
                    // registered against again.
                    listeners = null;
                    lifecycleMonitor.stop();
                    RequestQueue.clear();
                    contextTracker.stop();
                    contextTracker = null;
                    return;
                }
                LogUtils.ExtLogError(decode('\0', 16, 0).intern(), decode('\u09a9', 60, 53).intern());
                return;
            }
        } catch (Exception e) {
            ErrorReporter.report(decode('\0', 16, 0).intern(), decode('\uf754', 19, 124).intern(), e, true);
            return;
        }
        // Branch state shared with the class's other members.
        branchStateA = (branchStateB + 45) % 128;
        try {
            LogUtils.ExtLogError(decode('\0', 16, 0).intern(), decode('\uc3fe', 37, 16).intern());
        } catch (Exception e) {
            ErrorReporter.report(decode('\0', 16, 0).intern(), decode('\uf754', 19, 124).intern(), e, true);
        }
    }

    public final synchronized boolean isShutDown() {
        return shutDown;
    }

    public final void sendTrackedEvent(String name, String origin, String action, String label, JSONObject extra) {
        JSONObject payload = new JSONObject();
        try {
            payload.put(decode('\0', 5, 143).intern(), name);
            payload.put(decode('\0', 5, 148).intern(), origin);
            payload.put(decode('\ucc98', 6, 153).intern(), action);
            // The label field is added only when the label is non-empty; null and "" both leave it
            // out.
            if (!TextUtils.isEmpty(label)) {
                branchStateB = (branchStateA + 19) % 128;
                payload.put(decode('\uf78d', 5, 159).intern(), label);
            }
            // Base info is merged after the fixed fields, and extra is merged last.
            JsonUtils.merge(payload, getBaseInfo());
            if (extra != null) {
                branchStateA = (branchStateB + 13) % 128;
                JsonUtils.merge(payload, extra);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 16, 0).intern(), decode('\u2810', 26, 164).intern(), e);
        }
        sendEvent(decode('\0', 8, 190).intern(), payload, true);
    }

    private void initializeInternal(Application application, Activity activity, String appKey, String userId,
            boolean testMode) {
        // Initialization after shutdown is refused: shutDown stays true and the listeners were
        // nulled, so restarting would work on torn-down state.
        if (isShutDown()) {
            branchStateA = (branchStateB + 117) % 128;
            LogUtils.ExtLogError(decode('\0', 16, 0).intern(), decode('\u3490', 48, 198).intern());
            return;
        }
        // A second initialize call is ignored, so the appKey, userId and testMode of the first
        // successful call stay in force.
        if (initialized) {
            LogUtils.LogDebug(decode('\0', 16, 0).intern(), decode('\u8d68', 39, 246).intern());
            return;
        }
        try {
            LogUtils.LogDebug(decode('\0', 16, 0).intern(), decode('\0', 31, 285).intern());
            this.testMode = testMode;
            if (testMode) {
                LogUtils.ExtLogError(decode('\0', 16, 0).intern(), decode('\ufeb8', 94, 316).intern());
            }
            try {
                // Probes for an optional class; a missing class is expected and ignored.
                Class.forName(decode('\0', 20, 410).intern());
            } catch (Throwable ignored) {}
            TracebackConfig.getInstance().setAppKey(appKey);
            // Only the application context is kept, so the SDK does not hold on to an Activity.
            Context applicationContext = application.getApplicationContext();
            context = applicationContext;
            getLooperThread();
            // The Encryptor must exist before the EventQueue, which takes it as a constructor
            // argument.
            encryptor = new Encryptor(TracebackConfig.getInstance().getEncryptionSeed(), "ENCRYPTION_KEY_PLACEHOLDER");
            eventQueue = new EventQueue(decode('\0', 8, 430).intern(), decode('\uab2b', 6, 438).intern(), encryptor);
            dispatcher = new Dispatcher();
            contextTracker = new ContextTracker(applicationContext);
            settings = new RemoteSettings();
            // Settings are loaded before the session starts, and the percentage and limit checks
            // depend on them.
            settings.load();
            LogUtils.LogDebug(decode('\0', 16, 0).intern(),
                    decode('\uda71', 34, 444).intern() + TracebackConfig.getInstance().getInstallId());
            // The Activity may be null here; the last argument tells the session which case
            // applies.
            startSession(activity, userId, true, false, activity != null);
            if (activity == null) {
                branchStateB = (branchStateA + 37) % 128;
            }
            // Records whether the SDK was started from an Application rather than an Activity,
            // matching the last argument passed to startSession.
            launchedWithoutActivity = activity == null;
            Environment.getInstance().init(applicationContext);
            lifecycleMonitor = LifecycleMonitor.start(application, activity);
            // Must be read before setDefaultUncaughtExceptionHandler below replaces it, otherwise
            // the new handler would chain to itself.
            previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            final TracebackImpl self = this;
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
                    // A count of zero or less yields an empty string.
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
                    ErrorReporter.reportCrash(decodeMessage(-1182360472, -441771572, (byte) 49, -71).intern(),
                            decodeMessage(-1182360470, -441771557, (byte) -25, -69).intern(),
                            decodeMessage(-1182360471, -441771540, (byte) 98, -78).intern(), throwable);
                    // Pending state is saved before control passes on, because the previous
                    // handler usually ends the process and nothing after it can be relied on to
                    // run.
                    self.persistBeforeCrash();
                    // The handler captured at initialize time is chained so crash handling
                    // installed earlier still runs. If no default handler existed then, this field
                    // is null and the call throws inside the crash path.
                    self.previousExceptionHandler.uncaughtException(thread, throwable);
                }
            });
            Scheduler.getInstance().start();
            contextWatcher.init(applicationContext);
            prepareStatics();
            setupContext(applicationContext);
            JsonUtils.registerLocalEvent(applicationContext, LocalEventConsts.EVENT_NETWORK_CONNECTED,
                    new LocalEvent() {
                @Override
                public final void onEvent(JSONObject event, Object... args) {
                    self.onNetworkConnected();
                }
            });
            JsonUtils.registerLocalEvent(applicationContext, LocalEventConsts.EVENT_APP_TO_FOREGROUND,
                    new LocalEvent() {
                @Override
                public final void onEvent(JSONObject event, Object... args) {
                    self.onAppForeground();
                }
            });
            startSenderThread();
            startFlushThread();
            resumePending();
            // Set last, so any exception above leaves the instance uninitialized and a later
            // initialize call can try again; shutdown also does nothing until this is true.
            initialized = true;
        } catch (Exception e) {
            ErrorReporter.report(decode('\0', 16, 0).intern(), decode('\u2b7f', 35, 478).intern(), e, true);
        }
    }
}
