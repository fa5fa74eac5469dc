/*
 * Tests consent dialogs and the settings they change, a session tied to foreground state and an
 * alarm-driven background timeout, crash capture through the default uncaught-exception handler,
 * and the rules for re-sending the device token. Robolectric shadows stand in for the dialogs,
 * location updates, alarms, the clock and the service-start queue. starts() both counts and
 * empties the queue, so each count covers only the calls made since the one before.
 */
package com.dorbevex.android.internal;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.TestSdk;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.pelderio.myrenault.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;

import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.dorbevex.android.TestSdk.rows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9, 10, 17, 18. */
@RunWith(RobolectricTestRunner.class)
public class SessionAndConsentTest {
    private Application app;
    private ActivityController<MainActivity> c;
    private Throwable handedOn;

    @Before
    public void setUp() {
        // Without always, the SDK restarts only when it isn't already running on this test's
        // application.
        app = TestSdk.restart();
        // Location permission is granted up front so the location consent further down can lead to
        // stored fixes.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        c = Robolectric.buildActivity(MainActivity.class).setup();
        // Empties the service starts from setup, so later counts measure only the test's own
        // calls.
        starts();
    }

    private int starts() {
        int n = 0;
        while (shadowOf(app).getNextStartedService() != null) n++;
        return n;
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs the work the click posted before the test checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String session() {
        // Logs a marker event and returns the session id of the newest one; rows writes a NULL
        // session as the text "null".
        DorbeVex.logEvent("s", null);
        return rows("select session_id from logs where name='s' order by id desc").get(0);
    }

    @Test
    public void consentDialogsSetTheSettings() {
        Configuration.sendLogAuthorization("t", "m", "y", "n", c.get());
        // Refusing log collection means the next event is not stored.
        click(BUTTON_NEGATIVE);
        assertFalse(Configuration.getCollectLogsAuthorization());
        DorbeVex.logEvent("e", null);
        assertEquals(0, rows("select * from logs where name='e'").size());
        Configuration.sendLogAuthorization("t", "m", "y", "n", c.get());
        click(BUTTON_POSITIVE);
        DorbeVex.logEvent("e", null);
        assertEquals(1, rows("select * from logs where name='e'").size());

        // The simulated fix at latitude 1 and longitude 2 is expected back as one location log row
        // of type 2, "1|2".
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(1);
        l.setLongitude(2);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Configuration.sendLocationAuthorization("t", "m", "y", "n", c.get());
        click(BUTTON_POSITIVE);
        assertTrue(Configuration.getCollectLocationLogsAuthorization());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("1|2"), rows("select latitude, longitude from logs where type=2"));

        // With the token marked as sent, refusing push clears that flag and starts one service; a
        // second refusal, with nothing marked as sent, starts none.
        Configuration.setDeviceTokenSent(true);
        Configuration.pushAuthorization("t", "m", "y", "n", c.get());
        click(BUTTON_NEGATIVE);
        assertFalse(Configuration.getPushAuthorization());
        assertFalse(Configuration.isDeviceTokenSent());
        assertEquals(1, starts());
        Configuration.pushAuthorization("t", "m", "y", "n", c.get());
        click(BUTTON_NEGATIVE);
        assertEquals(0, starts());
    }

    @Test
    public void sessionEndsAfterTheBackgroundTimeout() {
        String first = session();
        c.pause().stop();
        assertFalse(Hub.getForegroundStateMonitor().isForeground());
        // getSessionTimeout is in seconds, hence × 1000 for the alarm time in milliseconds.
        long now = ShadowSystem.currentTimeMillis(), timeout = (long) (Configuration.getSessionTimeout() * 1000);
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // Going to the background schedules the session alarm exactly one timeout from now.
        assertEquals(now + timeout, alarm.getTriggerAtMs());
        assertEquals(FaSdkReceiver.ACTION_SESSION, shadowOf(alarm.operation).getSavedIntent().getAction());
        // The receiver fires 1 s before the timeout has passed, so after returning to the
        // foreground the same session is still in use.
        SystemClock.setCurrentTimeMillis(now + timeout - 1000);
        new FaSdkReceiver().onReceive(app, new Intent(FaSdkReceiver.ACTION_SESSION));
        c.restart();
        assertTrue(Hub.getForegroundStateMonitor().isForeground());
        assertEquals(first, session());

        c.stop();
        // A full timeout in the background ends the session: logging then has no session id, and
        // the next foreground start opens a different one.
        SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + timeout);
        new FaSdkReceiver().onReceive(app, new Intent(FaSdkReceiver.ACTION_SESSION));
        assertEquals("null", session());
        c.restart();
        String second = session();
        assertNotEquals(first, second);
        assertNotEquals("null", second);
    }

    @Test
    public void crashStoresTheStackTraceAndHandsOn() throws Exception {
        // The handler is installed before restart(true), so the restarted SDK finds it and passes
        // the exception on to it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                handedOn = e;
            }
        });
        TestSdk.restart(true);
        final IllegalStateException boom = new IllegalStateException("boom");
        Thread t = new Thread(new Runnable() {
            public void run() {
                throw boom;
            }
        });
        t.start();
        // The uncaught handler runs on the dying thread before join returns, so the crash log and
        // handedOn are both set by now.
        t.join();
        List<String> r = rows("select type, details from logs where name='FALogNameCrash'");
        assertEquals(1, r.size());
        // details begins with the exception's text followed by stack frames in the "\n\tat " form;
        // type 1 is the error log type.
        assertTrue(r.get(0), r.get(0).startsWith("1|java.lang.IllegalStateException: boom\n\tat "));
        assertSame(boom, handedOn);
    }

    @Test
    public void deviceTokenRules() {
        // A token saved with device_token_version 1 is ignored, so no token is reported.
        app.getSharedPreferences("dorbevex_preferences", 0).edit()
                .putString("device_token", "old").putInt("device_token_version", 1).commit();
        assertNull(Configuration.getDeviceToken());
        Configuration.setDeviceToken("tok");
        assertEquals("tok", Configuration.getDeviceToken());
        // A new token starts one service; the same token again starts none.
        assertEquals(1, starts());
        Configuration.setDeviceToken("tok");
        assertEquals(0, starts());
        // After 3601000 ms, just over an hour, the same token starts a service again.
        SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + 3601000);
        Configuration.setDeviceToken("tok");
        assertEquals(1, starts());
        // Clearing the token also starts a service.
        Configuration.setDeviceToken(null);
        assertNull(Configuration.getDeviceToken());
        assertEquals(1, starts());
    }
}
