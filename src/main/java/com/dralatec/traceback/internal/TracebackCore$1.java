package com.dralatec.traceback.internal;

import com.dralatec.traceback.SafeRunnable;

final class TracebackCore$1 extends SafeRunnable
{
    private EventReporter core;

    TracebackCore$1(EventReporter core)
    {
        this.core = core;
    }

    @Override
    public final void safeRun()
    {
        synchronized (this.core.adListenerHolder)
        {
            this.core.adListenerHolder.checkInstalledApps(this.core.getInstalledApps());
        }
    }
}
