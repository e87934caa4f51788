package com.dralatec.traceback.internal;

import com.dralatec.traceback.SafeRunnable;

final class TracebackCore$3$3 extends SafeRunnable
{
    private TracebackCore$3 parent;
    private String uid;

    TracebackCore$3$3(TracebackCore$3 parent, String uid)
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
