/*
 * Starts the hook cycle: posts an AttributionHookTask to the current thread's handler, reports
 * attribution at once, then schedules a RetryHookTask on the main looper after 5000 ms. The shared
 * attemptCount, changed under the class lock, caps the cycle at five runs when it starts from
 * zero; any exception clears active and ends retries.
 */
package com.dralatec.traceback.internal;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.SafeRunnable;

final class ResolverReportTask extends SafeRunnable {

	private AttributionHook.ClassNameResolver resolver;

	ResolverReportTask(AttributionHook.ClassNameResolver resolver) {
		super();
		this.resolver = resolver;
	}

	@Override
	public final void safeRun() {
		try {
			Handler h = new Handler();
			h.post(new AttributionHookTask(resolver));
			AttributionHook.reportAttribution();

			synchronized (AttributionHook.class) {
				AttributionHook.attemptCount++;
				if (AttributionHook.active && (AttributionHook.attemptCount < 5)) {
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.postDelayed(new RetryHookTask(resolver), 5000L);
				}
			}
		} catch (Throwable e) {
			synchronized (AttributionHook.class) {
				AttributionHook.active = false;
			}
		}
	}
}
