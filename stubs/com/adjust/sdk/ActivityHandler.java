// Stand-in for the Adjust SDK's ActivityHandler (com.adjust.sdk; not the vendor SDK): holds what Traceback reads.
package com.adjust.sdk;

public class ActivityHandler {
    // The attribution; Traceback reads it as the field of type AdjustAttribution. Null until set.
    private AdjustAttribution attribution;

    // The Adjust device id; null until set.
    private String adid;

    String getAdid() {
        return adid;
    }
}
