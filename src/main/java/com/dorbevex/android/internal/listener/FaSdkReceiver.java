/*
 * Routes the SDK's broadcasts by action: boot registers geofences again, the session action closes
 * sessions, connectivity changes log the network type and either run or cancel pending request
 * work, geofence transitions become enter or exit log entries, and notification actions go to
 * PushManager. Every broadcast first ensures the SDK is initialised with the application context,
 * so each branch finds it set up even when the system starts this receiver, as on boot. The static
 * helpers build explicit intents for this receiver and the geofencing PendingIntent that
 * FaLocationManager gives to the location service, so geofence transitions come back here.
 */
package com.dorbevex.android.internal.listener;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.network.NetworkUtils;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.push.PushManager;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.utils.ApiVersionChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class FaSdkReceiver extends BroadcastReceiver {

    public static final String ACTION_REBOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";

    /**
     * The com.dorbevex actions are SDK-defined and reach this receiver through explicit intents
     * such as those from getBroadCastIntent; the boot and connectivity actions are system
     * broadcasts.
     */
    public static final String ACTION_SESSION = "com.dorbevex.android.session";
    public static final String ACTION_NETWORK = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String ACTION_GEOFENCING = "com.dorbevex.android.geofencing";
    public static final String ACTION_NOTIFICATION = "com.dorbevex.android.notification.content";
    public static final String ACTION_NOTIFICATION_BUTTON = "com.dorbevex.android.notification.button";
    public static final String ACTION_LOCAL_NOTIFICATION = "com.dorbevex.android.notification.locale";

    @Override
    public void onReceive(Context context, Intent data) {
        DorbeVex.initIfNecessary(context.getApplicationContext());
        String action = data.getAction();
        // equalsIgnoreCase returns false for a null action, so an intent without an action matches
        // no branch and is ignored.
        if (ACTION_REBOOT_COMPLETED.equalsIgnoreCase(action)) {
            // After a reboot the geofences are registered again from the campaigns stored in the
            // database. A reboot drops every geofence, so the stored ids are cleared first.
            context.getSharedPreferences(GeofencingLocationRegister.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
            Hub.getGeofencingLocationRegister().register(context);
        } else if (ACTION_SESSION.equalsIgnoreCase(action)) {
            Hub.getLogManager().closeSessions();
        } else if (ACTION_NETWORK.equalsIgnoreCase(action)) {
            onConnectivityChanged(context);
        } else if (ACTION_GEOFENCING.equalsIgnoreCase(action)) {
            processGeofencing(data);
        } else if (ACTION_NOTIFICATION.equalsIgnoreCase(action)) {
            PushManager.processNotificationContentAction(context, data);
        } else if (ACTION_NOTIFICATION_BUTTON.equalsIgnoreCase(action)) {
            PushManager.processNotificationButtonAction(context, data);
        } else if (ACTION_LOCAL_NOTIFICATION.equalsIgnoreCase(action)) {
            PushManager.processLocalNotification(context, data);
        }
    }

    /**
     * Returns an explicit intent targeting this receiver with the given action
     */
    public static Intent getBroadCastIntent(Context ctx, String action) {
        // Naming the receiver class makes the intent explicit, so the broadcast goes to this
        // receiver whatever other receivers filter for the same action.
        Intent intent = new Intent(ctx, FaSdkReceiver.class);
        intent.setAction(action);
        return intent;
    }

    private void processGeofencing(Intent data) {
        if (ApiVersionChecker.supportGooglePlayService()) {
            GeofencingEvent event = GeofencingEvent.fromIntent(data);
            // fromIntent gives null for an intent that carries no geofencing data; null and
            // errored events are dropped, as are transitions other than enter and exit, such as
            // dwell.
            if (event != null && !event.hasError()) {

                int transition = event.getGeofenceTransition();
                if ((transition == Geofence.GEOFENCE_TRANSITION_ENTER)
                        || (transition == Geofence.GEOFENCE_TRANSITION_EXIT)) {
                    List<Geofence> triggeringGeofences = event.getTriggeringGeofences();
                    // One log entry per triggering geofence, keyed by its request id; an enter
                    // transition on two geofences writes two FALogNameUserEnteredArea entries.
                    for (Geofence geofence : triggeringGeofences) {
                        String eventType = "FALogNameUserEnteredArea";
                        if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                            eventType = "FALogNameUserExitedArea";
                        }
                        Hub.getLogManager().log(3, eventType,
                                new Details(geofence.getRequestId()));
                    }
                }
            }
        }
    }

    private void onConnectivityChanged(Context context) {
        String networkType = NetworkUtils.getNetworkType(context);
        // The connection status is logged only while the app is in the foreground, but pending
        // actions below are handled in either state.
        if (Hub.getForegroundStateMonitor().isForeground()) {
            Hub.getLogManager()
                    .log(3, "FALogNameConnectionStatus", new Details(networkType));
        }
        // A null type or "none" counts as offline and cancels the pending-actions alarm; any other
        // type, such as "wifi", runs the pending actions now.
        if (networkType != null && !"none".equals(networkType)) {
            RequestService.executePendingActions(context);
        } else {
            RequestService.cancelExecutePendingActionsAlarm(context);
        }
        Ln.d("Networkstatus", networkType);
    }

    public static PendingIntent getGeofencingPendingIntent(Context context) {
        // With request code 0 and FLAG_UPDATE_CURRENT, every call yields a PendingIntent for the
        // same broadcast, so the one held by the location service and later ones refer to each
        // other.
        Intent intent = FaSdkReceiver.getBroadCastIntent(context, FaSdkReceiver.ACTION_GEOFENCING);
        return PendingIntent
                .getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


}
