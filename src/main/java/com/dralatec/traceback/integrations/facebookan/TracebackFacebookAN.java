package com.dralatec.traceback.integrations.facebookan;

/**
 * Integration with the Facebook Audience Network SDK.
 */
public final class TracebackFacebookAN extends FacebookIntegration {

    /**
     * The integration version.
     */
    public static final String INTEGRATION_VERSION = "2.3.2";

    /**
     * The minimum supported version of the Facebook SDK.
     */
    public static final String SDK_MIN_SUPPORTED_VERSION = "4.22.0";

    /**
     * The maximum supported version of the Facebook SDK.
     */
    public static final String SDK_MAX_SUPPORTED_VERSION = "4.28.2";

    /**
     * The minimum compatible version of the Traceback Agent.
     */
    public static final String MIN_AGENT_VERSION = "2.6.0";
}
