package com.dralatec.traceback.internal;

import java.util.Locale;

/**
 * The country that the user is in: the device's, unless the app overrides it.
 */
public final class GeoInfo {

    private static GeoInfo instance;

    private String countryCode;

    public static GeoInfo getInstance() {
        synchronized (GeoInfo.class) {
            if (instance == null) {
                instance = new GeoInfo();
            }
        }
        return instance;
    }

    private GeoInfo() {
    }

    /**
     * Null clears the override and brings back the device locale's country.
     */
    public synchronized void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * @return
     *         The country code that the app set, or else the device locale's
     */
    public synchronized String getCountryCode() {
        // The locale is read at each call, so a locale change shows at once. A locale with no
        // country gives an empty string.
        return countryCode != null ? countryCode : Locale.getDefault().getCountry();
    }
}
