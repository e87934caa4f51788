/*
 * Drains BroadcastManager's queue of pending broadcasts on the looper it was built with and hands
 * each intent to the receivers matched for it. A message with what 1 makes handleMessage copy and
 * clear manager.pendingBroadcasts while holding the manager.receiverFilters lock. It then calls
 * onReceive with that lock released, so a receiver can send or register without blocking on it.
 */
package com.dralatec.traceback.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class DispatchHandler extends Handler {

    private BroadcastManager manager;

    // =========== Lifecycle ===========

    DispatchHandler(BroadcastManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    // =========== Message Handler ===========

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Repeats until the queue is empty, so broadcasts queued during delivery go out in
                // the same message. This loop leaves only by return, so other message codes are
                // the only ones that reach the default branch.
                while (true) {
                    final BroadcastManager.PendingBroadcast[] broadcasts;

                    synchronized (manager.receiverFilters) {
                        final int N = manager.pendingBroadcasts.size();
                        if (N <= 0) {
                            return;
                        }

                        broadcasts = new BroadcastManager.PendingBroadcast[N];
                        manager.pendingBroadcasts.toArray(broadcasts);
                        // Clearing inside the lock means sendBroadcast cannot add an item that
                        // this pass then drops unseen.
                        manager.pendingBroadcasts.clear();
                    }

                    // Deliver broadcasts
                    for (int i = 0; i < broadcasts.length; i++) {
                        BroadcastManager.PendingBroadcast broadcast = broadcasts[i];
                        for (int j = 0; j < broadcast.receivers.size(); j++) {
                            broadcast.receivers.get(j).receiver.onReceive(manager.context, broadcast.intent);
                        }
                    }
                }
            default:
                super.handleMessage(msg);
        }
    }
}
