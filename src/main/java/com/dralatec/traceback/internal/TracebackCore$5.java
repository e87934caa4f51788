package com.dralatec.traceback.internal;

import com.dralatec.traceback.SafeRunnable;

final class TracebackCore$5 extends SafeRunnable
{
    private TracebackCore core;

    TracebackCore$5(TracebackCore core)
    {
        this.core = core;
    }

    @Override
    public final void safeRun()
    {
        boolean canStore = this.core.canStoreEvents();
        if (canStore)
        {
            for (TracebackEvent event : this.core.pendingEvents)
            {
                this.core.eventStore.save(event);
            }
        }
        synchronized (this.core)
        {
            TracebackCore.access$8500(this.core);
        }
        if (canStore)
        {
            this.core.onEventsStored();
        }
    }
}
