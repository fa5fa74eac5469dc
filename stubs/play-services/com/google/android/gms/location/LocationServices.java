// Stand-in for the Google Play services client (which needs the Play services app on the device):
// the fused location API reads the platform LocationManager, and the geofencing API only keeps the
// geofences it is given.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }

    /**
     * Throws SecurityException when neither fine nor coarse location permission is granted.
     */
    static void checkLocationPermission(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Location permission is not granted");
        }
    }
}
