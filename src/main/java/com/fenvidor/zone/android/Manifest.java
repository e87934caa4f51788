package com.fenvidor.zone.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission name is prefixed with the app package, so it stays unique per app.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.fenvidor.zone.android.permission.C2D_MESSAGE";
    }
}
