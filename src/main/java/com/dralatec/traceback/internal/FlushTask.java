/*
 * Sends the pending events with postEvents and, if that succeeds, removes each one from
 * eventStore. Under the reporter's lock it then clears the pending list whether or not delivery
 * worked, and it calls wakeUp only after a successful delivery.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.SafeRunnable;

final class FlushTask extends SafeRunnable
{
    private EventReporter core;

    FlushTask(EventReporter core)
    {
        this.core = core;
    }

    @Override
    public final void safeRun()
    {
        boolean delivered = this.core.postEvents();
        if (delivered)
        {
            for (TracebackEvent event : this.core.pendingEvents)
            {
                this.core.eventStore.removeEvent(event);
            }
        }
        synchronized (this.core)
        {
            EventReporter.clearPendingEvents(this.core);
        }
        if (delivered)
        {
            this.core.wakeUp();
        }
    }
}
