package com.dralatec.traceback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralatec.traceback.internal.EventReporter;

/**
 * Receives the install referrer broadcast (declared by the app in its manifest) and hands it to
 * the SDK, which stores it and passes it on to the app's other receivers.
 */
public class InstallBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Storing the referrer and forwarding it to the app's other receivers all happen in
        // EventReporter.
        EventReporter.dispatchToReceivers(context, intent);
    }
}
