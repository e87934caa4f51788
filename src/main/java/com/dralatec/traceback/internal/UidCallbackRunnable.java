/*
 * Passes the uid to the callback of the GaidLookupRunnable that created it; anything the callback
 * throws is caught and reported by SafeRunnable.run.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.SafeRunnable;

final class UidCallbackRunnable extends SafeRunnable
{
    private GaidLookupRunnable parent;
    private String uid;

    UidCallbackRunnable(GaidLookupRunnable parent, String uid)
    {
        this.parent = parent;
        this.uid = uid;
    }

    @Override
    public final void safeRun()
    {
        this.parent.callback.onUidReady(this.uid);
    }
}
