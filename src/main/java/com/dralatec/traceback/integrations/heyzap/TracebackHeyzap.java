package com.dralatec.traceback.integrations.heyzap;

/**
 * Integration for tracking events from Heyzap SDK.
 */
public final class TracebackHeyzap extends HeyzapListener {

    public static final String MIN_AGENT_VERSION = "2.6.0";

    /**
     * Heyzap's minimum SDK version that is supported by this integration
     */
    public static final String SDK_MIN_SUPPORTED_VERSION = "9.17.1";

    /**
     * Heyzap's maximum SDK version that is supported by this integration
     */
    public static final String SDK_MAX_SUPPORTED_VERSION = "9.21.0";

    /**
     * Version of this integration
     */
    public static final String INTEGRATION_VERSION = "1.1.5";

}
