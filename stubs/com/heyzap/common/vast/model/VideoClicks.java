// Stand-in for the Heyzap SDK's VideoClicks (com.heyzap.common.vast.model; not the vendor SDK): only what Traceback
// reads. Part of the Serializable VASTModel.
package com.heyzap.common.vast.model;

import java.io.Serializable;

public class VideoClicks implements Serializable {
    // The click-through url; null until set.
    private String clickThrough;

    public String getClickThrough() {
        return clickThrough;
    }
}
