package com.dralatec.traceback;

/**
 * Told once per drawn frame while registered with the view tracker.
 */
public interface FrameListener {
    /**
     * Called again for every drawn frame, so any work done here repeats on every frame.
     */
    void onFrameChanged();
}
