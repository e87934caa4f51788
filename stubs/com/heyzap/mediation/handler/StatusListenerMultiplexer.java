// Stand-in for the Heyzap SDK's StatusListenerMultiplexer (com.heyzap.mediation.handler; not the vendor SDK): the list
// of status listeners Traceback finds by type through reflection and adds its own to.
package com.heyzap.mediation.handler;

import com.heyzap.sdk.ads.HeyzapAds;

import java.util.ArrayList;
import java.util.List;

public class StatusListenerMultiplexer {
    // The listeners the SDK tells of an ad's status.
    private final List<HeyzapAds.OnStatusListener> listeners = new ArrayList<HeyzapAds.OnStatusListener>();
}
