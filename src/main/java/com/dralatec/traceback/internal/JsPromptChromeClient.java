/*
 * Wraps a WebChromeClient so that each JavaScript prompt raised in a web view is first reported to
 * the owning AdWebViewIntegration and then passed on to the chained client. The report is a JSON
 * object holding the prompt message and a method tag under a params key, posted together with the
 * web view, this client and the view's ad hash. A failure while building or posting it goes to
 * ErrorReporter instead of stopping the prompt.
 */
package com.dralatec.traceback.internal;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dralatec.traceback.LocalEventConsts;

import org.json.JSONObject;

final class JsPromptChromeClient
        extends ChainedWebChromeClient {
    private static char[] keyChars = {};
    private static int switchCounter = 0;
    private static int switchState = 1;
    private AdWebViewIntegration owner;

    // Decodes an obfuscated string constant from the key table.
    private static String decodeString(int[] params, String flags) {
        try {
            byte[] flagBytes = flags.getBytes("");
            int offset = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] source = new char[length];
            // Copies length chars starting at offset out of keyChars; a range outside the table
            // throws, and the catch below rethrows that unchecked.
            System.arraycopy(keyChars, offset, source, 0, length);
            char[] result;
            if (flagBytes != null) {
                switchState = (switchCounter + 63) % 128;
                result = new char[length];
                char previous = '\0';
                for (int i = 0; i < length; i++) {
                    // A flag byte of 1 adds one to the doubled char, and every output char is
                    // reduced by the previous output char, so chars must be produced strictly left
                    // to right.
                    if (flagBytes[i] == 1) {
                        switchCounter = (switchState + 111) % 128;
                        result[i] = (char) ((source[i] << 1) + 1 - previous);
                    } else {
                        result[i] = (char) ((source[i] << 1) - previous);
                    }
                    previous = result[i];
                }
            } else {
                result = source;
            }
            if (rotation > 0) {
                switchCounter = (switchState + 101) % 128;
                char[] copy = new char[length];
                System.arraycopy(result, 0, copy, 0, length);
                // Rotates left by rotation places: with length 5 and rotation 2, copy[0..1] land
                // in result[3..4] and copy[2..4] in result[0..2].
                System.arraycopy(copy, 0, result, length - rotation, rotation);
                System.arraycopy(copy, rotation, result, 0, length - rotation);
            }
            if (shift > 0) {
                switchCounter = (switchState + 79) % 128;
                for (int i = 0; i < length; i++) {
                    // The shift is subtracted from every char only after the rotation.
                    result[i] -= params[2];
                }
            }
            return new String(result);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    JsPromptChromeClient(AdWebViewIntegration owner,
                         WebChromeClient webChromeClient,
                         String action) {
        super(webChromeClient, action);
        this.owner = owner;
    }

    /**
     * Reporting happens before delegation, and the return value and the JsPromptResult are left
     * entirely to the chained client.
     */
    @Override
    public final boolean onJsPrompt(WebView webView, String url,
                                    String message, String defaultValue,
                                    JsPromptResult jsPromptResult) {
        try {
            JSONObject params = new JSONObject();
            params.put(LocalEventConsts.EVENT_KEY_WCC_MESSAGE, message);
            params.put(LocalEventConsts.EVENT_KEY_WCC_METHOD_NAME, LocalEventConsts.WCC_METHOD_ON_JS_PROMPT);
            JSONObject wrapper = new JSONObject();
            wrapper.put(LocalEventConsts.EVENT_KEY_WCC_PARAMS, params);
            AdWebViewIntegration.postChromeClientCall(this.owner, wrapper, webView, this,
                    AdWebViewIntegration.adHashOf(webView));
        } catch (Exception exception) {
            ErrorReporter.report(decodeString(new int[]{}, "").intern(),
                    decodeString(new int[]{}, "").intern(), exception, false);
        }
        return super.onJsPrompt(webView, url, message, defaultValue, jsPromptResult);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
