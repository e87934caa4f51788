package com.dralatec.traceback.internal;

import android.os.Handler;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.TracebackListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter extends DralatecTraceback {

    private static int flowCounter;
    private static int flowState;
    private static final String[] stringTable;

    private static EventReporter instance;

    private Thread.UncaughtExceptionHandler defaultHandler;

    private ActivityTracker config;

    /**
     * Sequence number put into each event header.
     */
    private int retryCount;

    private int flushInterval;

    private Thread queueThread;

    Thread workerThread;

    ActivityEvent activityEvent;

    Handler handler;

    private boolean initialized = false;
    private boolean paused = false;
    private boolean shutdownFlag = false;
    boolean debugMode = false;
    private boolean stopped = false;

    private ArrayList listeners = new ArrayList<>();
    private PriorityBlockingQueue eventQueue = new PriorityBlockingQueue<>();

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

    private synchronized void startQueueThread() {
        if (queueThread == null) {
            final EventReporter reporter = this;
            queueThread = new Thread(new SafeRunnable() {
                private static long cipherKey = -666705358457137681L;

                private static String decodeString(String s) {
                    char[] chars = s.toCharArray();
                    char[] decoded = StringCipher.decrypt(cipherKey, chars);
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
                            EventReporter.dispatchQueued(reporter, (ModuleRecord) eventQueue.take());
                        } catch (InterruptedException e) {
                            LogUtils.LogError(decodeString("").intern(), decodeString("").intern());
                            synchronized (reporter) {
                                EventReporter.stopQueueThread(reporter);
                            }
                            break;
                        }
                    }
                }

            });
            queueThread.start();
        }
    }

    private synchronized void startWorkerThread() {
        if (workerThread == null) {
            workerThread = new Thread((new WorkerTask(this)));
            workerThread.start();
        }
    }


    public final void track(String feature, JSONObject data) {
        dispatchEvent(feature, data, null, true);
    }

    private void sendEvent(String feature, JSONObject data, boolean method) {
        dispatchEvent(feature, data, null, method);
    }

    public final void recordEvent(String feature, JSONObject data, JSONObject values) {
        dispatchEvent(feature, data, values, true);
    }

    public final void dispatchEvent(final String eventName, JSONObject data, final JSONObject values, final boolean isFlush) {
        if (!isActive()) {
            if (!this.debugMode) {
                // only this event is sampled, at the configured percentage
                if (decodeString('\0', 8, 190).intern().equals(eventName) && !(Math.random() * 100.0 < (this.debugMode || activityEvent == null ? 100.0d : activityEvent.getSampleRate()))) {
                    LogUtils.LogDebug(decodeString('\0', 16, 0).intern(), decodeString('\u9eaa', 11, 2854).intern() + eventName + decodeString('\u9c61', 30, 2865).intern());
                    return;
                }
            }
            LogUtils.LogDebug(decodeString('\0', 16, 0).intern(), decodeString('\0', 22, 2814).intern() + eventName + decodeString('\0', 18, 2836).intern() + data.toString());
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
                    ModuleRecord event = EventReporter.createEvent(eventName, payload, data, values);
                    if (event == null) {
                        LogUtils.LogError(decodeString("").intern(), decodeString("").intern());
                        return;
                    }
                    if (eventName.equals(decodeString("").intern()) || eventName.equals(decodeString("").intern())) {
                        try {
                            event.getPayload().put(decodeString("").intern(), reporter.getInstalledApps().size());
                        } catch (Exception e) {
                            LogUtils.LogError(decodeString("").intern(), decodeString("").intern() + e.getLocalizedMessage());
                        }
                    } else if (eventName.equals(decodeString("").intern())) {
                        reporter.getSettings().putValue(decodeString("").intern(), "" + reporter.flushInterval);
                    }
                    reporter.eventQueue.add(event);
                    EventReporter.drainQueue(reporter);
                }
            };

            if (!isFlush && Clock.canRunInline()) {
                runnable.run();
            } else {
                new Thread(runnable).start();
            }
        }
    }

    public final JSONObject buildEventHeader() {
        return addHeaders(new JSONObject(), false);
    }

    private JSONObject addHeaders(JSONObject eventData, boolean hasError) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (!hasError) {
                jsonObject.put(decodeString('\0', 3, 2895).intern(), ContextProvider.getInstance().getId());
            }
            int i = 0;
            long j = 0;
            synchronized (this) {
                i = retryCount;
                if (!hasError) {
                    retryCount++;
                }
                j = Clock.currentTime();
            }

            // a timestamp given by the caller wins; the current time is then kept apart
            long timestamp = eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP);
            if (timestamp != 0L) {
                jsonObject.put(decodeString('\u78b8', 3, 2898).intern(), j);
                j = timestamp;
            }
            jsonObject.put(decodeString('\u7661', 3, 2901).intern(), flushInterval);
            jsonObject.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, j);
            jsonObject.put(decodeString('\0', 2, 2904).intern(), Clock.elapsedTime());
            if (!hasError) {
                jsonObject.put(decodeString('\0', 2, 2906).intern(), i);
            }
            if (!hasError) {
                jsonObject.put(decodeString('\0', 9, 2908).intern(), LayoutWatcher.getInstance().toJson());
            }

        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\0', 16, 0).intern(), decodeString('\0', 24, 2917).intern(), e);
        }
        eventData.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
        return jsonObject;
    }
}
