package com.dralatec.traceback.internal;

import android.webkit.ValueCallback;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.SafeRunnable;

/**
 * Evaluates a script in a WebJsEvaluator's WebView and passes the result (as JSON) or the error
 * to the callback. Runs on the main thread.
 */
final class EvalRunnable extends SafeRunnable {

    private final WebJsEvaluator evaluator;
    private final String script;
    private final JsCallback callback;

    EvalRunnable(WebJsEvaluator evaluator, String script, JsCallback callback) {
        this.evaluator = evaluator;
        this.script = script;
        this.callback = callback;
    }

    @Override
    public void safeRun() {
        try {
            // WebView methods, evaluateJavascript included, must run on the main thread. The
            // result comes later as a JSON string, such as "null" when the script yields nothing.
            evaluator.getWebView().evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    callback.onResult(value);
                }
            });
        } catch (Exception e) {
            // Only errors thrown by the call itself land here, and the message may be null.
            callback.onError(e.getLocalizedMessage());
        }
    }
}
