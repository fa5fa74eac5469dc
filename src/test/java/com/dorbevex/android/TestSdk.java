/*
 * Helpers for Robolectric tests. restart resets SDK singletons through reflection and reruns
 * Application.onCreate, runStartedServices feeds queued service starts to RequestService, and rows
 * reads the SDK database as pipe-joined strings for short assertions.
 */
package com.dorbevex.android;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.service.RequestService;
import com.google.android.gms.location.LocationServices;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support. The SDK keeps process-wide state, which Robolectric carries from one test to the next while it
 * gives each test a new application: restart() starts the SDK again on the test's application, as the start of
 * a new process would (MyApplication.onCreate), in place of the start that Robolectric made.
 */
public final class TestSdk {

    private TestSdk() {
    }

    public static Application restart() {
        return restart(false);
    }

    /** always: start again even when the SDK already runs on this test's application. */
    public static Application restart(boolean always) {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // The context Configuration kept from its last start is compared with this test's
            // application; when they match and always is false, nothing is reset.
            if (always || field(Configuration.class, "context").get(Configuration.INSTANCE) != app) {
                // The init flags are cleared before onCreate so the SDK's start code runs in full
                // again, and the listener list and the application's lifecycle callbacks are
                // emptied so registrations from an earlier start don't fire twice.
                field(Hub.class, "init").set(Hub.INSTANCE, false);
                field(Configuration.class, "init").set(Configuration.INSTANCE, false);
                ((List<?>) field(Configuration.class, "listeners").get(Configuration.INSTANCE)).clear();
                ((List<?>) field(Application.class, "mActivityLifecycleCallbacks").get(app)).clear();
                field(DorbeVex.class, "initialized").set(null, false);
                // Static state outlives the application, so the pause flag and the stubbed
                // geofence list go back to their starting values.
                Configuration.setPauseRichCampaignDisplay(false);
                LocationServices.GeofencingApi.getGeofences().clear();
                // Drops service starts queued so far, so tests that count starts see only those
                // made by this start and later.
                shadowOf(app).clearStartedServices();
                app.onCreate();
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or removed field fails the test at once.
            throw new AssertionError(e);
        }
        return app;
    }

    /** The port of the server URL that the manifest gives, for the stub server. */
    public static int serverPort() throws Exception {
        return new URL(UrlManager.getSendLogsUrl()).getPort();
    }

    /** Runs the request service for each start that is waiting, as Android would. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // getNextStartedService removes each start from the queue, so starts made while a service
        // runs are handled in later rounds until the queue is empty. onHandleIntent runs directly
        // on this thread, so all the work is done when the method returns.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(RequestService.class, intent).get().onHandleIntent(intent);
        }
    }

    /** The rows of a query on the SDK's database, each row's columns joined with '|'. */
    public static List<String> rows(String sql, String... args) {
        List<String> rows = new ArrayList<String>();
        Cursor cursor = Hub.getDatabase().getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // getString on a NULL column returns null, which append writes as "null": a
                    // row with name e2 and NULL details reads "e2|null".
                    row.append(i == 0 ? "" : "|").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
