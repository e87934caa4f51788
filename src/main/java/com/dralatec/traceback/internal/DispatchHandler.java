package com.dralatec.traceback.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class DispatchHandler extends Handler {

    private BroadcastManager instance;

    // =========== Lifecycle ===========

    DispatchHandler(BroadcastManager _instance, Looper looper) {
        super(looper);
        instance = _instance;
    }

    // =========== Message Handler ===========

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                while (true) {
                    final BroadcastManager.PendingBroadcast[] broadcasts;

                    synchronized (instance.receiverFilters) {
                        final int N = instance.pendingBroadcasts.size();
                        if (N <= 0) {
                            return;
                        }

                        broadcasts = new BroadcastManager.PendingBroadcast[N];
                        instance.pendingBroadcasts.toArray(broadcasts);
                        instance.pendingBroadcasts.clear();
                    }

                    // Deliver broadcasts
                    for (int i = 0; i < broadcasts.length; i++) {
                        BroadcastManager.PendingBroadcast broadcast = broadcasts[i];
                        for (int j = 0; j < broadcast.receivers.size(); j++) {
                            broadcast.receivers.get(j).receiver.onReceive(instance.context, broadcast.intent);
                        }
                    }
                }
            default:
                super.handleMessage(msg);
        }
    }
}
