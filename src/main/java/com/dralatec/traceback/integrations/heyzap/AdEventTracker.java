/*
 * Turns Heyzap ad activity into the app's own local events, with ad metadata attached to each. The
 * constructor registers three LocalEventManager handlers, one each for display, click and close,
 * each keyed by an event constant plus the given source. The display handler clears the per-ad
 * fields and keeps a copy of the incoming params in baseParams. For video activities it also uses
 * reflection to put an AdListenerWrapper in place of the video view's action listener, then calls
 * onActivityShown. Later events copy baseParams, merge extras when set, and post through
 * addEventParams with whatever tag, adType and creativeType hold at that moment.
 */
package com.dralatec.traceback.integrations.heyzap;

import android.app.Activity;

import com.heyzap.common.video.view.FullscreenVideoView;
import com.heyzap.house.abstr.AbstractActivity;
import com.heyzap.sdk.ads.HeyzapVideoActivity;
import com.heyzap.sdk.ads.VASTActivity;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply onActivityShown, which runs at the end of every display event, and may
 * override handleClickUrl to react to clicked URLs.
 */
abstract class AdEventTracker extends HeyzapIntegrationBase {
    private static final char[] ENCODED_CHARS = {};
    private static final long DECODE_KEY = 9067856904230375925L;
    private static final int CHAR_SHIFT = 155;

    /**
     * The display handler sets these per-ad fields to null. Every later post reads them, so values
     * left by one ad are not attached to the next one's events.
     */
    String tag;
    Advertising.AdType adType;
    Advertising.CreativeType creativeType;
    JSONObject extras;
    String clickUrl;
    /**
     * Copy of the display params, including the activity class name. Each post starts from a fresh
     * copy of it, so adding keys for one event never changes the template for the next.
     */
    private JSONObject baseParams;

    AdEventTracker(HeyzapListener listener, String source) {
        super(listener);

        setupListeners();

        // Appending source to the event name gives each source its own handler, so displays from
        // another source do not reach this tracker.
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + decode(0, 1, '\uf2e7').intern() + source, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject params, Object... otherOptionalParams) {
                // The activity is read with getParam at index 1 and cast directly, so an object of
                // another type in that slot throws ClassCastException.
                Activity activity = (Activity) getParam(1, otherOptionalParams);

                // Reset happens before anything else so the reflection step and onActivityShown
                // never see the previous ad's values.
                tag = null;
                adType = null;
                creativeType = null;
                extras = null;
                clickUrl = null;

                // A failed put is ignored so the handler still snapshots params and installs the
                // hook.
                try {
                    params.put(decode(1, 5, '\0').intern(), activity.getClass().getName());
                } catch (JSONException e) {
                }
                // The snapshot is taken after the activity class name is added, so every event
                // built from baseParams carries it.
                baseParams = IntegrationUtils.copyJSONObject(params, true);

                try {
                    // Only these two activity types get the listener hook; any other activity goes
                    // straight to onActivityShown.
                    if (activity instanceof HeyzapVideoActivity || activity instanceof VASTActivity) {
                        // The field is found by its declared type rather than by name.
                        FieldDefinition fieldDef = IntegrationUtils.createFieldDefBuilder()
                                .setTypeToFind(FullscreenVideoView.class)
                                .build();
                        Field videoField = IntegrationUtils.getField(activity.getClass(), fieldDef);
                        if (videoField != null) {
                            FullscreenVideoView video = (FullscreenVideoView) videoField.get(activity);

                            if (video != null) {
                                fieldDef = IntegrationUtils.createFieldDefBuilder()
                                        .setTypeToFind(AbstractActivity.AdActionListener.class)
                                        .build();
                                // This lookup uses the FullscreenVideoView class itself, not the
                                // runtime class of the instance found above.
                                videoField = IntegrationUtils.getField(FullscreenVideoView.class, fieldDef);
                                if (videoField != null) {
                                    AbstractActivity.AdActionListener actionListener = (AbstractActivity.AdActionListener) videoField.get(video);
                                    // The instanceof check stops a second display of the same view
                                    // from wrapping the wrapper, which would post every video
                                    // event twice.
                                    if (actionListener != null && !(actionListener instanceof AdListenerWrapper)) {
                                        videoField.set(video, new AdListenerWrapper(actionListener));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    IntegrationUtils.sendErrorForIntegration(
                            decode(49, 37, '\u2512').intern(),
                            decode(113, 33, '\0').intern(),
                            decode(107, 6, '\u7747').intern(),
                            ex
                    );
                }

                onActivityShown(activity);
            }
        });

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED + decode(0, 1, '\uf2e7').intern() + source, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject params, Object... otherOptionalParams) {
                // A click is posted only when resolveClickUrl accepts the params. A rejected click
                // posts nothing.
                if (resolveClickUrl(params)) {
                    postClicked(params);
                }
            }
        });

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLOSED + decode(0, 1, '\uf2e7').intern() + source, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject params, Object... otherOptionalParams) {
                // Unlike the other posts, close merges extras into the params it receives rather
                // than into a copy of baseParams.
                if (extras != null) {
                    IntegrationUtils.copyJSONEntries(params, extras);
                }

                LocalEventManager.post(
                        LocalEventConsts.EVENT_AD_CLOSED,
                        addEventParams(params, tag, adType, creativeType, decode(6, 2, '\0').intern()));
            }
        });
    }

    /**
     * Posts the displayed event from a plain copy of baseParams. When extras is set, it posts a
     * second impression-extra event whose copy also has extras merged in.
     */
    final void reportDisplayed() {
        LocalEventManager.post(
                LocalEventConsts.EVENT_AD_DISPLAYED,
                addEventParams(
                        IntegrationUtils.copyJSONObject(baseParams),
                        tag, adType, creativeType, decode(6, 2, '\0').intern()));

        if (extras != null) {
            JSONObject json = IntegrationUtils.copyJSONObject(baseParams);
            IntegrationUtils.copyJSONEntries(json, extras);
            LocalEventManager.post(
                    LocalEventConsts.EVENT_IMP_EXTRA, addEventParams(json, tag, adType, creativeType, decode(6, 2, '\0').intern()));
        }
    }

    /**
     * Hook that does nothing by default. The wrapper calls it on click and clickUrl, and it is
     * wrapped in try/catch there, so an exception from an override is reported instead of blocking
     * the delegate.
     */
    void handleClickUrl(String url) {

    }

    /**
     * Builds the click from baseParams plus the given URL and source. It posts without the URL
     * check that resolveClickUrl applies.
     */
    final void handleClick(String url, String clickSource) {
        JSONObject json = IntegrationUtils.copyJSONObject(baseParams);
        try {
            json.put(LocalEventConsts.EVENT_KEY_CLICK_URL, url);
            json.put(LocalEventConsts.EVENT_KEY_CLICK_SOURCE, clickSource);
        } catch (JSONException e) {
        }

        postClicked(json);
    }

    abstract void onActivityShown(Activity activity);

    /**
     * Both branches post the same event. When extras is set, its entries are merged into json in
     * place first, so the caller's object is changed.
     */
    private void postClicked(JSONObject json) {
        if (extras == null) {
            LocalEventManager.post(
                    LocalEventConsts.EVENT_AD_CLICKED,
                    addEventParams(json, tag, adType, creativeType, decode(6, 2, '\0').intern()));
        } else {
            IntegrationUtils.copyJSONEntries(json, extras);
            LocalEventManager.post(
                    LocalEventConsts.EVENT_AD_CLICKED,
                    addEventParams(json, tag, adType, creativeType, decode(6, 2, '\0').intern()));
        }
    }

    /**
     * Returns true only when the event's click URL contains either of two markers. In that case it
     * overwrites the URL with the stored clickUrl field and sets a fixed click source in json. A
     * URL with neither marker returns false and nothing is posted.
     */
    private boolean resolveClickUrl(JSONObject json) {
        try {
            String url = json.optString(LocalEventConsts.EVENT_KEY_CLICK_URL);
            if (url == null) {
                return false;
            }

            if (!url.contains(decode(8, 14, '\0').intern())
                    && !url.contains(decode(22, 23, '\uec7d').intern())) {
                return false;
            }

            try {
                json.put(LocalEventConsts.EVENT_KEY_CLICK_URL, clickUrl);
                json.put(LocalEventConsts.EVENT_KEY_CLICK_SOURCE, decode(45, 4, '\uf46d').intern());
            } catch (JSONException e) {
            }

            return true;
        } catch (Exception ex) {
            // Any exception here is reported and counted as a rejected click.
            IntegrationUtils.sendErrorForIntegration(
                    decode(49, 37, '\u2512').intern(),
                    decode(86, 21, '\uc146').intern(),
                    decode(107, 6, '\u7747').intern(),
                    ex
            );
            return false;
        }
    }

    // Decodes a string from the encoded character table by XOR with the position-scaled key.
    private static String decode(int start, int length, char key) {
        // Character i is combined with i * DECODE_KEY, a long product that wraps on overflow, and
        // with key. The cast keeps the low 16 bits, so at i = 0 only key applies.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (int) (ENCODED_CHARS[start + i] ^ i * DECODE_KEY ^ key);
        }
        return new String(chars);
    }

    // Decodes a string by shifting each character, rotating the result and optionally reversing it.
    private static String decodeShifted(int length, String source, int offset, boolean reverse, int rotation) {
        // Each character is shifted by offset minus CHAR_SHIFT. For example, offset 252 gives a
        // net shift of +97.
        char[] sourceChars = source != null ? source.toCharArray() : null;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (sourceChars[i] + offset);
            chars[i] -= CHAR_SHIFT;
        }
        // Rotates left by rotation places: for length 5 and rotation 2, "abcde" becomes "cdeab".
        // The copy is needed because arraycopy writes into the same array it reads from.
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            System.arraycopy(copy, 0, chars, length - rotation, rotation);
            System.arraycopy(copy, rotation, chars, 0, length - rotation);
        }
        char[] result;
        // Reversal runs after rotation, so the two steps cannot be swapped without changing the
        // result.
        if (reverse) {
            result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = chars[length - i - 1];
            }
        } else {
            result = chars;
        }
        return new String(result);
    }

    /**
     * Installed in place of the video view's listener. Every callback ends by forwarding to the
     * original delegate. Click, clickUrl, completed and skip first do their own tracking inside
     * try/catch, so a tracking failure never stops the delegate call.
     */
    final class AdListenerWrapper implements AbstractActivity.AdActionListener {
        private AbstractActivity.AdActionListener delegate;

        AdListenerWrapper(AbstractActivity.AdActionListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public final void show() {
            if (delegate != null) {
                delegate.show();
            }
        }

        @Override
        public final void hide() {
            if (delegate != null) {
                delegate.hide();
            }
        }

        @Override
        public final void click() {
            try {
                // Passes the tracker's stored clickUrl rather than a URL from the view.
                handleClickUrl(AdEventTracker.this.clickUrl);
            } catch (Exception ex) {
                IntegrationUtils.sendErrorForIntegration(
                        decodeShifted(37, "", 252, false, 5).intern(),
                        decodeShifted(25, "", 252, true, 17).intern(),
                        decodeShifted(6, "", 264, true, 4).intern(),
                        ex
                );
            }

            // The delegate is called after tracking whether or not tracking succeeded.
            if (delegate != null) {
                delegate.click();
            }
        }

        @Override
        public final void completed() {
            try {
                // Completion merges extras into a fresh copy of baseParams, as clicks do.
                JSONObject json = IntegrationUtils.copyJSONObject(AdEventTracker.this.baseParams);
                if (AdEventTracker.this.extras != null) {
                    IntegrationUtils.copyJSONEntries(json, AdEventTracker.this.extras);
                }

                LocalEventManager.post(
                        LocalEventConsts.EVENT_VIDEO_COMPLETED,
                        addEventParams(json, AdEventTracker.this.tag, AdEventTracker.this.adType, AdEventTracker.this.creativeType, decode(6, 2, '\0').intern()));
            } catch (Exception ex) {
                IntegrationUtils.sendErrorForIntegration(
                        decodeShifted(37, "", 252, false, 5).intern(),
                        decodeShifted(35, "", 253, false, 18).intern(),
                        decodeShifted(6, "", 264, true, 4).intern(),
                        ex
                );
            }

            if (delegate != null) {
                delegate.completed();
            }
        }

        @Override
        public final void skip(Integer value) {
            try {
                // Skip posts a plain copy of baseParams without extras, and the skip value is
                // passed only to the delegate.
                LocalEventManager.post(
                        LocalEventConsts.EVENT_VIDEO_SKIPPED,
                        addEventParams(
                                IntegrationUtils.copyJSONObject(AdEventTracker.this.baseParams),
                                AdEventTracker.this.tag, AdEventTracker.this.adType, AdEventTracker.this.creativeType, decode(6, 2, '\0').intern()));
            } catch (Exception ex) {
                IntegrationUtils.sendErrorForIntegration(
                        decodeShifted(37, "", 252, false, 5).intern(),
                        decodeShifted(30, "", 252, true, 10).intern(),
                        decodeShifted(6, "", 264, true, 4).intern(),
                        ex
                );
            }

            if (delegate != null) {
                delegate.skip(value);
            }
        }

        @Override
        public final void resume() {
            if (delegate != null) {
                delegate.resume();
            }
        }

        @Override
        public final void error() {
            if (delegate != null) {
                delegate.error();
            }
        }

        @Override
        public final void restart() {
            if (delegate != null) {
                delegate.restart();
            }
        }

        @Override
        public final void clickUrl(String url, String clickSource) {
            try {
                // Here the URL from the callback goes to handleClickUrl, unlike click, which uses
                // the stored field.
                handleClickUrl(url);
            } catch (Exception ex) {
                IntegrationUtils.sendErrorForIntegration(
                        decodeShifted(37, "", 252, false, 5).intern(),
                        decodeShifted(25, "", 252, true, 17).intern(),
                        decodeShifted(6, "", 264, true, 4).intern(),
                        ex
                );
            }

            // The original clickUrl callback still gets the same url and clickSource unchanged.
            if (delegate != null) {
                delegate.clickUrl(url, clickSource);
            }
        }

        @Override
        public final void progress(int elapsed, float percentage) {
            if (delegate != null) {
                delegate.progress(elapsed, percentage);
            }
        }
    }
}
