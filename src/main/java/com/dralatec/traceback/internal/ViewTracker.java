package com.dralatec.traceback.internal;

import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;

/**
 * Tells its listeners of every frame that is drawn, on the main thread.
 */
final class ViewTracker {

    private static final ArrayList<FrameListener> listeners = new ArrayList<FrameListener>();

    private static final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            Choreographer.getInstance().postFrameCallback(this);
            final FrameListener[] current;
            synchronized (listeners) {
                current = listeners.toArray(new FrameListener[0]);
            }
            for (FrameListener listener : current) {
                listener.onFrameChanged();
            }
        }
    };

    private ViewTracker() {
    }

    static void addFrameListener(FrameListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
            if (listeners.size() > 1) {
                return;
            }
        }
        // The first listener starts the frame callback, which needs the main thread's Choreographer
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override
            public void safeRun() {
                Choreographer.getInstance().postFrameCallback(frameCallback);
            }
        });
    }
}
