// Stand-in for the Kochava SDK's AttributionUpdateListener (com.kochava.base; not the vendor SDK): the callback Traceback wraps.
package com.kochava.base;

public interface AttributionUpdateListener {
    void onAttributionUpdated(String attribution);
}
