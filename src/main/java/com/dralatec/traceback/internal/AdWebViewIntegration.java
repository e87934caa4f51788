package com.dralatec.traceback.internal;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.VideoView;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Watches the ad views that the integrations name (IntegrationUtils.setupActivityListener and
 * setupViewListeners): the root views come from RootViewTracker, activities from the local event bus.
 * The ad's WebViews, VideoViews and clickable views get hooks that turn what the user sees and
 * touches into EVENT_INTG_AD_* and video events; an ad WebView's chrome client calls go through
 * JsPromptChromeClient to the local event bus.
 */
public final class AdWebViewIntegration implements RootViewTracker.ViewListener {

    // Keys of the JSON given to setupActivityListener and setupViewListeners.
    static final String KEY_CLASS_NAME = "traceback.listener.class_name";
    /**
     * optString turns a missing key into an empty string. A missing suffix then gives names like
     * "action:", and a missing class name matches no class, since Class.getName is never empty.
     */
    static final String KEY_EVENT_SUFFIX = "traceback.listener.event_suffix";
    private static final String KEY_WEB_VIEW_JS = "traceback.listener.web_view_js";

    // Put between an EVENT_INTG_AD_* action and the suffix of the integration that listens to it.
    static final String EVENT_SEPARATOR = ":";

    // How deep under a WebView its chrome client is searched for (WebView, provider, client adapter)
    private static final int CHROME_CLIENT_DEPTH = 3;

    /**
     * The one listener handed to RootViewTracker, and the owner passed to WebViewFieldsGetter and
     * JsPromptChromeClient.
     */
    private static final AdWebViewIntegration instance = new AdWebViewIntegration();
    /**
     * Guarded by its own monitor. Readers iterate over copySetups, so addSetup can change the list
     * while events are being handled.
     */
    private static final List<ListenerSetup> setups = new ArrayList<ListenerSetup>();
    /**
     * Set under the setups lock, so the event registrations and the root view walk below happen
     * once, on the first setup ever added.
     */
    private static boolean registered;
    /**
     * Replaced rather than changed, under the class lock. getLastTouch hands out a copy, so
     * callers never see it change.
     */
    private static JSONObject lastTouch = new JSONObject();

    /**
     * Weak keys, so these maps do not keep activities or views alive. displayedViews holds the
     * suffixes that already got DISPLAYED for a WebView. hookedViews makes sure a view's wrappers
     * are never stacked.
     */
    private static final WeakHashMap<Activity, Boolean> watchedActivities = new WeakHashMap<Activity, Boolean>();
    private static final WeakHashMap<View, Set<String>> displayedViews = new WeakHashMap<View, Set<String>>();
    private static final WeakHashMap<View, Boolean> hookedViews = new WeakHashMap<View, Boolean>();

    // The hash that an ad's WebView is known by, as the integrations write it
    private static String getAdHash(WebView webView) {
        // Uses hashCode, while eventData uses identityHashCode. The two agree only while hashCode
        // is not overridden.
        return Integer.toHexString(webView.hashCode());
    }

    // Posts the call under the client's action, with the ad hash, and the WebView as the object
    private void postClientCall(JSONObject call, WebView webView, ChainedWebChromeClient client, String adHash)
            throws JSONException {
        call.put(LocalEventConsts.EVENT_KEY_AD_HASH, adHash);
        LocalEventManager.post(client.getAction(), call, webView);
    }

    static String adHashOf(WebView webView) {
        return getAdHash(webView);
    }

    static void postChromeClientCall(AdWebViewIntegration integration, JSONObject call, WebView webView,
            ChainedWebChromeClient client, String adHash) throws JSONException {
        integration.postClientCall(call, webView, client, adHash);
    }

    /**
     * Watches the activities (forActivity) or the views of the class named in config. Activities:
     * EVENT_INTG_AD_DISPLAYED when one is first resumed, EVENT_INTG_AD_CLOSED when it is destroyed.
     * Views: EVENT_INTG_AD_DISPLAYED when a WebView in one is found (after running config's script
     * in it). Both: EVENT_INTG_AD_CLICKED when an ad WebView is tapped or a clickable ad view
     * clicked. Each action is followed by the separator and config's event suffix, with the objects
     * (view or null, activity or null).
     */
    public static void addSetup(JSONObject config, boolean forActivity) {
        // A setup with the same kind, class and suffix takes the old one's place, keeping its
        // position in the list. The script is not part of that match, so it can be changed by
        // adding again.
        ListenerSetup setup = new ListenerSetup(config, forActivity);
        synchronized (setups) {
            for (int i = 0; i < setups.size(); i++) {
                if (setups.get(i).sameAs(setup)) {
                    setups.set(i, setup);
                    return;
                }
            }
            setups.add(setup);
            // Later setups need no registration of their own: the handlers read the shared list
            // each time.
            if (registered) {
                return;
            }
            registered = true;
        }
        LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_RESUMED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                Activity activity = findActivity(params);
                if (activity != null) {
                    onActivityResumed(activity);
                }
            }
        });
        LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_DESTROYED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                Activity activity = findActivity(params);
                // remove gives non-null only for an activity seen in onActivityResumed, so only
                // those get CLOSED. It also drops the entry, so a second destroy posts nothing.
                if (activity != null && watchedActivities.remove(activity) != null) {
                    for (ListenerSetup setup : copySetups()) {
                        if (setup.matchesActivity(activity)) {
                            post(setup.eventName(LocalEventConsts.EVENT_INTG_AD_CLOSED), activity, null, activity);
                        }
                    }
                }
            }
        });
        // The root views: RootViewTracker tells of each one, on the main thread
        new Handler(Looper.getMainLooper()).post(new ViewWalkTask(RootViewTracker.getInstance(), instance));
    }

    /**
     * @return the last touch on a watched WebView: its time under EVENT_KEY_TIMESTAMP (empty
     * before the first touch)
     */
    public static synchronized JSONObject getLastTouch() {
        return IntegrationUtils.copyJSONObject(lastTouch);
    }

    // A new root view is searched now and at each layout pass, as ads come in later
    @Override
    public void onViewAdded(final View root) {
        // The walk repeats on every layout pass. displayedViews and hookedViews make repeat visits
        // post and hook nothing new.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> findAdViews(activityOf(root), root));
        findAdViews(activityOf(root), root);
    }

    @Override
    public void onViewRemoved(View root) {
    }

    private static final class ListenerSetup {
        final String className;
        final String suffix;
        final String script;
        final boolean forActivity;

        ListenerSetup(JSONObject config, boolean forActivity) {
            this.className = config.optString(KEY_CLASS_NAME);
            this.suffix = config.optString(KEY_EVENT_SUFFIX);
            this.script = config.optString(KEY_WEB_VIEW_JS);
            this.forActivity = forActivity;
        }

        String eventName(String action) {
            return action + EVENT_SEPARATOR + suffix;
        }

        boolean sameAs(ListenerSetup other) {
            // The script is left out on purpose, so a new script replaces the setup instead of
            // adding one.
            return forActivity == other.forActivity && className.equals(other.className) && suffix.equals(other.suffix);
        }

        boolean matchesActivity(Activity activity) {
            return forActivity && activity != null && isOfClass(activity, className);
        }

        // The view, or the nearest view above it, of the class named (the ad view); or null
        View adViewOf(View view) {
            // Activity setups have no ad view. Their matches come from matchesActivity.
            if (forActivity) {
                return null;
            }
            // Climbs the parents and stops at the first one that is not a View.
            for (Object current = view; current instanceof View; current = ((View) current).getParent()) {
                if (isOfClass(current, className)) {
                    return (View) current;
                }
            }
            return null;
        }

        private static boolean isOfClass(Object object, String className) {
            // Superclasses count, so subclasses of the named class match. Interfaces are not
            // checked.
            for (Class clazz = object.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
                if (clazz.getName().equals(className)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static Activity findActivity(Object[] params) {
        // Takes the first Activity among the params. Gives null when there is none or params is
        // empty.
        for (Object param : params) {
            if (param instanceof Activity) {
                return (Activity) param;
            }
        }
        return null;
    }

    // The watched activity whose window the root view is, or null
    private static Activity activityOf(View root) {
        for (Activity activity : new ArrayList<Activity>(watchedActivities.keySet())) {
            // peekDecorView does not create the decor view. It gives null while there is none, and
            // that never equals a root.
            if (activity.getWindow().peekDecorView() == root) {
                return activity;
            }
        }
        return null;
    }

    private static List<ListenerSetup> copySetups() {
        synchronized (setups) {
            return new ArrayList<ListenerSetup>(setups);
        }
    }

    private static void onActivityResumed(Activity activity) {
        // put returns the old value, so only the first resume posts DISPLAYED. Later resumes
        // return here.
        if (watchedActivities.put(activity, Boolean.TRUE) != null) {
            return;
        }
        for (ListenerSetup setup : copySetups()) {
            if (setup.matchesActivity(activity)) {
                post(setup.eventName(LocalEventConsts.EVENT_INTG_AD_DISPLAYED), activity, null, activity);
            }
        }
        // Its root view may have been searched before the activity was known
        View decorView = activity.getWindow().peekDecorView();
        if (decorView != null) {
            findAdViews(activity, decorView);
        }
    }

    private static void findAdViews(Activity activity, View view) {
        onViewFound(activity, view);
        // A WebView's children are not walked. The WebView itself is the view that gets hooked.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                findAdViews(activity, group.getChildAt(i));
            }
        }
    }

    // Hooks a view of a watched ad once: a WebView's touches and chrome client, a VideoView's start
    // and end, a clickable ad view's clicks
    private static void onViewFound(final Activity activity, View view) {
        // The first matching setup, in list order, names the hooks' events and picks the video ad
        // object.
        ListenerSetup first = null;
        boolean isAdView = false;
        for (ListenerSetup setup : copySetups()) {
            View adView = setup.adViewOf(view);
            // A setup counts when the view is inside its ad view, or when the activity matches it.
            if (adView == null && !setup.matchesActivity(activity)) {
                continue;
            }
            first = first != null ? first : setup;
            // Only a view that is itself an ad view gets a click hook, not the views inside it.
            isAdView |= adView == view;
            if (adView != null && view instanceof WebView) {
                Set<String> displayed = displayedViews.get(view);
                if (displayed == null) {
                    displayed = new HashSet<String>();
                    displayedViews.put(view, displayed);
                }
                // add returns false for a suffix already seen. So the script runs and DISPLAYED is
                // posted once per WebView and suffix; the script's result is not asked for.
                if (displayed.add(setup.suffix)) {
                    if (!TextUtils.isEmpty(setup.script)) {
                        ((WebView) view).evaluateJavascript(setup.script, null);
                    }
                    post(setup.eventName(LocalEventConsts.EVENT_INTG_AD_DISPLAYED), view, view, activity);
                }
            }
        }
        if (first == null || hookedViews.containsKey(view)
                || !(view instanceof WebView || view instanceof VideoView || isAdView && view.isClickable())) {
            return;
        }
        // Marked before hooking, so a view whose listener cannot be read is not tried again on the
        // next layout pass.
        hookedViews.put(view, Boolean.TRUE);
        // The app's own listeners are read from the view; if they cannot be read, the view is left alone
        try {
            if (view instanceof WebView) {
                hookWebView(activity, (WebView) view, first.eventName(LocalEventConsts.EVENT_INTG_AD_DISPLAYED_EXTRA));
            } else if (view instanceof VideoView) {
                // For a view setup, adViewOf is non-null here, since such a setup can only match
                // through its ad view.
                final Object ad = first.forActivity ? activity : first.adViewOf(view);
                VideoView videoView = (VideoView) view;
                // Each wrapper is given the listener already set, read from the VideoView's field,
                // or null.
                videoView.setOnPreparedListener(new PreparedListenerWrapper(
                        (MediaPlayer.OnPreparedListener) fieldValue(videoView, MediaPlayer.OnPreparedListener.class),
                        player -> LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_STARTED, eventData(ad), ad)));
                videoView.setOnCompletionListener(new CompletionListenerWrapper(
                        (MediaPlayer.OnCompletionListener) fieldValue(videoView, MediaPlayer.OnCompletionListener.class),
                        player -> LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_COMPLETED, eventData(ad), ad)));
            } else {
                view.setOnClickListener(new ClickListenerWrapper(
                        (View.OnClickListener) fieldValue(listenerInfo(view), View.OnClickListener.class),
                        clicked -> postClicked(activity, clicked, null)));
            }
        } catch (Exception e) {
            LogUtils.LogDebug(AdWebViewIntegration.class.getSimpleName(), "Listener not readable: " + e);
        }
    }

    // Puts a TouchListenerWrapper in front of the WebView's own touch listener, and
    // JsPromptChromeClient in front of its chrome client (when that is found)
    private static void hookWebView(final Activity activity, final WebView webView, String clientAction)
            throws Exception {
        // The listener already set is read from View$ListenerInfo, which is null until a listener
        // is set. In that case original is null.
        View.OnTouchListener original = (View.OnTouchListener) fieldValue(listenerInfo(webView), View.OnTouchListener.class);
        webView.setOnTouchListener(new TouchListenerWrapper(original, (view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                recordTouch();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // The hit test's extra is the link or image URL under the touch. It is null when
                // there is none.
                WebView.HitTestResult hit = webView.getHitTestResult();
                postClicked(activity, webView, hit != null ? hit.getExtra() : null);
            }
            return false;
        }));
        // The WebChromeClient is looked for in the WebView's fields, up to CHROME_CLIENT_DEPTH
        // levels down.
        IntegrationUtils.ObjectField client = IntegrationUtils.getObjectField(webView,
                field -> WebChromeClient.class.isAssignableFrom(field.getField().getType()),
                new WebViewFieldsGetter(instance), null, CHROME_CLIENT_DEPTH);
        if (client != null) {
            webView.setWebChromeClient(new JsPromptChromeClient(instance, (WebChromeClient) client.getValue(), clientAction));
        }
    }

    private static Object listenerInfo(View view) throws Exception {
        // Class.forName throws if the nested class is absent. onViewFound catches that and leaves
        // the view unhooked.
        return fieldValue(view, Class.forName(View.class.getName() + "$ListenerInfo"));
    }

    // The value of the owner's first field of exactly the type, or null
    private static Object fieldValue(Object owner, Class type) throws IllegalAccessException {
        // A null owner, such as a ListenerInfo never created, gives null instead of a lookup.
        Field field = owner != null ? IntegrationUtils.getFirstFieldOfType(owner, type) : null;
        return field != null ? field.get(owner) : null;
    }

    private static synchronized void recordTouch() {
        // A fresh object each time, so copies already handed out stay as they were.
        lastTouch = new JSONObject();
        try {
            lastTouch.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
        } catch (JSONException e) {
            LogUtils.LogError(AdWebViewIntegration.class.getSimpleName(), "Touch not recorded", e);
        }
    }

    private static void postClicked(Activity activity, View view, String clickUrl) {
        for (ListenerSetup setup : copySetups()) {
            // Every matching setup posts its own CLICKED. The ad hash comes from the activity for
            // activity setups, from the view otherwise.
            if (setup.matchesActivity(activity) || setup.adViewOf(view) != null) {
                JSONObject data = eventData(setup.forActivity ? activity : view);
                try {
                    // putOpt skips a null url, so the key is then absent instead of null.
                    data.putOpt(LocalEventConsts.EVENT_KEY_CLICK_URL, clickUrl);
                } catch (JSONException e) {
                    LogUtils.LogError(AdWebViewIntegration.class.getSimpleName(), "Click URL not added", e);
                }
                LocalEventManager.post(setup.eventName(LocalEventConsts.EVENT_INTG_AD_CLICKED), data, view, activity);
            }
        }
    }

    private static void post(String eventName, Object source, View view, Activity activity) {
        LocalEventManager.post(eventName, eventData(source), view, activity);
    }

    // The ad is told apart by the object it is shown in: the view, or the activity.
    private static JSONObject eventData(Object source) {
        JSONObject data = new JSONObject();
        try {
            // identityHashCode in hex: 0x1a2b3c becomes "1a2b3c". The same view or activity always
            // gives the same hash.
            data.put(LocalEventConsts.EVENT_KEY_AD_HASH, Integer.toHexString(System.identityHashCode(source)));
            data.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
        } catch (JSONException e) {
            LogUtils.LogError(AdWebViewIntegration.class.getSimpleName(), "Event data not built", e);
        }
        return data;
    }
}
