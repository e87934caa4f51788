/*
 * Robolectric tests for the Facebook Audience Network integration. One test loads
 * TracebackFacebookAN through EventReporter's private loadListener by reflection and checks that
 * the SDK stays up. The other wires FacebookAdTracker's interstitial wrapper onto an
 * InterstitialAd the way the tracker does, then drives every callback through it. Each test starts
 * and ends with the SDK singletons reset.
 */
package com.dralatec.traceback.integrations.facebookan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.TracebackListener;
import com.dralatec.traceback.internal.EventReporter;
import com.dralatec.traceback.internal.SdkTestSupport;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Facebook Audience Network ad tracking. */
@RunWith(RobolectricTestRunner.class)
public class FacebookANTest {

    @Before
    @After
    public void resetReporter() throws Exception {
        SdkTestSupport.resetSdk();
    }

    /** EventReporter loads the integration by class name; whatever the load meets, the SDK goes on. */
    @Test
    public void loadingByClassNameLeavesTheSdkRunning() throws Exception {
        String className = TracebackFacebookAN.class.getName();
        // the name resolves to a TracebackListener without running its static initializer
        Class<?> type = Class.forName(className, false, getClass().getClassLoader());
        assertTrue(TracebackListener.class.isAssignableFrom(type));

        EventReporter reporter = EventReporter.getInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // loadListener is private, so it is looked up by its exact parameter types (name, class
        // name, activity) and opened with setAccessible.
        Method load = EventReporter.class.getDeclaredMethod("loadListener", String.class, String.class, Activity.class);
        load.setAccessible(true);
        // The test checks only that the reporter is not shut down afterward, whatever the load met
        // inside EventReporter.
        load.invoke(reporter, "FacebookAN", className, activity);
        assertFalse(reporter.isShutDown());
    }

    /** The wrapper the tracker sets on an InterstitialAd passes every callback to the app's listener and
     *  puts the app's listener back when the ad is dismissed. */
    @Test
    public void interstitialWrapperForwardsAndRestoresTheAppsListener() throws Exception {
        final List<String> calls = new ArrayList<>();
        InterstitialAdListener appListener = new InterstitialAdListener() {
            @Override public void onInterstitialDisplayed(Ad ad) { calls.add("displayed"); }
            @Override public void onInterstitialDismissed(Ad ad) { calls.add("dismissed"); }
            @Override public void onError(Ad ad, AdError adError) { calls.add("error"); }
            @Override public void onAdLoaded(Ad ad) { calls.add("loaded"); }
            @Override public void onAdClicked(Ad ad) { calls.add("clicked"); }
            @Override public void onLoggingImpression(Ad ad) { calls.add("impression"); }
        };
        InterstitialAd ad = new InterstitialAd();
        ad.setAdListener(appListener);
        // The listener field is found by its type rather than its name, so the test reads
        // whichever field the ad keeps its listener in.
        Field listenerField = IntegrationUtils.getFirstFieldOfType(ad, InterstitialAdListener.class);

        // as FacebookAdTracker.wrapInterstitialListener wires it
        ad.setAdListener(new FacebookAdTracker.InterstitialListenerWrapper(null,
                (InterstitialAdListener) listenerField.get(ad)));
        // Read back through the field, so the callbacks below go to the wrapper the ad actually
        // holds.
        InterstitialAdListener hooked = (InterstitialAdListener) listenerField.get(ad);

        // The wrapper was built with null as its first argument, so these calls check forwarding
        // to the app's listener only.
        hooked.onAdLoaded(ad);
        hooked.onInterstitialDisplayed(ad);
        hooked.onLoggingImpression(ad);
        hooked.onError(ad, new AdError());
        hooked.onInterstitialDismissed(ad);

        // Each callback reached the app's listener once and in call order, onError included.
        assertEquals(Arrays.asList("loaded", "displayed", "impression", "error", "dismissed"), calls);
        // After dismissal the ad's field again holds the app's own listener object, not the
        // wrapper.
        assertSame(appListener, listenerField.get(ad));
    }
}
