package com.dralatec.traceback;

/**
 * A JavaScript context whose functions can be called by name.
 */
public interface JsContext {
    void callFunction(JsCallback callback, String functionName, Object... args);
}
