package com.dralatec.traceback;

/**
 * Receives the outcome of a JavaScript call made through a {@link JsContext}.
 */
public interface JsCallback {
    void onResult(String result);

    void onError(String error);
}
