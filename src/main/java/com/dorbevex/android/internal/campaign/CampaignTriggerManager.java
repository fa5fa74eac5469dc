/*
 * Caches the campaigns' geofencing areas read from the database. The list is empty until
 * `loadCampaigns` runs, and each call replaces it with a fresh read.
 */
package com.dorbevex.android.internal.campaign;

import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.storage.Database;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the geofencing areas of the stored campaigns once loadCampaigns() has run.
 */
public class CampaignTriggerManager {

    private final Database database;
    /**
     * Empty, never null, until the first load.
     */
    private List<CampaignGeofencingArea> geofencingAreas = new ArrayList<CampaignGeofencingArea>();

    public CampaignTriggerManager(Database database) {
        this.database = database;
    }

    public void loadCampaigns() {
        geofencingAreas = database.getGeofencingAreas();
    }

    public List<CampaignGeofencingArea> getAllGeofencingAreas() {
        // Returns the held list itself, so callers see the same object until the next load
        // replaces it.
        return geofencingAreas;
    }
}
