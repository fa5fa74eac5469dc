/*
 * Stores logs in the database for later upload and tracks the session they belong to. `load`
 * restores the session id and background time from preferences and reads the user id.
 * `setSessionForeground` opens a session or starts the background timeout, and `closeSessions`,
 * run once the alarm fires, ends a session whose timeout has passed. Each log gets the current
 * session id and user id, which may be null before `load` or outside a session.
 */
package com.dorbevex.android.internal.logger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.PrefsUtils;

import java.util.UUID;

/**
 * Keeps the logs in the database for upload, each with the session id, the user id and a
 * timestamp. The session state is kept in the dorbevex_session SharedPreferences.
 */
public class LogManager {

    /**
     * Type codes stored with each log; `log(Location)` always uses `TYPE_LOCATION`.
     */
    public static final int TYPE_EVENT = 0;
    public static final int TYPE_ERROR = 1;
    public static final int TYPE_LOCATION = 2;

    private static final String TAG = DorbeVex.class.getSimpleName();
    private static final String PREFS_NAME = "dorbevex_session";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_BACKGROUND_SINCE = "background_since";
    private static final String LOG_NAME_LOCATION = "FALogNameLocation";

    private final Context context;
    private final SharedPreferences prefs;
    private String sessionId;
    private String userId;
    /**
     * Wall-clock time in milliseconds when the app went to the background; 0 means it is not in
     * the background.
     */
    private long backgroundSince;

    public LogManager(Context context) {
        // The application context is kept so that the manager, which outlives activities, holds
        // none of them.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void log(int type, String name) {
        log(type, name, null);
    }

    public void log(int type, String name, Details details) {
        // When collection is off the log is dropped, not queued for later.
        if (!Configuration.canCollectLogs()) {
            return;
        }
        // The latitude and longitude columns are null for event and error logs, and the details
        // column is null when no details were given.
        Hub.getDatabase().saveLog(type, name, details == null ? null : details.getDetails(), sessionId, userId,
                System.currentTimeMillis(), null, null);
    }

    public void log(Location location) {
        if (!Configuration.canCollectLocationLogs()) {
            return;
        }
        // Location logs have no details; they carry the fix's coordinates and the time of saving,
        // not the fix's own time.
        Hub.getDatabase().saveLog(TYPE_LOCATION, LOG_NAME_LOCATION, null, sessionId, userId,
                System.currentTimeMillis(), location.getLatitude(), location.getLongitude());
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Reads the saved session state and the user id.
     */
    public void load() {
        // An absent session id reads back as null, and an absent background time as 0, meaning
        // "not in the background".
        sessionId = prefs.getString(KEY_SESSION_ID, null);
        backgroundSince = prefs.getLong(KEY_BACKGROUND_SINCE, 0);
        // The user id comes from `Configuration`, not from preferences, and `setUserId` replaces
        // it later.
        userId = Configuration.getUserId();
    }

    /**
     * Going to the foreground starts a new session when there is none or the background lasted
     * longer than the session timeout. Going to the background notes the time and sets an alarm
     * that closes the session once the timeout has passed.
     */
    public void setSessionForeground(boolean foreground) {
        long now = System.currentTimeMillis();
        if (foreground) {
            // Example with a 30 s timeout: background at 100000 and foreground at 140000 gives
            // 40000 > 30000, so a new session starts. Returning at 120000 keeps the old one. A
            // background time of 0 never expires a session.
            if (sessionId == null || (backgroundSince > 0 && now - backgroundSince > getSessionTimeoutMillis())) {
                sessionId = UUID.randomUUID().toString();
                Ln.d(TAG, "New session " + sessionId);
            }
            // Cleared on return to the foreground, so `closeSessions` leaves the session open
            // while the app is in view.
            backgroundSince = 0;
            save();
        } else {
            backgroundSince = now;
            save();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Request code 0 with `FLAG_UPDATE_CURRENT` gives the same `PendingIntent` each time,
            // so each trip to the background replaces the earlier alarm instead of adding one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    FaSdkReceiver.getBroadCastIntent(context, FaSdkReceiver.ACTION_SESSION),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // `RTC_WAKEUP` lets the alarm fire, and wake the device, even while it sleeps.
            alarmManager.set(AlarmManager.RTC_WAKEUP, now + getSessionTimeoutMillis(), pendingIntent);
        }
    }

    /**
     * Ends the session when the app has been in the background past the session timeout.
     */
    public void closeSessions() {
        // Uses >= where `setSessionForeground` uses >, so an alarm firing exactly at the timeout
        // still closes the session.
        if (backgroundSince > 0 && System.currentTimeMillis() - backgroundSince >= getSessionTimeoutMillis()) {
            sessionId = null;
            save();
        }
    }

    private long getSessionTimeoutMillis() {
        // The timeout is multiplied by 1000 and truncated to a long; example: 30 gives 30000 ms.
        return (long) (Configuration.getSessionTimeout() * 1000);
    }

    private void save() {
        SharedPreferences.Editor editor = prefs.edit();
        // The key is removed rather than stored as null, so `load` reads back null for a closed
        // session.
        if (sessionId == null) {
            editor.remove(KEY_SESSION_ID);
        } else {
            editor.putString(KEY_SESSION_ID, sessionId);
        }
        editor.putLong(KEY_BACKGROUND_SINCE, backgroundSince);
        PrefsUtils.commitOrApply(editor);
    }
}
