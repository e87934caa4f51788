/*
 * Tracks ads shown through the Heyzap SDK. setupListeners registers activity listeners for the
 * SDK's interstitial and video activities. When one is shown, onActivityShown reads the AdModel
 * from the activity by reflection, fills the inherited tag, adType, creativeType, clickUrl and
 * extras fields, and then calls reportDisplayed. Clicks go to the inherited handleClick with a
 * decoded label. String constants come from decodeString, which decrypts int pairs with
 * BlowfishCipher using a copy of scratchKey.
 */
package com.dralatec.traceback.integrations.heyzap;

import android.app.Activity;
import android.text.TextUtils;

import com.heyzap.house.abstr.AbstractActivity;
import com.heyzap.house.model.AdModel;
import com.heyzap.internal.Constants;
import com.heyzap.sdk.ads.HeyzapInterstitialActivity;
import com.heyzap.sdk.ads.HeyzapVideoActivity;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

final class HeyzapAdListener extends AdEventTracker {
    /**
     * These counters are static and so shared by every instance. Each update adds a positive
     * constant and reduces mod 128, which keeps them in 0 to 127.
     */
    private static int sequenceState = 0;

    private static int sequenceIndex = 1;

    private static int[] scratchKey = {};

    HeyzapAdListener(final HeyzapListener parent) {
        super(parent, decodeString(new int[]{}, 18).intern());
    }

    @Override
    final void setupListeners() {
        // The constructor does not change sequenceState, so while it is still 0 the sum is i =
        // 105, which is odd and takes the else branch with label length 18 for both activities.
        final int i = sequenceState + 105;
        sequenceIndex = i % 128;

        if (i % 2 == 0) {
            IntegrationUtils.setupActivityListener(buildBrowserParams(HeyzapInterstitialActivity.class.getName(), decodeString(new int[]{}, 68).intern()));
            IntegrationUtils.setupActivityListener(buildBrowserParams(HeyzapVideoActivity.class.getName(), decodeString(new int[]{}, 107).intern()));
        } else {
            IntegrationUtils.setupActivityListener(buildBrowserParams(HeyzapInterstitialActivity.class.getName(), decodeString(new int[]{}, 18).intern()));
            IntegrationUtils.setupActivityListener(buildBrowserParams(HeyzapVideoActivity.class.getName(), decodeString(new int[]{}, 18).intern()));
        }
    }

    @Override
    final void onActivityShown(final Activity activity) {
        // adModel is null when reflection fails. In that case tag, clickUrl and extras become
        // null, adType becomes INTERSTITIAL and creativeType becomes UNKNOWN.
        final AdModel adModel = getAdModel(activity);

        tag = adModel != null ? adModel.getTag() : null;

        final Constants.AdUnit adUnit = adModel != null ? adModel.getAdUnit() : null;
        // VIDEO maps to VIDEO and INCENTIVIZED to REWARDED_VIDEO. Any other unit, including null,
        // maps to INTERSTITIAL.
        if (adUnit == Constants.AdUnit.VIDEO) {
            adType = Advertising.AdType.VIDEO;
            final int i = sequenceIndex + 7;
            sequenceState = i % 128;
        } else {
            adType = adUnit == Constants.AdUnit.INCENTIVIZED
                    ? Advertising.AdType.REWARDED_VIDEO : Advertising.AdType.INTERSTITIAL;
        }

        if (adModel != null) {
            final int i = sequenceIndex + 123;
            sequenceState = i % 128;

            final String creativeTypeString = adModel.getCreativeType();

            // Calling equals on the decoded label means a null creativeTypeString matches neither
            // label and ends as UNKNOWN.
            if (decodeString(new int[]{}, 12).intern().equals(creativeTypeString)) {
                creativeType = Advertising.CreativeType.HTML;

            } else if (decodeString(new int[]{}, 5).intern().equals(creativeTypeString)) {
                final int j = sequenceIndex + 19;
                sequenceState = j % 128;

                creativeType = Advertising.CreativeType.VIDEO;
            } else {
                creativeType = Advertising.CreativeType.UNKNOWN;
            }
        } else {
            creativeType = Advertising.CreativeType.UNKNOWN;
        }

        clickUrl = adModel != null ? adModel.actionUrl : null;

        extras = buildEventData(adModel);

        // This call comes last so that every field above is assigned before the display is
        // reported.
        reportDisplayed();
    }

    @Override
    final void handleClickUrl(final String url) {
        final int i = sequenceState + 15;
        sequenceIndex = i % 128;

        handleClick(url, decodeString(new int[]{}, 4).intern());

        final int j = sequenceIndex + 117;
        sequenceState = j % 128;

    }

    /**
     * Looks up an AdModel-typed field declared on AbstractActivity and reads it from the activity.
     * A missing field gives null, and any exception, such as an activity of another class, is
     * reported and also gives null.
     */
    private static AdModel getAdModel(final Activity activity) {
        final int i = sequenceIndex + 47;
        sequenceState = i % 128;

        try {
            final Field adModelField = IntegrationUtils.getField(AbstractActivity.class,
                    IntegrationUtils.createFieldDefBuilder().setTypeToFind(AdModel.class).build());

            final int j = sequenceIndex + 5;
            sequenceState = j % 128;

            if (adModelField != null) {
                return (AdModel) adModelField.get(activity);
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString(new int[]{}, 33).intern(),
                    decodeString(new int[]{}, 23).intern(),
                    decodeString(new int[]{}, 6).intern(), e);
        }

        return null;
    }

    /**
     * Works only for a non-null model. It adds the game package as advertiser id, with type
     * PACKAGE_NAME, when the package is not empty, and then adds the action URL as destination.
     */
    private static JSONObject buildEventData(final AdModel adModel) {
        final int i = sequenceIndex + 77;
        sequenceState = i % 128;

        if (adModel != null) {
            try {
                final JSONObject eventData = new JSONObject();

                try {
                    final String appPackage = adModel.getGamePackage();

                    if (!TextUtils.isEmpty(appPackage)) {
                        final int j = sequenceIndex + 103;
                        sequenceState = j % 128;

                        eventData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, appPackage);
                        eventData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE,
                                Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
                    }

                    eventData.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, adModel.actionUrl);
                } catch (JSONException e) {
                    // return what was collected before the failure
                }
                // A JSONException in the inner try still returns the partly filled object. Only
                // other exceptions reach the outer catch, which reports the error and returns
                // null.
                return eventData;
            } catch (Exception e) {
                IntegrationUtils.sendErrorForIntegration(decodeString(new int[]{}, 33).intern(),
                        decodeString(new int[]{}, 22).intern(),
                        decodeString(new int[]{}, 6).intern(), e);
            }
        }
        return null;
    }

    /**
     * Decrypts in as pairs of ints. Each pair splits into four 16-bit chars, high half then low
     * half of each int, and passes through BlowfishCipher.processBlock in decrypt mode. The four
     * results are written at index 2 * i0 onward, and the first inLen chars form the string.
     */
    private static String decodeString(int[] in, int inLen) {
        final int i = sequenceState + 63;
        sequenceIndex = i % 128;
        final boolean takeLoop = i % 2 != 0;

        char[] out = new char[4];
        // On the odd-i path each input int gives two chars, so 4 ints give 8.
        char[] inChars = takeLoop ? new char[in.length << 1] : new char[in.length % 1];

        // Both choices clone scratchKey, so processBlock's reversal of the subkeys in decrypt mode
        // works on a copy.
        int[] key = takeLoop ? (int[]) scratchKey.clone() : (int[]) scratchKey.clone();

        for (int i0 = 0; i0 < in.length; i0 = i0 + 2) {
            final int j = sequenceState + 3;
            sequenceIndex = j % 128;

            // in[i0] >> 16 keeps the high 16 bits, and the char cast of in[i0] keeps the low 16.
            // Reading in[i0 + 1] requires in to have an even length.
            out[0] = (char) (in[i0] >> 16);
            out[1] = (char) in[i0];
            out[2] = (char) (in[(i0) + 1] >> 16);
            out[3] = (char) in[(i0) + 1];

            BlowfishCipher.processBlock(out, key, false);
            inChars[i0 << 1] = out[0]; inChars[(i0 << 1) + 1] = out[1];
            inChars[(i0 << 1) + 2] = out[2]; inChars[(i0 << 1) + 3] = out[3];
        }

        // new String throws if inLen exceeds the chars decoded into inChars.
        String fin = new String(inChars, 0, inLen);

        return fin;
    }
}
