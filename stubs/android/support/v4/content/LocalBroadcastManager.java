// Stand-in for the Android support library's LocalBroadcastManager (android.support.v4.content; the support library is not
// available here): a small in-process broadcast manager with what Traceback calls and the receiver map it reads by reflection.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class LocalBroadcastManager {
    private static final Object lock = new Object();
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;

    // The registered receivers and their filters; Traceback reads its keys through reflection.
    private final HashMap<BroadcastReceiver, ArrayList<IntentFilter>> receivers =
            new HashMap<BroadcastReceiver, ArrayList<IntentFilter>>();

    private LocalBroadcastManager(Context context) {
        appContext = context;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new LocalBroadcastManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            ArrayList<IntentFilter> filters = receivers.get(receiver);
            if (filters == null) {
                filters = new ArrayList<IntentFilter>(1);
                receivers.put(receiver, filters);
            }
            filters.add(filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            receivers.remove(receiver);
        }
    }

    // Delivers the intent on the main looper to every receiver with a filter that matches it.
    public boolean sendBroadcast(final Intent intent) {
        final ArrayList<BroadcastReceiver> matched = new ArrayList<BroadcastReceiver>();
        synchronized (receivers) {
            for (Map.Entry<BroadcastReceiver, ArrayList<IntentFilter>> entry : receivers.entrySet()) {
                for (IntentFilter filter : entry.getValue()) {
                    if (filter.match(appContext.getContentResolver(), intent, true, null) >= 0) {
                        matched.add(entry.getKey());
                        break;
                    }
                }
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : matched) {
                    boolean registered;
                    synchronized (receivers) {
                        registered = receivers.containsKey(receiver);
                    }
                    if (registered) {
                        receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
