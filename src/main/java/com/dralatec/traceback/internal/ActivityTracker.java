/*
 * Keeps track of which activities of an Android app are running, so the library can report the
 * current activity and whether the app is in the foreground. getInstance builds one shared tracker
 * on first use. On API 14 and later that tracker registers lifecycle callbacks with the
 * Application; on earlier versions a fallback asks the ActivityManager about running processes
 * instead. The callback tracker keeps a weak set of started activities and a weak reference to the
 * latest activity, and it broadcasts each lifecycle event through BroadcastManager. It also sends
 * app-to-foreground and app-to-background broadcasts when the started count moves between zero and
 * one, unless a configuration change is in progress.
 */
package com.dralatec.traceback.internal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses answer the three abstract queries, while the static part holds the shared instance.
 */
public abstract class ActivityTracker {

    public abstract Activity getActivity();
    public abstract boolean isAppInForeground();
    public abstract void unregister();

    /**
     * Set by the first getInstance call; later calls return it and ignore their arguments.
     */
    private static ActivityTracker instance;
    private static int[] blockKey = {};

    /**
     * Written in onActivityStopped from the stopping activity and read in onActivityStarted, so a
     * stop and restart caused by a configuration change, such as rotation, is not counted as
     * leaving and re-entering the foreground.
     */
    boolean changingConfigurations = false;

    public static ActivityTracker getInstance(Application application, Activity activity) {
        if (instance == null) {
            // ActivityLifecycleCallbacks exists only from API 14 (ICE_CREAM_SANDWICH), so older
            // devices get the polling fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                instance = new ActivityLifecycleTracker(application, activity);
            } else {
                instance = new LegacyActivityTracker();
                LogUtils.LogDebug(decode(new int[]{}, 17).intern(), decode(new int[]{}, 34).intern());
            }
        }
        return instance;
    }

    // Unpacks two chars per int, decodes them in blocks of four and keeps the first length chars.
    private static String decode(int[] data, int length) {
        // Each pair of ints yields one four-char block, so decoded is twice data.length and data
        // must have an even length; for example, 4 ints give 8 chars, of which only the first
        // length are kept.
        char[] block = new char[4];
        char[] decoded = new char[data.length << 1];
        // Works on a copy of blockKey, so whatever encryptBlock does to its key argument does not
        // carry over into the next call.
        int[] key = (int[]) blockKey.clone();
        for (int index = 0; index < data.length; index += 2) {
            // For each of the two ints, the high 16 bits become the first char of its pair and the
            // low 16 bits the second.
            block[0] = (char) (data[index] >>> 16);
            block[1] = (char) data[index];
            block[2] = (char) (data[index + 1] >>> 16);
            block[3] = (char) data[index + 1];
            // The block is transformed in place and then copied to positions index*2 through
            // index*2+3 of the output.
            BlockCipher.encryptBlock(block, key);
            decoded[index << 1] = block[0];
            decoded[(index << 1) + 1] = block[1];
            decoded[(index << 1) + 2] = block[2];
            decoded[(index << 1) + 3] = block[3];
        }
        return new String(decoded, 0, length);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    static final class ActivityLifecycleTracker
            extends ActivityTracker implements Application.ActivityLifecycleCallbacks {

        /**
         * These are passed to CharPairDecoder.decipher in the order 0, 1, 2, 3, not in declaration
         * order.
         */
        private static char pairKey0 = '\u1213';
        private static char pairKey2 = '\u1f03';
        private static char pairKey3 = '\u02eb';
        private static char pairKey1 = '\u922a';

        /**
         * Used as a set: the keys are started activities and the values are unused. Weak keys let
         * entries for collected activities drop out. Guarded by this.
         */
        private WeakHashMap startedActivities = new WeakHashMap();
        /**
         * Weak references keep the tracker from holding the Application or an activity in memory.
         */
        private WeakReference<Application> application;
        private WeakReference<Activity> currentActivity;

        // Decodes the chars pairwise; the first decoded char holds the length of the result.
        private static String decodeString(String data) {
            char[] encoded = data.toCharArray();
            char[] decoded = new char[encoded.length];
            char[] pair = new char[2];
            // Chars are read two at a time, so data must have an even length.
            for (int index = 0; index < encoded.length; index += 2) {
                pair[0] = encoded[index];
                pair[1] = encoded[index + 1];
                CharPairDecoder.decipher(pair, pairKey0, pairKey1, pairKey2, pairKey3);
                decoded[index] = pair[0];
                decoded[index + 1] = pair[1];
            }
            char length = decoded[0];
            return new String(decoded, 1, length);
        }

        /**
         * Seeds the state with an activity that may already be started before the callbacks below
         * are registered.
         */
        public ActivityLifecycleTracker(Application application, Activity activity) {
            this.application = new WeakReference<>(application);
            if (activity != null) {
                currentActivity = new WeakReference<>(activity);
                synchronized (this) {
                    startedActivities.put(activity, true);
                }
            }
            // From here on, every activity lifecycle change in the app reaches this object until
            // unregister is called.
            application.registerActivityLifecycleCallbacks(this);
        }

        @Override
        public final Activity getActivity() {
            // Null when no activity has been seen yet or the last one was garbage collected.
            return currentActivity != null ? currentActivity.get() : null;
        }

        @Override
        public final synchronized boolean isAppInForeground() {
            // True while at least one activity lies between onActivityStarted and
            // onActivityStopped, or was passed to the constructor.
            return startedActivities.size() > 0;
        }

        @Override
        public final void unregister() {
            // The weak reference or its referent may be gone, and then there is nothing to
            // unregister from.
            if (application != null) {
                Application app = application.get();
                if (app != null) {
                    app.unregisterActivityLifecycleCallbacks(this);
                }
            }
        }

        private static void broadcastEvent(Activity activity, String event) {
            broadcastEventWithBundle(activity, event, null);
        }

        private static void broadcastEventWithBundle(Activity activity, String event, Bundle bundle) {
            LogUtils.LogDebug(decodeString("").intern(), decodeString("").intern() + event + decodeString("").intern() + activity);
            try {
                // The action is the event name; the extras carry a JSON object naming the activity
                // class, plus JsonUtils.buildInfo output under the object-UUID key.
                Intent intent = new Intent(event)
                        .putExtra(LocalEventConsts.EVENT_KEY_USER_INFO, new JSONObject().put(LocalEventConsts.EVENT_KEY_ACTIVITY, activity.getClass().getName()).toString())
                        .putExtra("" +
                                        LocalEventConsts.EVENT_KEY_OBJECT_UUID, JsonUtils.buildInfo(activity, event)
                        );
                // Writing the same extra key again replaces the buildInfo value with the
                // ReceiverCallback.putObjects result.
                if (bundle != null) {
                    intent.putExtra("" +
                                    LocalEventConsts.EVENT_KEY_OBJECT_UUID, ReceiverCallback.putObjects(activity, bundle)
                    );
                }
                // Sent through the library's BroadcastManager, bound to the application context
                // rather than to the activity.
                BroadcastManager.getInstance(activity.getApplicationContext())
                        .sendBroadcast(intent);
            } catch (JSONException e) {
                LogUtils.LogError(decodeString("").intern(), decodeString("").intern() + e.getLocalizedMessage());
            }
        }

        @Override
        public final void onActivityResumed(Activity activity) {
            // Resume is where an activity becomes the current one, replacing any earlier
            // reference.
            currentActivity = new WeakReference<>(activity);
            broadcastEvent(activity, LocalEventConsts.EVENT_ACTIVITY_RESUMED);
        }

        @Override
        public final void onActivityPaused(Activity activity) {
            broadcastEventWithBundle(activity, LocalEventConsts.EVENT_ACTIVITY_PAUSED, null);
        }

        @Override
        public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Locks on the class object, not on this, and wakes any thread waiting on
            // ActivityTracker.class for a first activity to appear.
            synchronized (ActivityTracker.class) {
                if (currentActivity == null) {
                    currentActivity = new WeakReference<>(activity);
                    ActivityTracker.class.notifyAll();
                }
            }
            // savedInstanceState is null on a fresh creation, so the bundle extra is added only
            // when an activity is recreated.
            broadcastEventWithBundle(activity, LocalEventConsts.EVENT_ACTIVITY_CREATED, savedInstanceState);
        }

        @Override
        public final void onActivityStarted(Activity activity) {
            // Fallback for when onActivityCreated never set the reference, such as for an activity
            // that existed before registration.
            if (currentActivity == null) {
                currentActivity = new WeakReference<>(activity);
            }
            synchronized (this) {
                startedActivities.put(activity, true);
            }
            broadcastEvent(activity, LocalEventConsts.EVENT_ACTIVITY_STARTED);
            // Activities whose local class name matches the decoded constant skip the foreground
            // check, although they are still counted in the set.
            if (!activity.getLocalClassName().equals(decodeString("").intern())) {
                synchronized (this) {
                    // A size of 1 right after the put means this is the only started activity:
                    // going from 0 to 1 broadcasts app-to-foreground, while 1 to 2 only logs.
                    if (startedActivities.size() == 1 && !changingConfigurations) {
                        BroadcastManager.getInstance(activity.getApplicationContext())
                                .sendBroadcast(new Intent(LocalEventConsts.EVENT_APP_TO_FOREGROUND));
                        LogUtils.LogDebug(decodeString("").intern(), decodeString("").intern());
                    } else {
                        LogUtils.LogDebug(decodeString("").intern(), decodeString("").intern());
                    }
                }
            }
        }

        @Override
        public final void onActivityStopped(Activity activity) {
            broadcastEventWithBundle(activity, LocalEventConsts.EVENT_ACTIVITY_STOPPED, null);

            // Recorded before the removal, so both the check below and the next onActivityStarted
            // see it.
            changingConfigurations = activity.isChangingConfigurations();

            // A value of -1 means nothing to report: the activity was not tracked, or it matched
            // the excluded class name.
            int remainingActivities = -1;

            synchronized (this) {
                // Remove and size are read under one lock, so a start on another thread cannot
                // fall between them.
                if (startedActivities.remove(activity) != null && !activity.getLocalClassName().equals(decodeString("").intern())) {
                    remainingActivities = startedActivities.size();
                }
            }

            if (remainingActivities >= 0) {
                // Example: with two started activities, one stopping leaves 1 and only logs; when
                // the last one stops without a configuration change, 0 remains, so
                // app-to-background is broadcast and EventReporter tracking starts.
                if (remainingActivities == 0 && !changingConfigurations) {
                    BroadcastManager.getInstance(activity.getApplicationContext())
                            .sendBroadcast(new Intent(LocalEventConsts.EVENT_APP_TO_BACKGROUND));
                    EventReporter.getInstance().startTracking();
                    LogUtils.LogDebug(decodeString("").intern(), decodeString("").intern());
                } else {
                    LogUtils.LogDebug(decodeString("").intern(), decodeString("").intern());
                }
            }
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            broadcastEventWithBundle(activity, LocalEventConsts.EVENT_ACTIVITY_SAVE_INSTANCE_STATE, outState);
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
            broadcastEventWithBundle(activity, LocalEventConsts.EVENT_ACTIVITY_DESTROYED, null);
        }
    }

    static final class LegacyActivityTracker extends ActivityTracker {

        private static int offsetSeed = 634889594;
        private static int lengthSeed = 90;
        private static int charSeed = 471529169;
        private static byte[] table = {};

        /**
         * Private, so only getInstance creates it, on API levels below 14.
         */
        private LegacyActivityTracker() {
        }

        @Override
        public final Activity getActivity() {
            // No lifecycle callbacks exist on this path, so no current activity is known.
            return null;
        }

        @Override
        public final boolean isAppInForeground() {
            // Relies on EventReporter already holding a context.
            Context context = EventReporter.getInstance().getContext();

            // The system service name is rebuilt from the table as running deltas read backwards.
            StringBuilder serviceName = new StringBuilder();
            int length = lengthSeed - 91;
            int extra = length == -1 ? 1 : 0;
            if (extra != 0) {
                length = (byte) (table[offsetSeed - 634889594] + lengthSeed);
            }
            if (length > 0) {
                int index = offsetSeed + (length - 634889594 - 2) + extra;
                char current = (char) (-471529072 + charSeed);
                serviceName.append(current);
                for (int count = 1; count < length; count++) {
                    int next = index - 1;
                    current = (char) (table[index] + current);
                    serviceName.append(current);
                    index = next;
                }
            }

            // getRunningAppProcesses may return null, which is checked below.
            List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) context.getSystemService(serviceName.toString().intern())).getRunningAppProcesses();
            if (processes != null) {
                String packageName = EventReporter.getInstance().getContext().getPackageName();
                Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();

                while (iterator.hasNext()) {
                    ActivityManager.RunningAppProcessInfo process = iterator.next();
                    // A match needs foreground importance and a process named exactly like the
                    // package, so a process with a different name does not count.
                    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            && process.processName.equals(packageName)) {
                        return true;
                    }
                }
            }
            // Reached when there is no process list or no matching foreground process.
            return false;
        }

        @Override
        public final void unregister() {
        }
    }
}
