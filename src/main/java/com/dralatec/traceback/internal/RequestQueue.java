package com.dralatec.traceback.internal;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The server requests in flight, so that they can be cancelled when the SDK shuts down.
 */
final class RequestQueue {

    private static final ArrayList<ServerRequestTask> tasks = new ArrayList<ServerRequestTask>();

    private RequestQueue() {
    }

    static synchronized void add(ServerRequestTask task) {
        // Finished requests are dropped as new ones come
        final Iterator<ServerRequestTask> iterator = tasks.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getStatus() == AsyncTask.Status.FINISHED) {
                iterator.remove();
            }
        }
        // The list holds only requests that have not finished, plus this one.
        tasks.add(task);
    }

    /**
     * Cancels every request in flight.
     */
    static synchronized void clear() {
        for (ServerRequestTask task : tasks) {
            // cancel(true) may interrupt a running request; one that has already finished ignores
            // it.
            task.cancel(true);
        }
        tasks.clear();
    }
}
