package com.dralatec.traceback.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.dralatec.traceback.SafeRunnable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Evaluates JavaScript for the SDK's JS modules in a WebView of its own, on the main thread.
 */
public final class WebJsEvaluator {

    private final Context context;
    /**
     * Bound to the main looper, so every post runs on the main thread whatever thread calls.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebView webView;

    public WebJsEvaluator(Context context) {
        this.context = context;
    }

    public void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * @return
     *         The WebView that scripts are evaluated in, made on first use; main thread only
     */
    @SuppressLint("SetJavaScriptEnabled")
    WebView getWebView() {
        // Created lazily and not synchronized, which is why callers must be on the main thread.
        if (webView == null) {
            webView = new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
        }
        return webView;
    }

    /**
     * Drops the scripts not yet run and destroys the WebView.
     */
    public void stop() {
        // Drops every pending post from this handler, including scripts queued through
        // runOnMainThread. The destroy is posted after the clear so the clear does not drop it.
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                if (webView != null) {
                    webView.destroy();
                    webView = null;
                }
            }
        });
    }

    /**
     * Writes function calls in JavaScript.
     */
    public static final class JsLiteralFormatter {

        private JsLiteralFormatter() {
        }

        /**
         * @return
         *         A call of the function with the arguments written as JavaScript literals
         */
        public static String format(String function, Object... args) {
            // For example, format("f", 1, "a", null) gives f(1,"a",null).
            final StringBuilder call = new StringBuilder(function).append('(');
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    call.append(',');
                }
                call.append(literal(args[i]));
            }
            return call.append(')').toString();
        }

        private static String literal(Object value) {
            if (value == null) {
                return "null";
            }
            if (value instanceof Number || value instanceof Boolean || value instanceof JSONObject
                    || value instanceof JSONArray) {
                // Numbers, booleans and JSON values are written with their own toString. JSON text
                // is also valid JavaScript literal text.
                return value.toString();
            }
            // Everything else is written as a quoted JSON string, so quotes and backslashes in it
            // are escaped.
            return JSONObject.quote(value.toString());
        }
    }
}
