/*
 * Defines the SDK's public calls as abstract methods, and getInstance hands out the object from
 * EventReporter.getInstance() that carries them out. Apps start it through one of the initialize
 * overloads, then use the other methods to set user data, report purchases and cross-promotion
 * ads, and receive results through callbacks.
 */
package com.dralatec.traceback;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.dralatec.traceback.internal.EventReporter;

import java.util.List;

/**
 * The SDK's entry point: {@code DralatecTraceback.getInstance().initialize(...)}.
 */
public abstract class DralatecTraceback {

    /**
     * Being protected, the constructor lets only subclasses make an instance, so apps get the SDK
     * through getInstance rather than new.
     */
    protected DralatecTraceback() {
    }

    /**
     * @return the SDK's single instance
     */
    public static DralatecTraceback getInstance() {
        // Each call returns what EventReporter.getInstance() returns, so all calls on this class
        // reach the object that it holds.
        return EventReporter.getInstance();
    }

    public abstract void initialize(Application application, String appKey, String userId);

    public abstract void initialize(Application application, String appKey, String userId, boolean testMode);

    public abstract void initialize(Activity activity, String appKey, String userId);

    public abstract void initialize(Activity activity, String appKey, String userId, boolean testMode);

    public abstract void shutdown();

    public abstract void setUserId(String userId);

    public abstract void addTags(List<String> tags);

    public abstract void removeTags(List<String> tags);

    public abstract void setAdListener(AdListener listener);

    public abstract void getUserAdActions(UserAdActionsCallback callback);

    public abstract void overrideCountryCode(String countryCode);

    public abstract void onInAppPurchaseCompleted(String productId, double price, String currency);

    public abstract void onCrossPromotionAdDisplayed(Object ad, Advertising.AdType type, String id);

    public abstract void onCrossPromotionAdClicked(Object ad, Advertising.AdType type, String id);

    public abstract void onCrossPromotionAdClosed(Object ad, Advertising.AdType type, String id);

    public abstract void setUserConsent(boolean consent);

    public abstract void getGAIDWithFallbackAsync(Context context, UidReadyCallback callback);
}
