package com.dralatec.traceback.internal;

import com.dralatec.traceback.SafeRunnable;

final class TracebackCore$1 extends SafeRunnable
{
    private TracebackCore core;

    TracebackCore$1(TracebackCore core)
    {
        this.core = core;
    }

    @Override
    public final void safeRun()
    {
        synchronized (this.core.stateTracker)
        {
            this.core.stateTracker.update(this.core.collectState());
        }
    }
}
