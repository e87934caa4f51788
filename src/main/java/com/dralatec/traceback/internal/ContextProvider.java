package com.dralatec.traceback.internal;

import android.content.Context;
import android.net.Uri;

/**
 * Holds what the SDK was set up with and who it reports for: the app key, the install id, the
 * user id and the user's consent.
 */
public final class ContextProvider {

    // The server that relative urls are resolved against
    private static final String SERVER_URL = "https://traceback.invalid/";

    private static ContextProvider instance;

    private String appKey;
    private String userId;
    private String id;
    private boolean userConsent;

    public static ContextProvider getInstance() {
        // Created on the first call. The class lock keeps two threads from creating two instances.
        synchronized (ContextProvider.class) {
            if (instance == null) {
                instance = new ContextProvider();
            }
        }
        return instance;
    }

    private ContextProvider() {
    }

    public Context getContext() {
        // The context is the one EventReporter holds.
        return EventReporter.getInstance().getContext();
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return
     *         The install id, kept in the SDK's preferences
     */
    public synchronized String getId() {
        // Read once and then cached. A null from getUid is asked for again on the next call.
        if (id == null) {
            id = JsonUtils.getUid(getContext());
        }
        return id;
    }

    /**
     * @return
     *         The url itself if it is absolute, else the url on the SDK's server
     */
    public String resolveUrl(String url) {
        if (Uri.parse(url).isAbsolute()) {
            return url;
        }
        return Uri.parse(SERVER_URL).buildUpon().appendEncodedPath(url).build().toString();
    }

    public synchronized String getAppKey() {
        return appKey;
    }

    public synchronized void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * @return
     *         The name of the app key's store
     */
    public synchronized String getEncryptionSeed() {
        // String.valueOf turns an unset key into "null", so there is always something to digest.
        return JsonUtils.digest(String.valueOf(appKey));
    }

    public synchronized boolean hasUserConsent() {
        return userConsent;
    }

    public synchronized void setUserConsent(boolean consent) {
        userConsent = consent;
    }
}
