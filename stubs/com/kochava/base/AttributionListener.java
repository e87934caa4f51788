// Stand-in for the Kochava SDK's AttributionListener (com.kochava.base; not the vendor SDK): the callback Traceback wraps.
package com.kochava.base;

public interface AttributionListener {
    void onAttributionReceived(String attribution);
}
