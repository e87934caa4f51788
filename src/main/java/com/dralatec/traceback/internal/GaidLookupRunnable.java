/*
 * Obtains an id string from JsonUtils.getUid using the stored context, on whatever thread runs
 * this task. It then posts a UidCallbackRunnable to the main looper, which reads the
 * package-visible callback field through this object.
 */
package com.dralatec.traceback.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.UidReadyCallback;

final class GaidLookupRunnable extends SafeRunnable
{
    final UidReadyCallback callback;
    private Context context;
    private EventReporter core;

    GaidLookupRunnable(EventReporter core, Context context, UidReadyCallback callback)
    {
        this.core = core;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void safeRun()
    {
        String uid = JsonUtils.getUid(this.context);
        // The callback is delivered on the main thread.
        new Handler(Looper.getMainLooper()).post(new UidCallbackRunnable(this, uid));
    }
}
