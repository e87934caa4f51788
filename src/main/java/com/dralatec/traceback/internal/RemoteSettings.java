package com.dralatec.traceback.internal;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The SDK's remote settings: fetched from the server (SettingsRequestListener keeps the response
 * in the settings store and hands it back here), with defaults until a response arrives.
 * Listeners are told each time new settings are taken.
 */
public final class RemoteSettings {

    // Path of the settings on the server, and the names of the settings in its response, with
    // their defaults
    private static final String SETTINGS_PATH = "settings";
    private static final String KEY_SAMPLE_RATE = "sample_rate";
    private static final String KEY_LIMIT = "limit";
    private static final String KEY_QUEUE_LIMIT = "queue_limit";
    private static final String KEY_USER_AD_ACTIONS_CACHE_TTL = "user_ad_actions_cache_ttl";
    private static final String KEY_EVENTS_URL = "events_url";
    private static final String KEY_DEBUG_EVENTS_URL = "debug_events_url";
    private static final double DEFAULT_SAMPLE_RATE = 100.0;
    private static final int DEFAULT_LIMIT = 1000;
    private static final int DEFAULT_QUEUE_LIMIT = 50;
    /**
     * 3,600,000 milliseconds.
     */
    private static final long DEFAULT_USER_AD_ACTIONS_CACHE_TTL = TimeUnit.HOURS.toMillis(1);
    private static final String DEFAULT_EVENTS_URL = "events";
    private static final String DEFAULT_DEBUG_EVENTS_URL = "events/debug";

    private JSONObject settings = new JSONObject();
    private final ArrayList<RemoteSettingsListener> callbacks = new ArrayList<RemoteSettingsListener>();

    /**
     * A response from the server, set by SettingsRequestListener and taken by processPending.
     */
    JSONObject pendingMessage;

    /**
     * Requests the settings from the server.
     */
    public void load() {
        // The response arrives later; the settings stay as they are until processPending takes it.
        JsonUtils.sendRequest(ContextProvider.getInstance().resolveUrl(SETTINGS_PATH), new SettingsRequestListener(this));
    }

    /**
     * Takes the pending response as the settings and tells the listeners.
     */
    synchronized void processPending() {
        if (pendingMessage == null) {
            return;
        }
        // The response replaces the settings whole, so a key it leaves out goes back to its
        // default.
        settings = pendingMessage;
        pendingMessage = null;
        // Listeners run under this object's lock; the copy lets a listener add a callback without
        // breaking the loop.
        for (RemoteSettingsListener callback : new ArrayList<RemoteSettingsListener>(callbacks)) {
            callback.onEvent(this);
        }
    }

    /**
     * The network is back after a failed request: requests the settings again.
     */
    void onNetworkConnected() {
        // Always a full new request, even if one is still in flight.
        load();
    }

    public synchronized void addCallback(RemoteSettingsListener callback) {
        callbacks.add(callback);
    }

    /**
     * @return
     *         The percentage of the sampled events that are sent
     */
    public synchronized double getSampleRate() {
        // A missing or non-numeric value gives the default, 100.0, meaning every sampled event is
        // sent.
        return settings.optDouble(KEY_SAMPLE_RATE, DEFAULT_SAMPLE_RATE);
    }

    /**
     * @return
     *         The limit on stored events and on the length of string values
     */
    public synchronized int getLimit() {
        return settings.optInt(KEY_LIMIT, DEFAULT_LIMIT);
    }

    /**
     * @return
     *         How many stored events are sent in one batch
     */
    public synchronized int getQueueLimit() {
        return settings.optInt(KEY_QUEUE_LIMIT, DEFAULT_QUEUE_LIMIT);
    }

    /**
     * @return
     *         How long, in milliseconds, the user's ad actions are served from the cache
     */
    public synchronized long getUserAdActionsCacheTtl() {
        return settings.optLong(KEY_USER_AD_ACTIONS_CACHE_TTL, DEFAULT_USER_AD_ACTIONS_CACHE_TTL);
    }

    /**
     * @return
     *         The url that events are posted to, to be resolved by ContextProvider.resolveUrl
     */
    public synchronized String getEventsUrl() {
        return settings.optString(KEY_EVENTS_URL, DEFAULT_EVENTS_URL);
    }

    /**
     * @return
     *         The url that events are posted to in test mode, to be resolved by
     *         ContextProvider.resolveUrl
     */
    public synchronized String getDebugEventsUrl() {
        return settings.optString(KEY_DEBUG_EVENTS_URL, DEFAULT_DEBUG_EVENTS_URL);
    }
}
