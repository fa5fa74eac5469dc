/*
 * Checks at run time whether the Play services location API is on the classpath, so callers can
 * avoid touching classes that are absent.
 */
package com.dorbevex.android.internal.utils;

public final class ApiVersionChecker {

    private ApiVersionChecker() {
    }

    /**
     * Whether the Play services location classes are present.
     */
    public static boolean supportGooglePlayService() {
        try {
            Class.forName("com.google.android.gms.location.LocationServices");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
