/*
 * Holds, as string constants, the names that posters and handlers on the local event bus must
 * spell alike. LocalEventManager.post uses an action as the Intent action and puts the event's
 * JSON and its object key into extras under two of the keys. IntegrationUtils removes a set of the
 * keys from impression JSON. The Advertising enums fill the type keys with plain ints.
 */
package com.dralatec.traceback;

/**
 * Names used on the local event bus: event actions (EVENT_*), keys of the event JSON and intent
 * extras (EVENT_KEY_*), and the web chrome client method names (WCC_METHOD_*).
 */
public final class LocalEventConsts {

    /**
     * The class holds only static constants, so the private constructor keeps it from being
     * instantiated.
     */
    private LocalEventConsts() {
    }

    // Event actions
    public static final String EVENT_ACTIVITY_CREATED = "traceback.event.activity_created";
    /**
     * Each action starts with traceback.event. and each key with traceback.key., so no action
     * equals a key. Every action string must stay distinct: a LocalEvent gets every event posted
     * under its action, so two constants with one value would mix their events.
     */
    public static final String EVENT_ACTIVITY_DESTROYED = "traceback.event.activity_destroyed";
    public static final String EVENT_ACTIVITY_PAUSED = "traceback.event.activity_paused";
    public static final String EVENT_ACTIVITY_RESUMED = "traceback.event.activity_resumed";
    public static final String EVENT_ACTIVITY_SAVE_INSTANCE_STATE = "traceback.event.activity_save_instance_state";
    public static final String EVENT_ACTIVITY_STARTED = "traceback.event.activity_started";
    public static final String EVENT_ACTIVITY_STOPPED = "traceback.event.activity_stopped";
    public static final String EVENT_AD_CLICKED = "traceback.event.ad_clicked";
    public static final String EVENT_AD_CLOSED = "traceback.event.ad_closed";
    public static final String EVENT_AD_COLLAPSED = "traceback.event.ad_collapsed";
    public static final String EVENT_AD_CREDITED = "traceback.event.ad_credited";
    public static final String EVENT_AD_DISPLAYED = "traceback.event.ad_displayed";
    public static final String EVENT_AD_DISPLAYED_CANCEL = "traceback.event.ad_displayed_cancel";
    public static final String EVENT_AD_EXPANDED = "traceback.event.ad_expanded";
    public static final String EVENT_AD_REWARDED = "traceback.event.ad_rewarded";
    public static final String EVENT_APP_TO_BACKGROUND = "traceback.event.app_to_background";
    public static final String EVENT_APP_TO_FOREGROUND = "traceback.event.app_to_foreground";
    public static final String EVENT_BROWSER_CLICKED = "traceback.event.browser_clicked";
    public static final String EVENT_BROWSER_CLOSED = "traceback.event.browser_closed";
    public static final String EVENT_BROWSER_DISPLAYED = "traceback.event.browser_displayed";
    public static final String EVENT_CLICK_EXTRA = "traceback.event.click_extra";
    /**
     * IntegrationUtils.removeImpExtraEnrtiesFromJson deletes the entries this event adds to an
     * impression.
     */
    public static final String EVENT_IMP_EXTRA = "traceback.event.imp_extra";
    /**
     * The EVENT_INTG_AD_* actions are the ones that the activity and view listeners, set up
     * through AdWebViewIntegration.addSetup, produce from what the user sees and touches.
     */
    public static final String EVENT_INTG_AD_CLICKED = "traceback.event.intg_ad_clicked";
    public static final String EVENT_INTG_AD_CLOSED = "traceback.event.intg_ad_closed";
    public static final String EVENT_INTG_AD_DISPLAYED = "traceback.event.intg_ad_displayed";
    public static final String EVENT_INTG_AD_DISPLAYED_EXTRA = "traceback.event.intg_ad_displayed_extra";
    public static final String EVENT_I_CLICKED = "traceback.event.i_clicked";
    public static final String EVENT_NETWORK_CONNECTED = "traceback.event.network_connected";
    public static final String EVENT_NETWORK_DISCONNECTED = "traceback.event.network_disconnected";
    public static final String EVENT_START_DISPLAY_TIMER = "traceback.event.start_display_timer";
    public static final String EVENT_VIDEO_COMPLETED = "traceback.event.video_completed";
    public static final String EVENT_VIDEO_SKIPPED = "traceback.event.video_skipped";
    public static final String EVENT_VIDEO_STARTED = "traceback.event.video_started";

    // Keys of the event JSON and intent extras
    public static final String EVENT_KEY_ACTIVITY = "traceback.key.activity";
    /**
     * Goes with EVENT_KEY_ADVERTISER_ID_TYPE, whose value is an AdvertiserIdType int, e.g. 3 for
     * DOMAIN.
     */
    public static final String EVENT_KEY_ADVERTISER_ID = "traceback.key.advertiser_id";
    public static final String EVENT_KEY_ADVERTISER_ID_TYPE = "traceback.key.advertiser_id_type";
    public static final String EVENT_KEY_AD_HASH = "traceback.key.ad_hash";
    public static final String EVENT_KEY_AD_PACKAGE = "traceback.key.ad_package";
    /**
     * Holds an AdType as its int, e.g. 4 for REWARDED_VIDEO. AdType.fromInt turns it back and
     * returns null for an int with no type, such as 0 or 8.
     */
    public static final String EVENT_KEY_AD_TYPE = "traceback.key.ad_type";
    public static final String EVENT_KEY_CLICK_SOURCE = "traceback.key.click_source";
    public static final String EVENT_KEY_CLICK_URL = "traceback.key.click_url";
    /**
     * Holds a CreativeType as its int, where 0 is UNKNOWN.
     */
    public static final String EVENT_KEY_CREATIVE_TYPE = "traceback.key.creative_type";
    /**
     * This is one of the six keys that removeImpExtraEnrtiesFromJson deletes, with FINAL_URL,
     * ADVERTISER_ID, ADVERTISER_ID_TYPE, AD_PACKAGE and IMP_EXTRA_SOURCE. A new entry that
     * EVENT_IMP_EXTRA adds must be removed there too, or it stays in the impression JSON.
     */
    public static final String EVENT_KEY_DESTINATION_URL = "traceback.key.destination_url";
    public static final String EVENT_KEY_DO_NOT_SEND_EVENT = "traceback.key.do_not_send_event";
    public static final String EVENT_KEY_FINAL_URL = "traceback.key.final_url";
    public static final String EVENT_KEY_FORCE_SEND_EVENT = "traceback.key.force_send_event";
    public static final String EVENT_KEY_IMP_EXTRA_SOURCE = "traceback.key.imp_extra_source";
    public static final String EVENT_KEY_INTEGRATION = "traceback.key.integration";
    public static final String EVENT_KEY_INTG = "traceback.key.intg";
    public static final String EVENT_KEY_IS_REDIRECT = "traceback.key.is_redirect";
    public static final String EVENT_KEY_IV = "traceback.key.iv";
    /**
     * This extra holds the key that ReceiverCallback.putObjects returns for the objects given to
     * LocalEventManager.post. It is set only when at least one object is posted, and
     * LocalEvent.getParam returns null for any position that params lack.
     */
    public static final String EVENT_KEY_OBJECT_UUID = "traceback.key.object_uuid";
    public static final String EVENT_KEY_PLGN = "traceback.key.plgn";
    public static final String EVENT_KEY_SIV = "traceback.key.siv";
    public static final String EVENT_KEY_TIMESTAMP = "traceback.key.timestamp";
    public static final String EVENT_KEY_TIME_DISPLAYED = "traceback.key.time_displayed";
    /**
     * This extra holds the event's JSON as the string from data.toString(). It is set only when
     * data is non-null, and LocalEvent says a handler then gets an empty JSON object.
     */
    public static final String EVENT_KEY_USER_INFO = "traceback.key.user_info";
    public static final String EVENT_KEY_USE_SAFE_MODE = "traceback.key.use_safe_mode";
    public static final String EVENT_KEY_WCC_MESSAGE = "traceback.key.wcc_message";
    /**
     * WCC_METHOD_ON_JS_PROMPT is one of the web chrome client method names.
     */
    public static final String EVENT_KEY_WCC_METHOD_NAME = "traceback.key.wcc_method_name";
    public static final String EVENT_KEY_WCC_PARAMS = "traceback.key.wcc_params";

    // Web chrome client method names
    public static final String WCC_METHOD_ON_JS_PROMPT = "traceback.wcc.on_js_prompt";
}
