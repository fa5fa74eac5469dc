/*
 * Wraps Google Play services location for the SDK: start connects a GoogleApiClient, and on
 * connection it requests low-power periodic location updates, registers geofences queued while
 * disconnected and logs the current location. Each location update is written to the log manager
 * and cached in lastLocation, which getLocation falls back on alongside the platform GPS and
 * network providers. Geofences are built from campaign areas, each with a transition type read
 * from its trigger event name in the database, and all point at FaSdkReceiver's geofencing
 * PendingIntent so transitions arrive there as broadcasts. Configuration changes and foreground
 * state drive start and stop, while GeofencingLocationRegister calls add and remove.
 */
package com.dorbevex.android.internal.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.ApiVersionChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class FaLocationManager implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener, Configuration.ConfigurationChangeListener {

    private static final String TAG = DorbeVex.class.getSimpleName();

    /**
     * Values are in milliseconds: updates are requested about every 30 s and accepted no more
     * often than every 5 s.
     */
    private static final int UPDATE_INTERVAL = 30 * 1000;
    private static final int FASTEST_INTERVAL = 5 * 1000;

    private PendingIntent pendingIntent;

    private LocationRequest locationRequest;

    private GoogleApiClient googleApiClient;

    /**
     * Location manager
     *
     */
    private LocationManager locationManager;

    /**
     * Areas passed to add while the client is disconnected; onConnected registers them. Each
     * disconnected add replaces the list, so only the latest such list is registered on connect.
     */
    private List<CampaignGeofencingArea> campaignGeofencingAreas =
            new ArrayList<CampaignGeofencingArea>();

    private Location lastLocation;

    private Database database;

    public FaLocationManager(Context context) {
        database = new Database(context);
        // One PendingIntent serves every geofence added, so all transitions reach FaSdkReceiver
        // with the geofencing action.
        pendingIntent = FaSdkReceiver.getGeofencingPendingIntent(context);

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        locationRequest = LocationRequest.create()
                .setFastestInterval(FASTEST_INTERVAL)
                .setInterval(UPDATE_INTERVAL)
                .setPriority(LocationRequest.PRIORITY_LOW_POWER);
    }

    public void start() {
        // The guard avoids a second connect while one is pending or done; without Play services
        // nothing connects and getLocation uses only the platform providers.
        if (ApiVersionChecker.supportGooglePlayService() && !googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
    }

    public void stop() {
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            // A SecurityException here skips both the update request and the queued geofences, yet
            // the current location is still looked up and logged below.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            if (!campaignGeofencingAreas.isEmpty()) {
                add(campaignGeofencingAreas);
            }
        } catch (SecurityException e) {
            // location permission is not granted
        }
        // Logs the best location available right after connecting; onLocationChanged skips null,
        // so nothing is logged when every source fails.
        onLocationChanged(getLocation());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Ln.d(TAG, "GeofencingLocationClient is connected");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Ln.d(TAG, "GeofencingLocationClient is connected");
    }

    public void remove(List<String> geofenceRequestIdsToRemove) {
        /**
         * Remove the geofencing to the location service
         */
        if (ApiVersionChecker.supportGooglePlayService()) {
            try {
                // Removal happens only while connected; ids passed while disconnected are not kept
                // for later, unlike areas passed to add.
                if (googleApiClient.isConnected()) {
                    LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofenceRequestIdsToRemove);
                }
            } catch (SecurityException e) {
                Ln.d(TAG, "Location permission is not granted");
            }
        }
    }

    /**
     * Add a list of geofencing areas; they are kept for later if the client is not connected
     */
    public void add(List<CampaignGeofencingArea> campaignGeofencingAreas) {
        if (ApiVersionChecker.supportGooglePlayService()) {
            /**
             * Get the list of geofencing areas
             */
            List<Geofence> geofencesToAdd = new ArrayList<Geofence>();
            for (CampaignGeofencingArea campaignGeofencingArea : campaignGeofencingAreas) {
                // Each area becomes one geofence; an area whose trigger event is "ExitArea" gets
                // an exit-only geofence.
                geofencesToAdd.add(campaignGeofencingArea.getGeofence(
                        getTransitionType(campaignGeofencingArea.getAreaId())));
            }
            /**
             * Add the geofencing to the location service
             */
            if (!geofencesToAdd.isEmpty()) {
                try {
                    if (googleApiClient.isConnected()) {
                        LocationServices.GeofencingApi.addGeofences(googleApiClient,
                                getGeofencingRequest(geofencesToAdd),
                                pendingIntent);
                    }  else {
                        this.campaignGeofencingAreas = campaignGeofencingAreas;
                    }
                } catch (SecurityException e) {
                    Ln.d(TAG, "Location permission is not granted");
                }
            }
        }
    }

    /**
     * Maps the trigger event name of the area to a geofence transition type;
     * defaults to both enter and exit
     */
    private int getTransitionType(String areaId) {
        // One database lookup per area; equalsIgnoreCase is false for a null name, so a missing or
        // unknown event name yields both transitions, ENTER 1 | EXIT 2 = 3.
        String eventName = database.getTriggerEventName(areaId);

        if ("EnterArea".equalsIgnoreCase(eventName)) {
            return Geofence.GEOFENCE_TRANSITION_ENTER;
        } else if ("ExitArea".equalsIgnoreCase(eventName)) {
            return Geofence.GEOFENCE_TRANSITION_EXIT;

        }
        return Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
    }

    /**
     * Build a GeofencingRequest from the given geofences
     */
    private GeofencingRequest getGeofencingRequest(List<Geofence> geofencesToAdd) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofences(geofencesToAdd);
        return builder.build();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // Caching the update lets getLocation return it while the client is disconnected.
            Hub.getLogManager().log(location);
            lastLocation = location;
        }
    }

    @Override
    public void onCanCollectLocationLogsChanged(boolean canCollectLocationLogs) {
        // Called when the configuration changes whether location logs may be collected.
        if (canCollectLocationLogs) {
            start();
        } else {
            stop();
        }
    }

    /**
     * When the SDK goes to foreground start sending the location logs
     */
    public void foregroundStateChanged(boolean foreground) {
        if (ApiVersionChecker.supportGooglePlayService()) {
            if (foreground) {
                start();
            } else {
                stop();
            }
        }
    }

    /**
     * Tries the fused client, then GPS, then the network provider. Each step that runs overwrites
     * lastLocation, so a null result clears the cached value. When the client is not connected, a
     * location cached by an earlier call or update is returned first. Returns null when every
     * source fails.
     */
    public Location getLocation() {
        // the last location is got from the google play service
        // if ok return the location otherwise try to get it from the location manager
        try {
            // A connected client overwrites the cache even with null, so the platform providers
            // are tried next.
            if (ApiVersionChecker.supportGooglePlayService() && googleApiClient.isConnected()) {
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            }
            if (lastLocation != null) {
                return lastLocation;
            }
        } catch (SecurityException e) {
            Ln.d(TAG, "Location permission is not granted");
        }

        try {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastLocation != null) {
                return lastLocation;
            }
        } catch (SecurityException e) {
            Ln.d(TAG, "Location permission is not granted");
        }

        try {
            lastLocation
                    = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (lastLocation != null) {
                return lastLocation;
            }
        } catch (SecurityException e) {
            Ln.d(TAG, "Location permission is not granted");
        }
        return lastLocation;
    }
}
