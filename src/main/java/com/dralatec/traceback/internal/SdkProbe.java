package com.dralatec.traceback.internal;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.kochava.base.Tracker;

import net.singular.sdk.Singular;

/**
 * Probes how the attribution SDKs can be reached.
 */
final class SdkProbe {

    private SdkProbe() {
    }

    /**
     * @return
     *         Whether any of the attribution SDKs is linked into the app, so that its classes can
     *         be named directly rather than looked up by name. A class literal of a class that is
     *         not linked throws NoClassDefFoundError.
     */
    static boolean hasDirectSdkAccess() {
        // Each SDK is probed in its own try, so a missing one does not skip the rest. The result
        // is true if at least one class reference resolves.
        boolean linked = false;
        try {
            // When the class resolves, the comparison is always true. Its use is to force the
            // class reference, which throws if the class is absent.
            linked |= AppsFlyerLib.class != null;
        } catch (Throwable absent) {
        }
        try {
            linked |= Adjust.class != null;
        } catch (Throwable absent) {
        }
        try {
            linked |= Tracker.class != null;
        } catch (Throwable absent) {
        }
        try {
            linked |= Singular.class != null;
        } catch (Throwable absent) {
        }
        return linked;
    }
}
