/*
 * Immutable circular campaign area that becomes a Play Services geofence whose request id is the
 * area id, so geofence events can be traced back to the area.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import com.google.android.gms.location.Geofence;

/**
 * A circular area of a campaign, registered as a geofence under its area id.
 */
public class CampaignGeofencingArea {

    private final String areaId;
    private final double latitude;
    private final double longitude;
    private final float radius;

    public CampaignGeofencingArea(String areaId, double latitude, double longitude, float radius) {
        this.areaId = areaId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getAreaId() {
        return areaId;
    }

    /**
     * The transition types are a `Geofence` bitmask chosen by the caller; the radius is in metres
     * and the geofence never expires.
     */
    public Geofence getGeofence(int transitionTypes) {
        return new Geofence.Builder()
                .setRequestId(areaId)
                .setCircularRegion(latitude, longitude, radius)
                .setTransitionTypes(transitionTypes)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }
}
