// Stand-in for the Google Play services client (which needs the Play services app on the device):
// nothing monitors geofences here, so an event is read from plain intent extras under the keys
// below (a test or a tool puts them on the geofencing broadcast).
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    /** int: the transition, Geofence.GEOFENCE_TRANSITION_* */
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";

    /** int: the error code, -1 when there is no error */
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";

    /** String[]: the request ids of the triggering geofences */
    public static final String EXTRA_TRIGGERING_IDS = "com.google.android.gms.location.EXTRA_TRIGGERING_IDS";

    private final int transition;

    private final int errorCode;

    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int transition, int errorCode, List<Geofence> triggeringGeofences) {
        this.transition = transition;
        this.errorCode = errorCode;
        this.triggeringGeofences = triggeringGeofences;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        List<Geofence> geofences = new ArrayList<Geofence>();
        String[] ids = intent.getStringArrayExtra(EXTRA_TRIGGERING_IDS);
        if (ids != null) {
            for (String id : ids) {
                // Each triggering geofence is rebuilt from its request id alone, so it carries no
                // region or other settings, whereas Play services returns each triggering geofence
                // with its region. A missing ids extra gives an empty list here.
                geofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1),
                intent.getIntExtra(EXTRA_ERROR_CODE, -1), geofences);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
