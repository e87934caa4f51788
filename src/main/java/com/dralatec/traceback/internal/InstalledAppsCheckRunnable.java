/*
 * Fetches the reporter's installed-app list and passes it to adEventHandler.checkInstalledApps,
 * both while holding adEventHandler's monitor, so the check excludes other blocks synchronized on
 * that handler.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.SafeRunnable;

final class InstalledAppsCheckRunnable extends SafeRunnable
{
    private EventReporter core;

    InstalledAppsCheckRunnable(EventReporter core)
    {
        this.core = core;
    }

    @Override
    public final void safeRun()
    {
        synchronized (this.core.adEventHandler)
        {
            this.core.adEventHandler.checkInstalledApps(this.core.getInstalledApps());
        }
    }
}
