// Stand-in for the Google Play services client (which needs the Play services app on the device):
// nothing monitors the geofences; they are only kept by request id (readable by tests).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {

    private final Map<String, Geofence> geofences = new LinkedHashMap<String, Geofence>();

    GeofencingApi() {
    }

    /**
     * The PendingIntent is ignored and nothing is returned; the Play services call returns a
     * pending result.
     */
    public synchronized void addGeofences(GoogleApiClient client, GeofencingRequest request,
                                          PendingIntent pendingIntent) {
        LocationServices.checkLocationPermission(client.getContext());
        for (Geofence geofence : request.getGeofences()) {
            geofences.put(geofence.getRequestId(), geofence);
        }
    }

    public synchronized void removeGeofences(GoogleApiClient client, List<String> requestIds) {
        LocationServices.checkLocationPermission(client.getContext());
        for (String requestId : requestIds) {
            geofences.remove(requestId);
        }
    }

    public synchronized Map<String, Geofence> getGeofences() {
        return geofences;
    }
}
