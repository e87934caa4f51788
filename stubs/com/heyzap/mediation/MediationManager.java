// Stand-in for the Heyzap SDK's MediationManager (com.heyzap.mediation; not the vendor SDK): the singleton and the
// map of status listener multiplexers Traceback finds by type through reflection.
package com.heyzap.mediation;

import com.heyzap.internal.Constants;
import com.heyzap.mediation.handler.StatusListenerMultiplexer;

import java.util.HashMap;

public final class MediationManager {
    private static final MediationManager instance = new MediationManager();

    // The multiplexer of each ad unit; empty until the SDK fills it.
    private final HashMap<Constants.AdUnit, StatusListenerMultiplexer> statusListeners =
            new HashMap<Constants.AdUnit, StatusListenerMultiplexer>();

    private MediationManager() {
    }

    public static MediationManager getInstance() {
        return instance;
    }
}
