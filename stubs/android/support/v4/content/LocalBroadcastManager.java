// Stand-in for the Android support library's LocalBroadcastManager (android.support.v4.content; the support library is not
// available here): the receiver registry with what Traceback calls and the receiver map it reads by reflection.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.HashMap;

public final class LocalBroadcastManager {
    private static final Object lock = new Object();
    private static LocalBroadcastManager instance;

    // The registered receivers and their filters; Traceback reads its keys through reflection.
    private final HashMap<BroadcastReceiver, ArrayList<IntentFilter>> receivers =
            new HashMap<BroadcastReceiver, ArrayList<IntentFilter>>();

    /**
     * This stub ignores the context; the support library keeps the application context it is
     * given.
     */
    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new LocalBroadcastManager();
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
}
