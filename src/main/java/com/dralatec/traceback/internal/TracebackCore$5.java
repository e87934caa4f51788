package com.dralatec.traceback.internal;

import com.dralatec.traceback.SafeRunnable;

final class TracebackCore$5 extends SafeRunnable
{
    private EventReporter core;

    TracebackCore$5(EventReporter core)
    {
        this.core = core;
    }

    @Override
    public final void safeRun()
    {
        boolean canStore = this.core.postEvents();
        if (canStore)
        {
            for (ModuleRecord event : this.core.pendingEvents)
            {
                this.core.eventStore.removeEvent(event);
            }
        }
        synchronized (this.core)
        {
            EventReporter.access$8500(this.core);
        }
        if (canStore)
        {
            this.core.wakeUp();
        }
    }
}
