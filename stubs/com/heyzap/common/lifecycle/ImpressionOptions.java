// Stand-in for the Heyzap SDK's ImpressionOptions (com.heyzap.common.lifecycle; not the vendor SDK): only what
// Traceback reads.
package com.heyzap.common.lifecycle;

import com.heyzap.internal.Constants;

public class ImpressionOptions {
    // What the SDK knows of the impression; null until set.
    private String tag;
    private String network;
    private Constants.CreativeType creativeType;

    public String getTag() {
        return tag;
    }

    public String getNetwork() {
        return network;
    }

    public Constants.CreativeType getCreativeType() {
        return creativeType;
    }
}
