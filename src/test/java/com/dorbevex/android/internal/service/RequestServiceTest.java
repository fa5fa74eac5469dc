/*
 * Robolectric tests of the upload path. Pending logs, attributes, the device token and campaign
 * refreshes are sent by RequestService to a local StubServer, and the tests check the bodies it
 * received, per path. setUp queues one log (e/p) and one string attribute (k=v), so every test
 * starts with exactly those two rows. Work reaches the server only when started services are run
 * through TestSdk.runStartedServices. When no server listens, the rows stay and a retry alarm is
 * scheduled; a connectivity change then starts the next attempt.
 */
package com.dorbevex.android.internal.service;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.TestSdk;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.attribute.AttributeManager;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.google.android.gms.location.LocationServices;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import java.io.File;
import java.nio.file.Files;
import stubs.server.StubServer;
import static com.dorbevex.android.TestSdk.rows;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestServiceTest {

    private Application app;
    /**
     * Null in tests that never call serve, hence the null check in tearDown.
     */
    private StubServer server;

    @Before
    public void setUp() {
        app = TestSdk.restart();
        shadowOf(app).clearStartedServices();
        DorbeVex.logEvent("e", "p");
        DorbeVex.getAttributeManager().setString("k", "v");
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * campaigns is a path to the campaigns file, as campaignsAndGeofences passes, or null.
     */
    private void serve(String campaigns) throws Exception {
        server = new StubServer(TestSdk.serverPort(), campaigns);
        server.start();
    }

    /**
     * Queues the pending actions, then runs the services that this started.
     */
    private void pending() {
        RequestService.executePendingActions(app);
        TestSdk.runStartedServices();
    }

    /**
     * Requires exactly one request on the path, so a repeated upload fails the test, then parses
     * that request's body.
     */
    private JSONObject body(String path) throws Exception {
        assertEquals(1, server.received(path).size());
        return new JSONObject(server.received(path).get(0));
    }

    /**
     * Sets the active network, or clears it with null, before the receiver gets the network
     * action, so the receiver reads the new state.
     */
    private void connectivityChange(NetworkInfo info) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        new FaSdkReceiver().onReceive(app, new Intent(FaSdkReceiver.ACTION_NETWORK));
    }

    @Test
    public void tokenAttributesThenLogsAreSent() throws Exception {
        serve(null);
        // The token is set but not yet marked as sent. Validating attributes is expected to start
        // a service that sends both the token and the attributes, while the logs wait for
        // executePendingActions.
        Configuration.setDeviceToken("tok");
        assertFalse(Configuration.isDeviceTokenSent());
        AttributeManager.getInstance().validateAttributes(app);
        TestSdk.runStartedServices();
        assertEquals("tok", body("/api/notification").get("token"));
        assertTrue(Configuration.isDeviceTokenSent());
        JSONObject a = body("/api/attribute_values");
        JSONObject at = a.getJSONArray("attributes").getJSONObject(0);
        // The fields are joined with | so that one assertion checks all of them; the sor is read
        // back from the manager rather than fixed.
        assertEquals("myrenault-ru|" + AttributeManager.getInstance().getSor() + "|k|v|STRING|none", a.get("faid") + "|"
                + a.get("sor") + "|" + at.get("key") + "|" + at.get("value") + "|" + at.get("type") + "|" + at.get("action"));
        // Sent attributes, and the sent logs checked below, are expected to be deleted from the
        // database.
        assertTrue(rows("select id from attributes").isEmpty());
        assertTrue(server.received("/api/logs").isEmpty());
        pending();
        JSONObject l = body("/api/logs");
        JSONObject log = l.getJSONArray("logs").getJSONObject(0);
        assertEquals("myrenault-ru|phone|" + app.getPackageName() + "|e|p", l.get("faid") + "|" + l.getJSONObject("device")
                .get("idiom") + "|" + l.getJSONObject("app").get("bundleId") + "|" + log.get("name") + "|" + log.get("details"));
        assertTrue(rows("select id from logs").isEmpty());
    }

    @Test
    public void retryAlarmAndConnectivityChange() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // No server is listening, so both rows stay, and the failure schedules an alarm whose
        // intent restarts RequestService.
        pending();
        assertEquals(2, rows("select id from logs union all select id from attributes").size());
        assertEquals(RequestService.class.getName(),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        // With no active network, the retry alarm is cancelled and no service is started.
        connectivityChange(null);
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(shadowOf(app).getNextStartedService());
        serve(null);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, true);
        // mTypeName is set by reflection because the expected detail of the connection-status log
        // is this name.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        connectivityChange(wifi);
        // Each connectivity change logs a type 3 row, with "none" for the null network. Once the
        // network is back, the started service uploads three logs: e and the two status rows.
        assertEquals(asList("3|none", "3|WIFI"), rows("select type,details from logs where name='FALogNameConnectionStatus'"));
        TestSdk.runStartedServices();
        assertEquals(3, body("/api/logs").getJSONArray("logs").length());
    }

    @Test
    public void campaignsAndGeofences() throws Exception {
        File file = new File(app.getCacheDir(), "c.json");
        // The JSON uses ' to keep the Java strings short; the quotes are swapped for " before
        // writing the file the server is given.
        String area = "','latitude':1,'longitude':2,'radius':9}";
        String c = "[{'identifier':'c1','areas':[{'areaId':'a1" + area + ",{'areaId':'a2" + area + "]}]";
        Files.writeString(file.toPath(), c.replace('\'', '"'));
        serve(file.getPath());
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        // Idling lets the stub client connect, so the geofences can be registered.
        shadowOf(Looper.getMainLooper()).idle();
        pending();
        assertEquals(asList("a1|c1", "a2|c1"), rows("select area_id,campaign_id from areas"));
        assertEquals("[a1, a2]", LocationServices.GeofencingApi.getGeofences().keySet().toString());
        // Renaming a1 to a3 checks that the refresh replaces geofences by difference: a1 is
        // removed and a3 is appended after the kept a2, giving [a2, a3].
        Files.writeString(file.toPath(), c.replace("a1", "a3").replace('\'', '"'));
        pending();
        assertEquals("[a2, a3]", LocationServices.GeofencingApi.getGeofences().keySet().toString());
    }
}
