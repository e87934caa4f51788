/*
 * On each frame-change callback, compares the tracker's root views with a fresh reflective lookup
 * and updates the tracker's list to match. It tells every registered listener about each view
 * added or removed. The scratch list passed in at construction is reused across calls and is left
 * empty after each one.
 */
package com.dralatec.traceback.internal;

import android.view.View;

import com.dralatec.traceback.FrameListener;

import java.util.ArrayList;
import java.util.List;

final class FrameRefresher implements FrameListener {
    private ArrayList previous;
    private RootViewTracker tracker;

    FrameRefresher(RootViewTracker tracker, ArrayList previous) {
        this.tracker = tracker;
        this.previous = previous;
    }

    @Override
    public final void onFrameChanged() {
        // findViews returns an empty list when its lookup fails, so a failed lookup is treated as
        // every tracked view having been removed.
        List found = RootViewTracker.findViews();
        this.previous.clear();
        for (int i = 0; i < this.tracker.views.size(); i++) {
            this.previous.add(this.tracker.views.get(i));
        }
        // previous starts as a copy of the tracked views, and each view still present is struck
        // from it, so afterwards it holds exactly the views that disappeared.
        for (int i = 0; i < found.size(); i++) {
            View view = (View) found.get(i);
            this.previous.remove(view);
            if (!this.tracker.views.contains(view)) {
                this.tracker.views.add(view);
                for (RootViewTracker.ViewListener listener : this.tracker.listeners) {
                    listener.onViewAdded(view);
                }
            }
        }
        for (int i = 0; i < this.previous.size(); i++) {
            View view = (View) this.previous.get(i);
            this.tracker.views.remove(view);
            for (RootViewTracker.ViewListener listener : this.tracker.listeners) {
                listener.onViewRemoved(view);
            }
        }
        this.previous.clear();
    }
}
