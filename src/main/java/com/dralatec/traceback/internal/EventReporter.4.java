package com.dralatec.traceback.internal;

import android.app.Activity;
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
import com.dralatec.traceback.InstallBroadcastReceiver;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.DralatecTraceback;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter extends DralatecTraceback {

    private static EventReporter instance;

    private Context appContext;

    private boolean initialized = false;
    private boolean paused = false;
    boolean debugMode = false;
    private boolean ready = false;

    private ArrayList listeners = new ArrayList();

    private AdEventPoster crossPromotion = null;

    private PriorityBlockingQueue eventQueue = new PriorityBlockingQueue();

    private WebJsEvaluator deviceInfo = null;

    private UrlRequester sessionManager = null;

    TraceEventQueue eventStore = null;
    private int flushInterval;

    private KeevaStorage preferences;

    private boolean enabled = false;

    Handler mainHandler;

    ArrayList pendingEvents;
    ActivityEvent config2;
    private ActivityTracker config;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private LooperThread looperThread;
    private static final String[] ERROR_TAGS;
    private int retryCount;
    Thread workerThread;
    private static int counterA;
    private static int counterB;

    final static class LooperThread extends Thread {
        private Handler handler;

        @Override
        public final void run() {
            Looper.prepare();
            this.handler = new Handler();
            Looper.loop();
        }

        public final Handler getHandler() {
            return this.handler;
        }
    }

    public final int getUid() {
        // Resolves the package name produced by decodeString; yields -1 when that package is not
        // installed or cannot be looked up.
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
     * Never returns null: any failure while listing packages is logged and an empty list is
     * returned instead.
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
     * Returns null both for a missing package and for any other lookup failure; only the second
     * case is logged.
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
     * Returns 0 when the package is missing or the lookup throws, so callers cannot tell "unknown"
     * apart from an epoch timestamp.
     */
    public final long getFirstInstallTime(String packageName) {
        long firstInstallTime = 0L;

        try {
            firstInstallTime = this.appContext.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (Throwable e) {

        }

        return firstInstallTime;
    }

    /**
     * Same contract as getFirstInstallTime: 0 on any failure, with nothing logged.
     */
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
     * Loads at most getQueueLimit() stored events and moves them into pendingEvents, then posts
     * them on a new thread; pendingEvents stays non-null until that batch is finished with, which
     * blocks further flushes.
     */
    final void flushQueue() {
        LogUtils.LogDebug(decodeString('\0', 16, 0).intern(), decodeString('\0', 25, 2994).intern());
        // Loading happens outside the lock, so a call that then finds a batch already in flight
        // simply discards what it loaded here.
        Queue queue = this.eventStore.loadEvents(this.config2.getQueueLimit());
        synchronized (this) {
            // Only one batch may be in flight at a time.
            if (queue == null || queue.isEmpty() || this.pendingEvents != null) {
                return;
            }
            this.pendingEvents = new ArrayList();
        }

        // Drained without holding the lock; this relies on pendingEvents having just been claimed
        // by this call, so no other flush touches it.
        while (true) {
            ModuleRecord record = (ModuleRecord) queue.poll();
            if (record == null) {
                break;
            }
            this.pendingEvents.add(record);
        }

        // A queue whose entries were all null leaves an empty list; clearing it here releases the
        // in-flight slot so a later flush is not blocked.
        synchronized (this) {
            if (this.pendingEvents.isEmpty()) {
                this.pendingEvents = null;
                return;
            }
        }

        (new Thread(new FlushTask(this))).start();
    }

    /**
     * Returns true when the batch counts as delivered (any 2xx, or a 403 that triggers shutdown)
     * and false when it should be kept for a retry (no response, other status, or an exception).
     */
    final boolean postEvents() {
        try {
            JSONArray events = new JSONArray();
            Iterator iterator = this.pendingEvents.iterator();
            while (iterator.hasNext()) {
                events.put(((ModuleRecord) iterator.next()).getPayload());
            }

            JSONObject body = Clock.decorate(this.addHeaders(new JSONObject(), true), false, false);
            body.put(decodeString('\u1917', 6, 3019).intern(), events);
            // debugMode chooses between the debug and normal events endpoints.
            report response = HttpHelper.postJson(body, ContextProvider.getInstance().resolveUrl(!this.debugMode ? this.config2.getEventsUrl() : this.config2.getDebugEventsUrl()));
            if (response == null) {
                return false;
            }

            // Success is exactly the range 200..299; redirects and other codes fall through to the
            // non-403 branch and report failure.
            if (response.getRevision().getStatusCode() >= 200) {
                counterA = (counterB + 5) % 128;
                if (response.getRevision().getStatusCode() <= 299) {
                    LogUtils.LogDebug(decodeString('\0', 16, 0).intern(), decodeString('\0', 38, 3025).intern() + events);
                    return true;
                }
            }

            if (response.getRevision().getStatusCode() != 403) {
                LogUtils.LogDebug(decodeString('\0', 16, 0).intern(), decodeString('\u196c', 51, 3063).intern() + response.getRevision().getStatusCode() + decodeString('\u50c2', 1, 3114).intern() + response.getRevision().getMessage());
                return false;
            }

            // 403: shut down and report the batch as handled.
            counterA = (counterB + 109) % 128;
            // A 403 shuts the reporter down; returning true means the rejected batch is treated as
            // sent rather than retried.
            this.doShutdown(true);
            return true;
        } catch (Exception e) {
            LogUtils.LogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 31, 3115).intern() + e.toString());
            return false;
        }
    }

    private static void registerInstallReceiver() {
        LogUtils.LogDebug(decodeString('\0', 16, 0).intern(), decodeString('\0', 30, 3146).intern());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(decodeString('\u0b0e', 36, 3176).intern());
        // Goes through getInstance(), so the singleton must already hold an appContext before this
        // runs.
        getInstance().appContext.registerReceiver(new ConnectivityReceiver(), intentFilter);
    }

    public final void wakeUp() {
        this.notifyThread();
    }

    /**
     * Builds a queued record from the type, the extra _tpData fields, the decorated data and the
     * integration details. Returns null when decoration fails or a JSON error occurs, so callers
     * must check for null.
     */
    private static ModuleRecord createEvent(String type, JSONObject data, JSONObject _tpData, JSONObject integrationInfo) {
        ModuleRecord record = null;
        if (_tpData == null) {
            _tpData = new JSONObject();
            LogUtils.LogDebug(decodeString('\0', 16, 0).intern(), decodeString('\0', 25, 3212).intern() + type);
        }

        try {
            // The last argument of decorate is true only for the one event type compared against
            // here.
            JSONObject decorated = Clock.decorate(data, true, type.equals(decodeString('\ubdf3', 7, 3237).intern()));
            switch (decorated == null ? 'B' : 'X') {
                case 'B':
                    LogUtils.LogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 30, 3244).intern());
                    break;
                case 'X':
                    JSONObject event = new JSONObject();
                    event.put(decodeString('\0', 4, 3274).intern(), type);
                    Clock.merge(event, _tpData);
                    String integration = decodeString('\u782c', 9, 3278).intern();
                    if (integrationInfo != null) {
                        counterB = (counterA + 115) % 128;
                        // optString gives an empty string for a missing key, and the isEmpty check
                        // below then substitutes the fallback.
                        integration = integrationInfo.optString(LocalEventConsts.EVENT_KEY_INTEGRATION);
                        event.put(LocalEventConsts.EVENT_KEY_IV, integrationInfo.optString(LocalEventConsts.EVENT_KEY_IV, null));
                    }

                    if (TextUtils.isEmpty(integration)) {
                        counterB = (counterA + 113) % 128;
                        integration = decodeString('\u595b', 4, 3287).intern();
                    }

                    event.put(LocalEventConsts.EVENT_KEY_INTG, integration);
                    // The plugin field only falls back to the integration name; a value already
                    // supplied through _tpData wins.
                    if (!event.has(LocalEventConsts.EVENT_KEY_PLGN)) {
                        event.put(LocalEventConsts.EVENT_KEY_PLGN, integration);
                    }

                    // The decorated data is merged last, so where keys collide its fields may
                    // override type, intg and the _tpData values set above.
                    Clock.merge(event, decorated);
                    record = new ModuleRecord(TraceEventQueue.wrapWithId(event), false);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\0', 16, 0).intern(), decodeString('\u01cb', 38, 3291).intern() + e.getLocalizedMessage());
        }

        return record;
    }

    final synchronized void notifyThread() {
        this.notify();
    }

    public final KeevaStorage getSettings() {
        return this.preferences;
    }

    public final ActivityEvent getListeners() {
        return this.config2;
    }

    public final void addListener(ResponseCallback callback) {
        this.config2.addCallback(callback);
    }

    /**
     * Only when tracking is enabled are the queue and worker threads started and the event
     * tracked; in every case enabled ends up false.
     */
    public final void shutdown2() {
        switch (this.enabled ? 25 : 16) {
            case 25:
                this.startQueueThread();
                this.startWorkerThread();
                this.track(decodeString('\ub996', 13, 3329).intern(), new JSONObject());
        }

        this.enabled = false;
    }

    public final void startTracking() {
        try {
            this.enabled = true;
            this.sendEvent(decodeString('\0', 11, 624).intern(), new JSONObject(), false);
            // Pending main-handler callbacks are dropped so that the explicit flush below replaces
            // any flush that was scheduled.
            synchronized (this) {
                if (this.mainHandler != null) {
                    this.mainHandler.removeCallbacksAndMessages(null);
                }

                this.flushQueue();
            }
        } catch (Exception e) {
            ErrorReporter.report(decodeString('\0', 16, 0).intern(), decodeString('\u8275', 24, 3342).intern(), e, false);
        }
    }

    public final ActivityTracker getEventStore() {
        return this.config;
    }

    /**
     * Runs only once per install: if TrackerIntegration already holds stored data, the intent is
     * ignored. Otherwise the extra (or a fallback when it is null) is stored, and the intent is
     * passed on to the app's own receivers.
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
                counterB = (counterA + 87) % 128;
                ResolveInfo info = iterator.next();
                try {
                    // Only receivers inside this app are invoked, and only when the incoming
                    // intent carries the queried action.
                    if (!info.activityInfo.packageName.equals(context.getPackageName())) {
                        continue;
                    }

                    if (!decodeString('\0', 36, 3378).intern().equals(intent.getAction())) {
                        continue;
                    }

                    counterB = (counterA + 101) % 128;
                    // InstallBroadcastReceiver is skipped so that dispatch does not come back into
                    // itself.
                    if (InstallBroadcastReceiver.class.getName().equals(info.activityInfo.name)) {
                        continue;
                    }

                    counterA = (counterB + 113) % 128;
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
     * Creates and starts the looper thread lazily, under the class lock. Its handler is assigned
     * inside run(), so getHandler() may return null immediately after start.
     */
    static synchronized LooperThread getLooperThread() {
        if (instance.looperThread == null) {
            instance.looperThread = new LooperThread();
            instance.looperThread.start();
        }

        return instance.looperThread;
    }

    static void initIntegrations(EventReporter reporter, Activity activity) {
        String[] names = ERROR_TAGS;
        // The loop bound is fixed at 50, so ERROR_TAGS must hold at least 50 entries.
        for (int i = 0; i < 50; i++) {
            String name = names[i];
            reporter.initIntegration(name, DralatecTraceback.class.getPackage().getName() + decodeString('\0', 14, 2297).intern() + name.toLowerCase() + decodeString('\0', 10, 2311).intern() + name, activity);
        }
    }
}
