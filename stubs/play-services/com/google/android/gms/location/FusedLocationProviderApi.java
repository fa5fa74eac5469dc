// Stand-in for the Google Play services client (which needs the Play services app on the device):
// there is no fused provider; locations come from the platform LocationManager's enabled providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /**
     * Asks each enabled platform provider for updates (main looper) and forwards them to the listener.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        Context context = client.getContext();
        LocationServices.checkLocationPermission(context);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        for (String provider : locationManager.getProviders(true)) {
            // the passive provider hands on the other providers' locations: listening to it too would repeat each one
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            // Of the request, only the interval is used, as the minimum time; no minimum distance
            // applies and every other setting is ignored. Updates always arrive on the main
            // looper, whereas the Play services client delivers them on the calling thread's
            // looper.
            locationManager.requestLocationUpdates(provider, request.getInterval(), 0,
                    platformListener, Looper.getMainLooper());
        }
    }

    /**
     * The newest of the last known locations of the enabled platform providers, or null.
     */
    public Location getLastLocation(GoogleApiClient client) {
        Context context = client.getContext();
        LocationServices.checkLocationPermission(context);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
