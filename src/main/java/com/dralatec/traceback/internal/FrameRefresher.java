package com.dralatec.traceback.internal;

import android.view.View;

import com.dralatec.traceback.FrameListener;

import java.util.ArrayList;
import java.util.List;

final class FrameRefresher implements FrameListener {
    private ArrayList previous;
    private com.dralatec.traceback.internal.ViewTracker2 tracker;

    FrameRefresher(com.dralatec.traceback.internal.ViewTracker2 tracker, ArrayList arrayList) {
        this.tracker = tracker;
        this.previous = arrayList;
    }

    @Override
    public final void onFrameChanged() {
        // Compares fresh lookup results against the tracked list. Example: tracked [A,B] and found
        // [B,C] means C is added and reported, and A is removed and reported.
        List findViews = ViewTracker2.findViews();
        // previous starts as a copy of the tracked views; every view found again is taken out, so
        // whatever is left is a view that has gone.
        this.previous.clear();
        for (int i = 0; i < this.tracker.views.size(); i++) {
            this.previous.add(this.tracker.views.get(i));
        }
        for (int i2 = 0; i2 < findViews.size(); i2++) {
            View view = (View) findViews.get(i2);
            this.previous.remove(view);
            if (!this.tracker.views.contains(view)) {
                this.tracker.views.add(view);
                for (com.dralatec.traceback.internal.ViewTracker2.ViewListener onViewAdded : this.tracker.listeners) {
                    onViewAdded.onViewAdded(view);
                }
            }
        }
        for (int i3 = 0; i3 < this.previous.size(); i3++) {
            View view2 = (View) this.previous.get(i3);
            this.tracker.views.remove(view2);
            for (com.dralatec.traceback.internal.ViewTracker2.ViewListener onViewRemoved : this.tracker.listeners) {
                onViewRemoved.onViewRemoved(view2);
            }
        }
        // Cleared so removed views are not kept until the next frame.
        this.previous.clear();
    }
}
