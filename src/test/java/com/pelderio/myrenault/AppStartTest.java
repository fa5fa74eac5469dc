/*
 * Starts the app under Robolectric and checks the results of launch. The application class must
 * have created every SDK component reachable from Hub and installed CustomMessageHandler.
 * MainActivity's web view, id 100, must load the bundled start page. The RequestService started at
 * launch must run without throwing.
 */
package com.pelderio.myrenault;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.dorbevex.android.TestSdk;
import com.dorbevex.android.cordova.CustomMessageHandler;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.service.RequestService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 and 2: the app starts as Android starts it. Also the README's start command: run against the stub
 * server, the request service that the app started uploads to it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsTheSdkAndMainActivityLoadsTheStartPage() {
        Application app = TestSdk.restart();
        assertTrue(app instanceof MyApplication);
        assertNotNull(Hub.getDatabase());
        assertNotNull(Hub.getFaLocationManager());
        assertNotNull(Hub.getForegroundStateMonitor());
        assertNotNull(Hub.getLogManager());
        assertNotNull(Hub.getGeofencingLocationRegister());
        assertNotNull(Hub.getCampaignHandler());
        assertNotNull(Hub.getCampaignPendingIntents());
        assertTrue(Hub.getMessageHandler() instanceof CustomMessageHandler);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(100);
        assertEquals("file:///android_asset/www/index.html", webView.getUrl());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RequestService.class.getName(), started.getComponent().getClassName());
        // get() returns the service without running its lifecycle, so the intent is handled by a
        // direct call. There is no assertion after this: the test passes as long as the handling,
        // and the services it starts, throw nothing.
        Robolectric.buildIntentService(RequestService.class, started).get().onHandleIntent(started);
        TestSdk.runStartedServices();
    }
}
