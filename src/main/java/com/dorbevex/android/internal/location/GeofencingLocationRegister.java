/*
 * Keeps the geofences registered with the location service in step with the campaigns' geofencing
 * areas, using a comma-joined list of area ids in private shared preferences as the record of what
 * is registered. registerGeofences compares the given areas with that record, removes ids that are
 * gone, adds new areas through FaLocationManager and then saves the full new id list. register
 * loads the campaigns from the database and passes all their areas to the Hub's instance;
 * FaSdkReceiver clears the record after a reboot so every area is added again.
 */
package com.dorbevex.android.internal.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeofencingLocationRegister {

    public static final String PREFS_NAME = "dorbevex_geofencing";
    private static final String KEY_LOADED_GEOFENCES = "LOADED_GEOFENCES";
    private static final String KEY_SEPARATOR = ",";

    public void register(Context context) {
        Database database = new Database(context);
        CampaignTriggerManager campaignTriggerManager = new CampaignTriggerManager(database);
        campaignTriggerManager.loadCampaigns();
        Hub.getGeofencingLocationRegister().registerGeofences(context, campaignTriggerManager.getAllGeofencingAreas());
    }

    public void registerGeofences(Context context, List<CampaignGeofencingArea> campaignGeofencingAreas) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Example: stored "a,b" and new areas b and c give removal of [a], addition of c, and
        // "b,c" saved.
        List<String> loadedGeofenceRequestIds = loadGeofenceRequestIds(prefs);
        List<String> geofenceRequestIds = new ArrayList<String>();
        List<CampaignGeofencingArea> geofencesToAdd = new ArrayList<CampaignGeofencingArea>();
        for (CampaignGeofencingArea campaignGeofencingArea : campaignGeofencingAreas) {
            String geofenceRequestId = campaignGeofencingArea.getAreaId();
            geofenceRequestIds.add(geofenceRequestId);
            // get all the geofencing areas that are not among the loaded geofences
            if (!loadedGeofenceRequestIds.contains(geofenceRequestId)) {
                geofencesToAdd.add(campaignGeofencingArea);
            }
        }
        // get all the loaded geofences that are not among the new geofencing areas
        List<String> geofenceRequestIdsToRemove = new ArrayList<String>();
        for (String geofenceRequestId : loadedGeofenceRequestIds) {
            if (!geofenceRequestIds.contains(geofenceRequestId)) {
                geofenceRequestIdsToRemove.add(geofenceRequestId);
            }
        }
        // remove the geofencing areas
        if (!geofenceRequestIdsToRemove.isEmpty()) {
            // Removal runs before adding, and both go through the shared FaLocationManager from
            // Hub.
            Hub.getFaLocationManager().remove(geofenceRequestIdsToRemove);
        }
        // add the geofencing areas
        if (!geofencesToAdd.isEmpty()) {
            Hub.getFaLocationManager().add(geofencesToAdd);
        }
        // save the new geofences
        saveGeofenceRequestIds(geofenceRequestIds, prefs);
    }

    /**
     * Save geofence request Ids
     */
    @SuppressLint("CommitPrefEdits")
    private void saveGeofenceRequestIds(List<String> geofenceRequestIds, SharedPreferences prefs) {
        // Ids are joined here and split on the same separator in loadGeofenceRequestIds; an empty
        // list is saved as an empty string, which loads back as no ids.
        String value = TextUtils.join(KEY_SEPARATOR, geofenceRequestIds);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_LOADED_GEOFENCES, value);
        PrefsUtils.commitOrApply(editor);
    }

    /**
     * Load geofence request Ids
     */
    private List<String> loadGeofenceRequestIds(SharedPreferences prefs) {
        List<String> geofenceRequestIds = new ArrayList<String>();
        // No stored value, or an empty one, means no area is registered, so every given area is added.
        String value = prefs.getString(KEY_LOADED_GEOFENCES, null);
        if (!TextUtils.isEmpty(value)) {
            // String.split drops trailing empty strings, so a value such as "a," loads as [a].
            geofenceRequestIds.addAll(Arrays.asList(value.split(KEY_SEPARATOR)));
        }
        return geofenceRequestIds;
    }
}
