/*
 * Robolectric tests for two paths: campaigns saved to the database become registered geofences,
 * geofencing broadcasts become area logs, and platform location updates become location logs while
 * consent is given. Each test starts from TestSdk.restart() with fine-location permission granted.
 * Helpers build campaign JSON, push intents through FaSdkReceiver and then drain the main looper,
 * because the stub client posts its connection callback there and the platform location callbacks
 * are delivered there. Registered geofences are read back from the stub GeofencingApi's map.
 */
package com.dorbevex.android.internal.location;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbevex.android.TestSdk;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.GeofencingEvent;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 (geofences), 13 and 14. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSdk.restart();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Builds one campaign in the lenient JSON that org.json accepts, with unquoted keys and
     * values, and gives every area the same centre and radius. The replace adds the commas between
     * adjacent area objects, so areas a1,a2 give [{areaId:a1,...},{areaId:a2,...}].
     */
    private static String c(String id, String trigger, String... areas) {
        String s = "{identifier:" + id + ",triggerEvent:" + trigger + ",areas:[";
        for (String a : areas) {
            s += "{areaId:" + a + ",latitude:48.8,longitude:2.3,radius:99}";
        }
        return s.replace("}{", "},{") + "]}";
    }

    private void register(String campaigns) throws Exception {
        Hub.getDatabase().saveCampaigns(new JSONArray("[" + campaigns + "]"));
        Hub.getGeofencingLocationRegister().register(app);
    }

    private static String fences() {
        String s = "";
        for (Geofence g : LocationServices.GeofencingApi.getGeofences().values()) {
            // Cuts each stub geofence's toString down to "id:transitions ", so a1 with the enter
            // transition gives "a1:1 ". The order follows the map's insertion order.
            s += g.toString().replaceAll("Geofence\\[(\\w+) .*transitions=(\\d).*", "$1:$2 ");
        }
        return s;
    }

    private void receive(Intent intent) {
        new FaSdkReceiver().onReceive(app, intent);
        // Idling runs the work queued on the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void campaignAreasAreRegisteredOnConnectByDifferenceAndAfterBoot() throws Exception {
        register(c("c1", "EnterArea", "a1", "a2") + "," + c("c2", "ExitArea", "a3"));
        // Nothing is registered yet, because the stub client reports onConnected only from a task
        // posted to the main looper; the idle below runs that task and triggers the registration.
        assertEquals("", fences());
        shadowOf(Looper.getMainLooper()).idle();
        // EnterArea is expected to map to transition 1 and ExitArea to 2, the ENTER and EXIT
        // values of Geofence.
        assertEquals("a1:1 a2:1 a3:2 ", fences());
        register(c("c1", "EnterArea", "a1") + "," + c("c3", "Visit", "a4"));
        // The client is already connected, so this register applies at once and by difference: a2
        // and a3 are removed, a4 is added, and Visit gives 3, which is enter plus exit.
        assertEquals("a1:1 a4:3 ", fences());
        // Emptying the map and then sending BOOT_COMPLETED checks that the receiver registers the
        // saved campaigns' areas again from the database.
        LocationServices.GeofencingApi.getGeofences().clear();
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("a1:1 a4:3 ", fences());
    }

    /**
     * Puts the transition, the error code and the triggering area ids into the intent under
     * GeofencingEvent's extra keys.
     */
    private void geofencing(int transition, int error, String... ids) {
        receive(new Intent(FaSdkReceiver.ACTION_GEOFENCING).putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_ERROR_CODE, error).putExtra(GeofencingEvent.EXTRA_TRIGGERING_IDS, ids));
    }

    @Test
    public void geofencingBroadcastLogsEnteredAndExitedAreasOnly() {
        // Transitions 1 and 2 are expected to log one row per triggering id. Transition 4 (dwell),
        // and any event whose error code is not -1, must leave no area log.
        geofencing(1, -1, "a1", "a2");
        geofencing(2, -1, "a3");
        geofencing(4, -1, "a4");
        geofencing(1, 1000, "a5");
        assertEquals(Arrays.asList("FALogNameUserEnteredArea|a1", "FALogNameUserEnteredArea|a2",
                "FALogNameUserExitedArea|a3"), TestSdk.rows("SELECT name, details FROM logs WHERE name LIKE '%Area'"));
    }

    @Test
    public void connectedClientLogsLocationsOnlyWithConsent() {
        // Consent is on first, so both rows are recorded: the last known location, logged once the
        // connection completes at the idle, and the first simulated update. After consent is
        // withdrawn, the update at latitude 20 must not appear among the type 2 rows.
        Configuration.setCollectLocationLogsAuthorization(true);
        ShadowLocationManager manager = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(48.5));
        shadowOf(Looper.getMainLooper()).idle();
        manager.simulateLocation(location(10.5));
        shadowOf(Looper.getMainLooper()).idle();
        Configuration.setCollectLocationLogsAuthorization(false);
        manager.simulateLocation(location(20));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("48.5|2.25", "10.5|2.25"),
                TestSdk.rows("SELECT latitude, longitude FROM logs WHERE type = 2 ORDER BY id"));
    }

    /**
     * The longitude (2.25) is fixed and the time is the current one, so only the latitude tells
     * the logged rows apart.
     */
    private static Location location(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(2.25);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
