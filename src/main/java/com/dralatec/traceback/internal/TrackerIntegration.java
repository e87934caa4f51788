/*
 * Detects which of four attribution SDKs are present and starts the matching attribution work for
 * each, and keeps one string in shared preferences for later reporting. getInstance lazily builds
 * one shared instance, choosing DirectSdkClasses when SdkProbe reports direct access and
 * ReflectiveSdkClasses otherwise; both supply the four class lookups used by the check methods.
 * initialize runs every check in a fixed order and then posts SendStoredDataRunnable to the main
 * thread. Failures in initialize, trackEvent and parseMap are logged or reported instead of
 * propagating.
 */
package com.dralatec.traceback.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.kochava.base.Tracker;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LogUtils;

import java.util.HashMap;

import net.singular.sdk.Singular;

import org.json.JSONObject;

/**
 * This class is responsible for initializing the integration with a mobile measurement partner.
 */
public abstract class TrackerIntegration {
    /**
     * Null until the first getInstance call, then shared by all callers.
     */
    private static ReflectiveSdkClasses instance = null;
    // Multiplier and character table used by decodeString
    private static long decodeMultiplier = 879208502978706553L;
    private static char[] encodedChars = {};

    /**
     * Each lookup returns the SDK entry class or throws; the check methods treat any Throwable as
     * the SDK being absent.
     */
    protected abstract Class getAppsFlyerClass() throws ClassNotFoundException;
    protected abstract Class getAdjustClass() throws ClassNotFoundException;
    protected abstract Class getTrackerClass() throws ClassNotFoundException;
    protected abstract Class getSingularClass() throws ClassNotFoundException;

    /**
     * The class lock makes concurrent first calls create only one instance; after that, SdkProbe
     * is never consulted again, so the first call fixes the variant for the process.
     */
    public static ReflectiveSdkClasses getInstance() {
        synchronized (TrackerIntegration.class) {
            if (instance == null) {
                if (SdkProbe.hasDirectSdkAccess()) {
                    instance = new TrackerIntegration.DirectSdkClasses();
                } else {
                    instance = new ReflectiveSdkClasses();
                }
            }
        }
        return instance;
    }

    /**
     * Returns class literals; if a class is missing at run time, the literal throws
     * NoClassDefFoundError, which the check methods catch as a Throwable.
     */
    static final class DirectSdkClasses extends ReflectiveSdkClasses {
        private DirectSdkClasses() {
            super();
        }

        @Override
        protected final Class getAppsFlyerClass() throws ClassNotFoundException {
            return AppsFlyerLib.class;
        }

        @Override
        protected final Class getAdjustClass() throws ClassNotFoundException {
            return Adjust.class;
        }

        @Override
        protected final Class getTrackerClass() throws ClassNotFoundException {
            return Tracker.class;
        }

        @Override
        protected final Class getSingularClass() throws ClassNotFoundException {
            return Singular.class;
        }
    }


    /**
     * Looks each SDK class up by name with Class.forName, so the SDK need not be linked; a missing
     * class gives ClassNotFoundException.
     */
    static class ReflectiveSdkClasses extends TrackerIntegration {
        private static char xorMask = '\uf2c3';

        // Decodes an obfuscated class name
        private static String decodeClassName(char seedXor, int counterOffset, String seed, String counterSeed, String data) {
            char[] dataChars = data.toCharArray();
            char[] counterChars = counterSeed.toCharArray();
            // Works on copies of seed and counter, so the caller's strings stay unchanged; seedXor
            // alters state[0] and counterOffset is added to counter[2], truncated to 16 bits by
            // the char cast, so lookups that share inputs still differ.
            char[] state = seed.toCharArray().clone();
            char[] counter = counterChars.clone();
            state[0] ^= seedXor;
            counter[2] += (char) counterOffset;
            int length = dataChars.length;
            char[] result = new char[length];
            for (int index = 0; index < length; index++) {
                // BlockMixer updates state and counter for each index; output char i XORs data
                // char i with state[(i + 3) % 4] and xorMask, e.g. index 0 uses state[3] and index
                // 1 uses state[0].
                BlockMixer.mixBlock(state, counter, index);
                result[index] = (char) ((long) (dataChars[index] ^ state[(index + 3) % 4]) ^ xorMask);
            }
            return new String(result);
        }

        private ReflectiveSdkClasses() {}

        @Override
        protected Class getAppsFlyerClass() throws ClassNotFoundException {
            return Class.forName(decodeClassName('\u0406', 0, "", "\0\0\0\0",
                    "")
                    .intern());
        }

        @Override
        protected Class getAdjustClass() throws ClassNotFoundException {
            return Class.forName(decodeClassName('\0', 697428928, "", "\0\0\0\0",
                    "")
                    .intern());
        }

        @Override
        protected Class getTrackerClass() throws ClassNotFoundException {
            return Class.forName(decodeClassName('\0', 0, "", "\0\0\0\0",
                    "")
                    .intern());
        }

        @Override
        protected Class getSingularClass() throws ClassNotFoundException {
            return Class.forName(decodeClassName('\0', -326422728, "", "\0\0\0\0",
                    "")
                    .intern());
        }
    }

    /**
     * Each check runs whatever the earlier results were. Because both tasks go to the same main
     * looper in order, the stored-data send runs after the Kochava resolver task when that one is
     * posted.
     */
    public final void initialize(Context context) {
        boolean appsFlyerAvailable, adjustAvailable, kochavaAvailable, singularAvailable;

        try {
            // Check for each third party SDK that is supported
            appsFlyerAvailable = checkAppsFlyer();
            if (appsFlyerAvailable) {
                AttributionManager.scheduleAttribution(context);
            }
            adjustAvailable = checkAdjust();
            if (adjustAvailable) {
                AttributionReporter.scheduleAttributionCheck();
            }
            kochavaAvailable = checkTracker();
            if (kochavaAvailable) {
                AttributionHook.ClassNameResolver resolver = AttributionHook.getInstance();
                // Runs the resolver report on the main thread rather than on the calling thread.
                Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                mainThreadHandler.post(new ResolverReportTask(resolver));
            }
            singularAvailable = checkSingular();
            if (singularAvailable) {
                SingularAttributionCheck.runAttributionCheck();
            }

            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new SendStoredDataRunnable(this, context));

        } catch (Throwable throwable) {
            IntegrationUtils.sendErrorForIntegration(decodeString(0, 25, '\0').intern(), decodeString(25, 30, '\ue45a').intern(),
                    decodeString(55, 11, '\0').intern(), throwable);
        }
    }

    /**
     * Only AppsFlyer affects events: when its class resolves, the event is passed to
     * AttributionManager.putAppsFlyerUid; getInstance creates the shared instance on first use.
     */
    public static void trackEvent(Context context, JSONObject event) {
        try {
            TrackerIntegration integration = TrackerIntegration.getInstance();
            if (integration.checkAppsFlyer()) {
                AttributionManager.putAppsFlyerUid(context, event);
            }

        } catch (Throwable throwable) {
            IntegrationUtils.sendErrorForIntegration(decodeString(0, 25, '\0').intern(), decodeString(66, 26, '\uc095').intern(),
                    decodeString(92, 9, '\0').intern(), throwable);
        }
    }

    // Decodes an obfuscated string from the character table
    static String decodeString(int offset, int length, char key) {
        // Character i XORs table entry offset + i with i * decodeMultiplier and key, and the cast
        // keeps the low 16 bits; e.g. offset 126 and length 8 read entries 126 to 133.
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = (char) (encodedChars[offset + i] ^ i * decodeMultiplier ^ key);
        }
        return new String(result);
    }

    static String getStoredData(Context context) {
        SharedPreferences prefs = JsonUtils.getPreferences(context);
        // getStoredData, hasStoredData and storeData all build the key from slice 126 with length
        // 8, so they address one preference entry.
        return prefs.getString(decodeString(126, 8, '\0').intern(), null);
    }

    public static boolean hasStoredData(Context context) {
        SharedPreferences prefs = JsonUtils.getPreferences(context);
        return prefs.getString(decodeString(126, 8, '\0').intern(), null) != null;
    }

    public static void storeData(Context context, String data) {
        SharedPreferences prefs = JsonUtils.getPreferences(context);
        // commit writes before returning; a null data value removes the entry, which is how
        // SendStoredDataRunnable clears it.
        prefs.edit().putString(decodeString(126, 8, '\0').intern(), data).commit();
    }

    static HashMap parseMap(String data) {
        HashMap result = new HashMap<>();
        // String.split treats each separator as a regular expression; the first separator divides
        // entries and the second divides key from value.
        String[] entries = data.split(decodeString(101, 1, '\u3b3e').intern());
        for (String entry : entries) {
            try {
                String[] split = entry.split(decodeString(102, 1, '\u6390').intern());
                // An entry without the second separator throws at split[1] and is logged and
                // skipped, so one bad entry does not drop the others; parts after split[1] are
                // ignored, and a repeated key keeps its last value.
                result.put(split[0], split[1]);
            } catch (Exception e) {
                LogUtils.LogError(decodeString(0, 25, '\0').intern(), decodeString(103, 23, '\u732a').intern() + entry, e);
            }
        }
        return result;
    }

    /**
     * Only whether the lookup returns matters; the returned class is discarded, and a debug
     * message is logged either way.
     */
    private boolean checkAppsFlyer() {
        boolean appsFlyerAvailable;
        try {
            getAppsFlyerClass();
            appsFlyerAvailable = true;
            LogUtils.LogDebug(decodeString(0, 25, '\0').intern(), decodeString(134, 23, '\0').intern());
        } catch (Throwable throwable) {
            appsFlyerAvailable = false;
            LogUtils.LogDebug(decodeString(0, 25, '\0').intern(), decodeString(157, 28, '\uf4d6').intern());
        }
        return appsFlyerAvailable;
    }

    /**
     * Same pattern for Adjust; a true result makes initialize schedule AttributionReporter's
     * check.
     */
    private boolean checkAdjust() {
        boolean adjustAvailable;
        try {
            getAdjustClass();
            adjustAvailable = true;
            LogUtils.LogDebug(decodeString(0, 25, '\0').intern(), decodeString(185, 20, '\0').intern());
        } catch (Throwable throwable) {
            adjustAvailable = false;
            LogUtils.LogDebug(decodeString(0, 25, '\0').intern(), decodeString(205, 25, '\0').intern());
        }
        return adjustAvailable;
    }

    /**
     * A true result leads initialize to post the resolver report to the main thread.
     */
    private boolean checkTracker() {
        boolean kochavaAvailable;
        try {
            getTrackerClass();
            kochavaAvailable = true;
            LogUtils.LogDebug(decodeString(0, 25, '\0').intern(), decodeString(230, 21, '\ud76b').intern());
        } catch (Throwable throwable) {
            kochavaAvailable = false;
            LogUtils.LogDebug(decodeString(0, 25, '\0').intern(), decodeString(251, 26, '\uab5b').intern());
        }
        return kochavaAvailable;
    }

    /**
     * Checked last in initialize; false only skips SingularAttributionCheck and still lets the
     * stored-data send be posted.
     */
    private boolean checkSingular() {
        boolean singularAvailable;
        try {
            getSingularClass();
            singularAvailable = true;
            LogUtils.LogDebug(decodeString(0, 25, '\0').intern(), decodeString(277, 22, '\u090a').intern());
        } catch (Throwable throwable) {
            singularAvailable = false;
            LogUtils.LogDebug(decodeString(0, 25, '\0').intern(), decodeString(299, 27, '\0').intern());
        }
        return singularAvailable;
    }

}
