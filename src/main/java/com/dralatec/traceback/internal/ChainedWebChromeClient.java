/*
 * Puts a WebChromeClient in front of another one. Each overridden callback goes to the wrapped
 * client when there is one, or else to the WebChromeClient base class, and its return value comes
 * back unchanged. The action string set at construction is read through getAction by
 * AdWebViewIntegration.postChromeClientCall, which posts chrome client calls on the local event
 * bus under that name.
 */
package com.dralatec.traceback.internal;

import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A WebChromeClient put in front of a WebView's own client: subclasses see the calls, and every
 * call goes on to the WebView's own client (or to the default behaviour if it had none).
 */
class ChainedWebChromeClient extends WebChromeClient {

    /**
     * Null when no client was given; each callback then falls back to super instead.
     */
    private final WebChromeClient next;
    private final String action;

    /**
     * @param next
     *         The WebView's own client, or null
     * @param action
     *         The local event action that the client's calls are posted under
     */
    ChainedWebChromeClient(WebChromeClient next, String action) {
        this.next = next;
        this.action = action;
    }

    /**
     * Final, so a subclass cannot change the event name that the posted calls carry.
     */
    final String getAction() {
        return action;
    }

    /**
     * Only the callbacks overridden here reach the wrapped client. Any other WebChromeClient
     * method goes to the base class, so it must be added here for the wrapped client to see it.
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (next != null) {
            next.onProgressChanged(view, newProgress);
        } else {
            super.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (next != null) {
            next.onReceivedTitle(view, title);
        } else {
            super.onReceivedTitle(view, title);
        }
    }

    /**
     * The wrapped client's answer decides whether WebView shows its own dialog. The base class
     * returns false, so WebView shows the dialog itself.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return next != null ? next.onJsAlert(view, url, message, result) : super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return next != null ? next.onJsConfirm(view, url, message, result) : super.onJsConfirm(view, url, message, result);
    }

    /**
     * The JsPromptResult must go to whichever handler answers it. Without that, the page's prompt
     * call would have no answer.
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return next != null ? next.onJsPrompt(view, url, message, defaultValue, result)
                : super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return next != null ? next.onConsoleMessage(consoleMessage) : super.onConsoleMessage(consoleMessage);
    }

    /**
     * The wrapped client's true keeps the new window it set up through resultMsg. The base class
     * returns false, so no window is opened.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        return next != null ? next.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
                : super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public void onCloseWindow(WebView window) {
        if (next != null) {
            next.onCloseWindow(window);
        } else {
            super.onCloseWindow(window);
        }
    }

    /**
     * The callback is handed on so that the client showing the view can later end it through that
     * callback.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (next != null) {
            next.onShowCustomView(view, callback);
        } else {
            super.onShowCustomView(view, callback);
        }
    }

    @Override
    public void onHideCustomView() {
        if (next != null) {
            next.onHideCustomView();
        } else {
            super.onHideCustomView();
        }
    }
}
