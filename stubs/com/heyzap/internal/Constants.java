// Stand-in for the Heyzap SDK's Constants (com.heyzap.internal; not the vendor SDK): only the enum constants
// Traceback names.
package com.heyzap.internal;

public final class Constants {
    private Constants() {
    }

    public enum AdUnit {
        VIDEO,
        INCENTIVIZED,
        UNKNOWN
    }

    public enum CreativeType {
        STATIC,
        VIDEO
    }
}
