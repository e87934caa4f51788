package com.dralatec.traceback.internal;

import android.webkit.WebView;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes the calls that an ad WebView's chained chrome client (AdWebViewIntegration$5) sees on to
 * the local event bus.
 */
final class AdWebViewIntegration {

    // The hash that an ad's WebView is known by, as the integrations write it
    private static String getAdHash(WebView webView) {
        return Integer.toHexString(webView.hashCode());
    }

    // Posts the call under the client's action, with the ad hash, and the WebView as the object
    private void postClientCall(JSONObject call, WebView webView, ChainedWebChromeClient client, String adHash)
            throws JSONException {
        call.put(LocalEventConsts.EVENT_KEY_AD_HASH, adHash);
        LocalEventManager.post(client.getAction(), call, webView);
    }

    static String access$4500(WebView webView) {
        return getAdHash(webView);
    }

    static void access$5000(AdWebViewIntegration integration, JSONObject call, WebView webView,
            ChainedWebChromeClient client, String adHash) throws JSONException {
        integration.postClientCall(call, webView, client, adHash);
    }
}
