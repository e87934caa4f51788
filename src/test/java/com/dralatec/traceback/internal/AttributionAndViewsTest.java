package com.dralatec.traceback.internal;

import static com.dralatec.traceback.internal.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.adjust.sdk.ActivityHandler;
import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldDefinitionBuilder;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.LocalEventConsts;
import com.kochava.base.AttributionUpdateListener;

import net.singular.sdk.Singular;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Attribution hooks, JS module calls, and root-view tracking with its listener hooks.
 * initialize stops at a hidden string (TraceEventQueue) before it creates the WebJsEvaluator and
 * starts TrackerIntegration, and TrackerIntegration.initialize stops at its first log line; so the
 * tests enter at the calls those two would make next.
 */
@RunWith(RobolectricTestRunner.class)
public class AttributionAndViewsTest {

    private Application app;
    /**
     * JUnit makes a new test instance per test, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        resetStatics();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        resetStatics();
    }

    /**
     * Every static flag and registration the hooks below set is put back. Otherwise one test's
     * registrations and sent flags would make the next test's hook skip its work.
     */
    private static void resetStatics() throws Exception {
        resetSdk();
        set(AppsFlyerLib.getInstance(), "conversionListener", null);
        set(AttributionManager.class, "listenerRegistered", false);
        set(AttributionManager.class, "attributionSent", false);
        set(Singular.class, "initialized", false);
        set(Singular.class, "attributionDataHandler", null);
        set(SingularAttributionCheck.class, "attributionStarted", false);
        set(SingularAttributionCheck.class, "attributionSent", false);
        set(Adjust.getDefaultInstance(), "activityHandler", null);
        set(AttributionReporter.class, "retryAllowed", true);
        set(RootViewTracker.class, "instance", null);
        set(AdWebViewIntegration.class, "registered", false);
        ((List) get(AdWebViewIntegration.class, "setups")).clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AppsFlyerConversionListener recordingAppsFlyerListener() {
        return new AppsFlyerConversionListener() {
            public void onInstallConversionDataLoaded(Map<String, String> data) {
                calls.add("loaded");
            }

            public void onInstallConversionFailure(String error) {
                calls.add("installFailure:" + error);
            }

            public void onAppOpenAttribution(Map<String, String> data) {
                calls.add("appOpen:" + data);
            }

            public void onAttributionFailure(String error) {
                calls.add("failure:" + error);
            }
        };
    }

    private static AppsFlyerConversionListener registeredAppsFlyerListener() throws Exception {
        return (AppsFlyerConversionListener) get(AppsFlyerLib.getInstance(), "conversionListener");
    }

    // With AppsFlyer linked, the SDK wraps the listener the app registered; the app's
    // listener still gets AppsFlyer's callbacks through the wrapper.
    @Test
    public void appsFlyerListenerIsWrappedAndStillCalled() throws Exception {
        AppsFlyerConversionListener appListener = recordingAppsFlyerListener();
        AppsFlyerLib.getInstance().registerConversionListener(app, appListener);

        AttributionManager.scheduleAttribution(app);
        // scheduleAttribution posts its work to the main looper; idle runs it.
        idle();

        AppsFlyerConversionListener registered = registeredAppsFlyerListener();
        // The wrapper has taken the app listener's place in AppsFlyer.
        assertNotSame(appListener, registered);
        registered.onAppOpenAttribution(Collections.singletonMap("campaign", "c1"));
        registered.onAttributionFailure("timeout");
        registered.onInstallConversionFailure("offline");
        assertEquals(Arrays.asList("appOpen:{campaign=c1}", "failure:timeout", "installFailure:offline"), calls);
    }

    // Attribution hook rules: no second wrapper around the wrapper; a missing app listener is still wrapped
    // without failing; Singular gets a handler only once its first static boolean (found by type)
    // says it is initialized, which the check asks again every 5 s; Adjust is polled again while its
    // handler has no attribution; the Kochava wrapper passes the callback on while the tracker has
    // no attribution.
    @Test
    public void attributionHookRules() throws Exception {
        AttributionManager.scheduleAttribution(app);
        idle();
        AppsFlyerConversionListener wrapper = registeredAppsFlyerListener();
        assertTrue(wrapper instanceof AttributionManager.ConversionListenerWrapper);
        // With no app listener, the wrapper takes the callback without throwing.
        wrapper.onAttributionFailure("no app listener");
        AttributionManager.scheduleAttribution(app);
        idle();
        // A second schedule leaves the same wrapper in place instead of wrapping it again.
        assertSame(wrapper, registeredAppsFlyerListener());

        SingularAttributionCheck.runAttributionCheck();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // At 0 s and 5 s Singular still reports not initialized, so no handler is installed.
        assertNull(get(Singular.class, "attributionDataHandler"));
        set(Singular.class, "initialized", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The next check, at 10 s, sees the flag and installs the handler.
        assertNotNull(get(Singular.class, "attributionDataHandler"));

        set(Adjust.getDefaultInstance(), "activityHandler", new ActivityHandler());
        AttributionReporter.scheduleAttributionCheck();
        idle();
        Handler pollHandler = (Handler) get(AttributionReporter.class, "mainHandler");
        // The runnable is still pending because the handler has no attribution, so polling goes
        // on.
        assertTrue(pollHandler.hasCallbacks((Runnable) get(AttributionReporter.class, "pollRunnable")));

        AttributionUpdateListener appListener = new AttributionUpdateListener() {
            public void onAttributionUpdated(String attribution) {
                calls.add("kochava:" + attribution);
            }
        };
        // UpdateListenerWrapper is an inner class, so it is made from an AttributionHook instance.
        AttributionHook.getInstance().new UpdateListenerWrapper(appListener).onAttributionUpdated("a1");
        assertEquals(Collections.singletonList("kochava:a1"), calls);
    }

    // The integrations' field lookups: a definition built from a builder keeps what it was built
    // with when the builder is reset and used for the next one.
    @Test
    public void builtFieldDefinitionOutlivesItsBuilder() {
        FieldDefinitionBuilder builder = IntegrationUtils.createFieldDefBuilder()
                .setTypeToFind(Handler.class).addTypeToIgnore(String.class);
        FieldDefinition first = builder.build();
        // reset clears the ignore list and the type to find, yet first keeps its own values; build
        // therefore copies.
        FieldDefinition second = builder.reset().setTypeToFind(Runnable.class).build();
        assertEquals(Handler.class, first.getTypeToFind());
        assertEquals(Collections.singletonList(String.class), first.getTypesToIgnore());
        assertEquals(Runnable.class, second.getTypeToFind());
        assertTrue(second.getTypesToIgnore().isEmpty());
    }

    private JsCallback recordingJsCallback() {
        return new JsCallback() {
            public void onResult(String result) {
                calls.add("result:" + result);
            }

            public void onError(String error) {
                calls.add("error:" + error);
            }
        };
    }

    // The evaluator that initialize would create next if it did not stop before it
    private WebJsEvaluator startSdkWithEvaluator() throws Exception {
        DralatecTraceback.getInstance().initialize(app, "app-key", "user");
        // Created by hand because initialize stops before creating the evaluator; set by
        // reflection where the module loader looks for it.
        WebJsEvaluator evaluator = new WebJsEvaluator(EventReporter.getInstance().getContext());
        set(EventReporter.getInstance(), "jsEvaluator", evaluator);
        return evaluator;
    }

    // A module's function call first evaluates the module's script in the SDK's WebView on
    // the main thread, then the call itself (arguments as JS literals); the result reaches the
    // callback. The module is loaded once: a later call goes straight to the function.
    @Test
    public void jsModuleCallEvaluatesInWebViewAndReportsResult() throws Exception {
        WebJsEvaluator evaluator = startSdkWithEvaluator();
        JsModuleContext module = new JsModuleContext("var m = {};");

        // Arguments become JS literals: 1, "a\"b" with its quote escaped, and null, giving
        // sum(1,"a\"b",null).
        module.callFunction(recordingJsCallback(), "sum", 1, "a\"b", null);
        idle();
        ShadowWebView webView = shadowOf(evaluator.getWebView());
        assertEquals("var m = {};", webView.getLastEvaluatedJavascript());
        // "{}" parses as JSON, so the module counts as loaded and the function call is evaluated
        // next.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("{}");
        idle();
        // endsWith: only the call itself is checked, not what comes before it.
        assertTrue(webView.getLastEvaluatedJavascript().endsWith("sum(1,\"a\\\"b\",null)"));
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("3");

        module.callFunction(recordingJsCallback(), "neg", 2);
        idle();
        // No module result was fed back, yet the function went straight out: the module is not
        // evaluated again.
        assertTrue(webView.getLastEvaluatedJavascript().endsWith("neg(2)"));
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("-2");
        assertEquals(Arrays.asList("result:3", "result:-2"), calls);
    }

    // JS module rules: a module script whose result is not JSON ends the call with onError and the
    // function is not evaluated; a WebView that cannot be made reports onError through the loader.
    @Test
    public void jsModuleCallReportsErrors() throws Exception {
        WebJsEvaluator evaluator = startSdkWithEvaluator();
        new JsModuleContext("broken").callFunction(recordingJsCallback(), "f");
        idle();
        ShadowWebView webView = shadowOf(evaluator.getWebView());
        // "undefined" is not JSON, so the load fails.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("undefined");
        idle();
        // The module script is still the last evaluated: the function never went out.
        assertEquals("broken", webView.getLastEvaluatedJavascript());
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).startsWith("error:") && calls.get(0).contains("undefined"));

        set(EventReporter.getInstance(), "jsEvaluator", new WebJsEvaluator(null));
        new JsModuleContext("m").callFunction(recordingJsCallback(), "f");
        idle();
        assertEquals(2, calls.size());
        assertTrue(calls.get(1).startsWith("error:"));
    }

    // A view setup (as the integrations make it) gives RootViewTracker a listener through
    // ViewWalkTask on the main thread. A root view handed to it (as FrameRefresher would) gets its
    // ad's views hooked: the WebView's chained chrome client passes a prompt on to the app's client,
    // the app's touch and click listeners still run (the touch answer is the app's), a touch is
    // recorded, the WebView's display and the ad view's click are posted with them as objects, and
    // a VideoView's start and end go through the media hooks. (The bus stops at a hidden string
    // once an action has receivers, so the test registers none and sees the objects posted.)
    @Test
    public void viewListenersHookTheAdsViews() throws Exception {
        DralatecTraceback.getInstance().initialize(app, "app-key", "user");
        IntegrationUtils.setupViewListeners(new JSONObject()
                .put(AdWebViewIntegration.KEY_CLASS_NAME, RelativeLayout.class.getName())
                .put(AdWebViewIntegration.KEY_EVENT_SUFFIX, "t4"));
        // Idle so ViewWalkTask runs on the main thread and adds the listener.
        idle();
        List<RootViewTracker.ViewListener> listeners = RootViewTracker.getInstance().listeners;
        assertEquals(1, listeners.size());

        FrameLayout root = new FrameLayout(app);
        // A RelativeLayout matches KEY_CLASS_NAME above, so this view is the ad whose children get
        // hooked.
        RelativeLayout ad = new RelativeLayout(app);
        WebView webView = new WebView(app);
        VideoView video = new VideoView(app);
        ad.addView(webView);
        ad.addView(video);
        root.addView(ad);
        ad.setOnClickListener(v -> calls.add("appClick"));
        webView.setOnTouchListener((v, e) -> calls.add("appTouch"));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView v, String url, String message, String defaultValue, JsPromptResult result) {
                return calls.add("prompt:" + message);
            }
        });
        listeners.get(0).onViewAdded(root);

        WebChromeClient chained = shadowOf(webView).getWebChromeClient();
        assertTrue(chained instanceof ChainedWebChromeClient
                && chained.onJsPrompt(webView, "https://ad.example", "hi", "", null));
        // The touch answer is the app listener's own true, not one the hook makes up.
        assertTrue(webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        ad.performClick();
        // The media hooks are given a null player here; they add nothing to calls.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // Only the app's own callbacks write to calls, in the order they were triggered.
        assertEquals(Arrays.asList("prompt:hi", "appTouch", "appClick"), calls);
        assertTrue(IntegrationUtils.getLastTouch().has(LocalEventConsts.EVENT_KEY_TIMESTAMP));
        Map posted = (Map) get(ReceiverCallback.class, "objectIds");
        // objectIds keys are the objects handed to the bus, so both posts happened even with no
        // receivers registered.
        assertTrue(posted.containsKey(webView) && posted.containsKey(ad));
    }
}
