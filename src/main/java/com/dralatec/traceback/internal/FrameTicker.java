package com.dralatec.traceback.internal;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;

/**
 * Tells its listeners, about once a frame, that the screen may have changed; on the main thread.
 */
final class FrameTicker {

    // The length of a frame at 60 frames a second, in milliseconds
    private static final long FRAME_INTERVAL = 16;

    private static final ArrayList<FrameListener> listeners = new ArrayList<FrameListener>();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final Runnable frameTask = new SafeRunnable() {
        @Override
        public void safeRun() {
            // Reposting first keeps the ticks going even if a listener throws, and the 16 ms run
            // from the start of this tick.
            mainHandler.postDelayed(this, FRAME_INTERVAL);
            final FrameListener[] current;
            synchronized (listeners) {
                // A snapshot, so listeners run without the lock, and one added during a tick waits
                // for the next tick.
                current = listeners.toArray(new FrameListener[0]);
            }
            for (FrameListener listener : current) {
                listener.onFrameChanged();
            }
        }
    };

    private FrameTicker() {
    }

    static void addFrameListener(FrameListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
            // Listeners are never removed, and only the first add posts frameTask; a second post
            // would start a second chain of ticks.
            if (listeners.size() > 1) {
                return;
            }
        }
        // The first listener starts the frame task
        mainHandler.post(frameTask);
    }
}
