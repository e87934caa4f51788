/*
 * Registers one listener with the tracker. The listener first gets onViewAdded for each view
 * already tracked and is then added to the listener list. Registering the first listener also
 * starts frame-change callbacks through a FrameRefresher seeded with a copy of the current views.
 */
package com.dralatec.traceback.internal;

import android.view.View;

import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;

final class ViewWalkTask extends SafeRunnable {
    private RootViewTracker tracker;
    private RootViewTracker.ViewListener listener;

    ViewWalkTask(RootViewTracker tracker, RootViewTracker.ViewListener listener) {
        this.tracker = tracker;
        this.listener = listener;
    }

    @Override
    public final void safeRun() {
        for (View view : this.tracker.views) {
            this.listener.onViewAdded(view);
        }
        this.tracker.listeners.add(this.listener);
        if (this.tracker.listeners.size() == 1) {
            FrameTicker.addFrameListener(new FrameRefresher(this.tracker, new ArrayList(this.tracker.views)));
        }
    }
}
