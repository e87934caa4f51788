package com.dralatec.traceback;

import android.content.Context;

/**
 * An integration with an outside SDK, loaded by name and started with the SDK.
 */
public interface TracebackListener {
    /**
     * Called when the SDK starts, with the app's context.
     */
    void initialize(Context context);

    void shutdown();

    String getListenerName();

    String getListenerVersion();

    String getSdkVersion();

    String getMinAgentVersion();

    String getMinSdkVersion();

    String getMaxSdkVersion();
}
