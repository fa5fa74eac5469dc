/*
 * Holds the application Context and its SharedPreferences, which are captured by init, and exposes
 * them through static accessors on the single INSTANCE. Any accessor that touches settings or
 * context needs init to have run first, because both fields stay null until then. The two
 * log-authorization setters compare canCollectLocationLogs before and after writing, and they
 * notify registered listeners only when that combined value flips. The push-token methods tie the
 * stored token to the app build number and call RequestService.syncPushToken after writing.
 * Package info and the interface idiom are computed lazily and then reused.
 */
package com.dorbevex.android.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.NotificationsUtils;
import com.dorbevex.android.internal.utils.PrefsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Enum singleton for SDK configuration. Settings are persisted in the dorbevex_preferences
 * SharedPreferences. The id, session duration and pause flag live in memory only and reset when
 * the process restarts.
 */
public enum Configuration {

    /**
     * The only constant, so every static method works on this one instance.
     */
    INSTANCE;

    // CONSTANTS

    private static final String CUSTOMER_ID = "customer_id";

    public static final int getRequestTimeout() {
        return DorbeVexSettings.REQUEST_TIMEOUT;
    }

    public static final int getRequestRetryCount() {
        return DorbeVexSettings.REQUEST_RETRY_VALUE;
    }

    // LOCAL FIELDS

    private Context context;
    /**
     * Guarded by the class lock through the synchronized static getter and setter below.
     */
    private String dorbeVexId;
    /**
     * Set once by the first init call. Later calls see true and keep the first Context.
     */
    private boolean init = false;
    private SharedPreferences settings;
    /**
     * In seconds, as the setter takes it; the default is two minutes.
     */
    private int sessionDuration = DorbeVexSettings.DEFAULT_SESSION_DURATION;

    private PackageInfo packageInfo = null;
    /**
     * Notified in registration order. A listener added twice is called twice, and removeListener
     * drops only its first occurrence.
     */
    private final List<ConfigurationChangeListener> listeners = new ArrayList<ConfigurationChangeListener>();
    /**
     * Logs use the public DorbeVex class name as their tag rather than this class's name.
     */
    private static final String TAG = DorbeVex.class.getName();
    private static final String SETTING_SENDER_ID = "sender_id";
    private static final String SETTING_PUSH_AUTHORIZATION = "push_authorization";
    private static final String SETTING_COLLECT_LOGS_AUTHORIZATION = "collect_logs_authorization";
    private static final String SETTING_COLLECT_LOCATION_LOGS_AUTHORIZATION = "collect_location_logs_authorization";
    private static final String SETTING_ENABLE_GEOFENCING = "collect_enable_geofencing";
    private static final String SETTING_APP_LAUNCH_COUNT = "app_launch_count";
    private static final String SETTING_DEVICE_TOKEN = "device_token";
    private static final String SETTING_DEVICE_TOKEN_VERSION = "device_token_version";
    private static final String SETTING_DEVICE_TOKEN_LAST_UPLOAD = "device_token_last_upload";
    /**
     *  Whether the current device token has been sent
     */
    private static final String SETTING_DEVICE_TOKEN_SENT = "device_token_sent";

    private static final String PREFS_NAME = "dorbevex_preferences";
    private static final String IDIOM_PHONE = "phone";
    private static final String IDIOM_TABLET = "tablet";
    private String interfaceIdiom;

    /**
     * Static rather than an instance field, and never written to preferences. It is false until
     * setPauseRichCampaignDisplay is called.
     */
    private static boolean pauseRichCampaignDisplay;

    // PUBLIC METHODS

    public static void init(Context context) {
        // The check and the writes are not under a lock. Only the first Context passed in is kept.
        if (!INSTANCE.init) {
            INSTANCE.context = context;
            INSTANCE.settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            INSTANCE.init = true;
        }
    }

    /**
     * Static synchronized methods share the class lock, so reads and writes of dorbeVexId are
     * serialized.
     */
    public static synchronized String getDorbeVexId() {
        return INSTANCE.dorbeVexId;
    }

    public static synchronized void setDorbeVexId(String faid) {
        INSTANCE.dorbeVexId = faid;
    }

    public static String getGcmSenderId() {
        // Falls back to the built-in sender id when the key is absent.
        return INSTANCE.settings.getString(SETTING_SENDER_ID, defaultGcmSenderID());
    }

    public static void saveGcmSenderId(String senderId) {
        // A null argument stores the default sender id, so the stored value is never null.
        String value = senderId != null ? senderId : defaultGcmSenderID();
        SharedPreferences.Editor editor = INSTANCE.settings.edit();
        editor.putString(SETTING_SENDER_ID, value);
        PrefsUtils.commitOrApply(editor);
    }

    // CONFIGURATION CHANGES LISTENERS

    public interface ConfigurationChangeListener {
        /**
         * Receives the new value of canCollectLocationLogs, and only when that value has changed.
         */
        void onCanCollectLocationLogsChanged(boolean collectLocationLogs);
    }

    public void addListener(ConfigurationChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConfigurationChangeListener listener) {
        listeners.remove(listener);
    }

    // location authorization dialog

    public static void sendLocationAuthorization(String title, String message, String positiveButtonTitle,
                                                 String negativeButtonTitle, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // One listener serves both buttons. Negative stores false, positive stores true.
        // Cancelling the dialog, for example with Back, does not call onClick, so the stored
        // setting stays as it was.
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        setCollectLocationLogsAuthorization(false);
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        setCollectLocationLogsAuthorization(true);
                        break;
                }
            }
        };
        builder.setTitle(title).setMessage(message).
                setPositiveButton(positiveButtonTitle, onClick).
                setNegativeButton(negativeButtonTitle, onClick);
        builder.create().show();
    }

    // logging authorization dialog

    public static void sendLogAuthorization(String title, String message, String positiveButtonTitle,
                                            String negativeButtonTitle, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Same two-button pattern as the location dialog, but it writes the general log-collection
        // flag. Through setCollectLogsAuthorization, this can also notify location listeners.
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        setCollectLogsAuthorization(false);
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        setCollectLogsAuthorization(true);
                        break;
                }
            }
        };
        builder.setTitle(title).setMessage(message).setPositiveButton(positiveButtonTitle, onClick).setNegativeButton(
                negativeButtonTitle, onClick);
        builder.create().show();
    }

    // push authorization dialog

    public static void pushAuthorization(String title, String message, String positiveButtonTitle,
                                         String negativeButtonTitle, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // A tap that changes the value also resets the token-sent flag and starts a token sync, as
        // setPushAuthorization shows.
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        setPushAuthorization(false);
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        setPushAuthorization(true);
                        break;
                }
            }
        };
        builder.setTitle(title).setMessage(message).setPositiveButton(positiveButtonTitle, onClick).setNegativeButton(
                negativeButtonTitle, onClick);
        builder.create().show();
    }

    public static boolean isApplicationInDebug() {
        // Bitwise test of the manifest's debuggable flag for the running app.
        return (INSTANCE.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The session duration in seconds, widened from int to float.
     */
    public static float getSessionTimeout() {
        return getMaximumBackgroundTimeWithinSession();
    }

    public static String getSdkVersion() {
        return "4.2.0.0";
    }

    public static String getSdkPlatform() {
        return DorbeVexSettings.DORBEVEX_SDK_PLATFORM;
    }

    public static int getTimezone() {
        TimeZone tz = TimeZone.getDefault();
        // getOffset returns milliseconds at the current instant, daylight saving included.
        // Dividing by 1000 gives seconds, so an offset of 3,600,000 ms becomes 3600.
        return tz.getOffset(new Date().getTime()) / 1000;
    }

    public static int getMaximumBackgroundTimeWithinSession() {
        return INSTANCE.sessionDuration;
    }

    public static void setMaximumBackgroundTimeWithinSession(int timeoutInSeconds) {
        INSTANCE.sessionDuration = timeoutInSeconds;
    }

    public static String getUserId() {
        // Null when no id has been saved or the id was cleared.
        return INSTANCE.settings.getString(CUSTOMER_ID, null);
    }

    public static void saveUserId(String customerId) {
        // The String overload of savePreference removes the key when given null, so
        // saveUserId(null) clears the stored id.
        INSTANCE.savePreference(CUSTOMER_ID, customerId);
    }

    public static boolean getCollectLogsAuthorization() {
        return INSTANCE.settings.getBoolean(SETTING_COLLECT_LOGS_AUTHORIZATION, DorbeVexSettings.DEFAULT_COLLECT_LOGS_AUTHORIZATION);
    }

    public static void setCollectLogsAuthorization(boolean collect) {
        // Capturing the combined flag before and after the write lets listeners hear only real
        // transitions. With location authorization true, changing logs from false to true moves
        // the combined value from false to true, and listeners receive true.
        boolean oldCanCollectLocationLogs = canCollectLocationLogs();
        INSTANCE.savePreference(SETTING_COLLECT_LOGS_AUTHORIZATION, collect);
        boolean newCanCollectLocationLogs = canCollectLocationLogs();
        if (oldCanCollectLocationLogs != newCanCollectLocationLogs) {
            triggerOnCanCollectLocationLogsChanged(newCanCollectLocationLogs);
        }
        String message = collect ? "FALogNameUserOptedIn" : "FALogNameUserOptedOut";
        // Records the opt-in or opt-out choice at level 3 through the shared log manager, on every
        // call, changed or not.
        Hub.getLogManager().log(3, message);
    }

    public static boolean getCollectLocationLogsAuthorization() {
        return INSTANCE.settings.getBoolean(SETTING_COLLECT_LOCATION_LOGS_AUTHORIZATION,
                DorbeVexSettings.DEFAULT_COLLECT_LOCATION_LOGS_AUTHORIZATION);
    }

    public static void setCollectLocationLogsAuthorization(boolean collect) {
        // If general log collection is off, this write cannot change canCollectLocationLogs, so no
        // listener fires.
        boolean oldCanCollectLocationLogs = canCollectLocationLogs();
        INSTANCE.savePreference(SETTING_COLLECT_LOCATION_LOGS_AUTHORIZATION, collect);
        boolean newCanCollectLocationLogs = canCollectLocationLogs();
        if (oldCanCollectLocationLogs != newCanCollectLocationLogs) {
            triggerOnCanCollectLocationLogsChanged(newCanCollectLocationLogs);
        }
    }

    private static void triggerOnCanCollectLocationLogsChanged(boolean locationLogs) {
        for (ConfigurationChangeListener listener : INSTANCE.listeners) {
            listener.onCanCollectLocationLogsChanged(locationLogs);
        }
    }

    // BOOLEAN CAN COLLECT LOG AUTOMATIC

    public static boolean canCollectLocationLogs() {
        // Location logging needs both the general and the location authorization.
        return getCollectLogsAuthorization() && getCollectLocationLogsAuthorization();
    }

    public static boolean canCollectLogs() {
        return getCollectLogsAuthorization();
    }

    // PUSH AUTHORISATION

    public static boolean getPushAuthorization() {

        // The app-level preference and the system notification setting must both allow
        // notifications. Either one being off yields false.
        boolean appNotificationEnabled = INSTANCE.settings.getBoolean(SETTING_PUSH_AUTHORIZATION, DorbeVexSettings.DEFAULT_PUSH_AUTHORIZATION);
        boolean systemApplicationEnabled = NotificationsUtils.isNotificationEnabled(INSTANCE.context);
        return appNotificationEnabled && systemApplicationEnabled;
    }

    @SuppressLint("CommitPrefEdits")
    public static void setPushAuthorization(boolean push) {
        // Nothing is written or synced when the value is unchanged. On a change, the sent flag is
        // cleared in the same commit, before the sync runs.
        boolean oldAuthorization = INSTANCE.settings.getBoolean(SETTING_PUSH_AUTHORIZATION, DorbeVexSettings.DEFAULT_PUSH_AUTHORIZATION);
        if (oldAuthorization != push) {
            SharedPreferences.Editor editor = INSTANCE.settings.edit();
            editor.putBoolean(SETTING_PUSH_AUTHORIZATION, push);
            editor.putBoolean(SETTING_DEVICE_TOKEN_SENT, false);
            PrefsUtils.commitOrApply(editor);
            // Sync device token server side
            RequestService.syncPushToken(INSTANCE.context);
        }
    }

    // GCM DEVICE TOKEN

    /*
     * Device token management.
     *
     * The stored device token is bound to the build number it was saved with;
     * when the build number changes, the stored token is discarded.
     */
    @SuppressLint("CommitPrefEdits")
    public static synchronized String getDeviceToken() {
        // Integer.MIN_VALUE marks a missing version, so it differs from any build number,
        // including -1 when package info cannot be loaded. Until a token has been saved, this
        // branch runs on every call.
        int versionCode = INSTANCE.settings.getInt(SETTING_DEVICE_TOKEN_VERSION, Integer.MIN_VALUE);
        int buildNumber = getBuildNumber();
        if (versionCode != buildNumber) {
            // Seems like build number changed, cleanup previous device token
            Ln.d(TAG, "Build number changes (previous : " + versionCode + " - current : " + buildNumber + ")");
            SharedPreferences.Editor editor = INSTANCE.settings.edit();
            editor.remove(SETTING_DEVICE_TOKEN);
            editor.remove(SETTING_DEVICE_TOKEN_VERSION);
            editor.remove(SETTING_DEVICE_TOKEN_SENT);
            PrefsUtils.commitOrApply(editor);
        }
        // Now query device token
        return INSTANCE.settings.getString(SETTING_DEVICE_TOKEN, null);
    }

    /**
     * Synchronized on the class lock, shared with the other synchronized static methods, so it
     * does not interleave with getDeviceToken or setDeviceToken.
     */
    public static synchronized boolean isDeviceTokenSent() {
        return INSTANCE.settings.getBoolean(SETTING_DEVICE_TOKEN_SENT, false);
    }

    public static synchronized void setDeviceTokenSent(boolean deviceTokenSent) {
        INSTANCE.savePreference(SETTING_DEVICE_TOKEN_SENT, deviceTokenSent);
    }

    @SuppressLint("CommitPrefEdits")
    public static synchronized void setDeviceToken(String deviceToken) {
        String lastToken = INSTANCE.settings.getString(SETTING_DEVICE_TOKEN, null);
        // A default of 0 means the hourly check always passes when no upload time has been
        // recorded.
        long lastUpdate = INSTANCE.settings.getLong(SETTING_DEVICE_TOKEN_LAST_UPLOAD, 0);
        long now = System.currentTimeMillis();

        // we have to send device token :
        // when token changes
        // when there was no device token before and now there is one
        // every hour
        if (!TextUtils.equals(deviceToken, lastToken) ||
                (deviceToken != null && lastToken == null) || now > lastUpdate + 3600 * 1000) {
            SharedPreferences.Editor editor = INSTANCE.settings.edit();
            editor.putString(SETTING_DEVICE_TOKEN, deviceToken);
            editor.putInt(SETTING_DEVICE_TOKEN_VERSION, getBuildNumber());
            editor.putLong(SETTING_DEVICE_TOKEN_LAST_UPLOAD, now);
            // Clearing the flag before syncing means isDeviceTokenSent reads false until something
            // calls setDeviceTokenSent(true).
            editor.putBoolean(SETTING_DEVICE_TOKEN_SENT, false);
            PrefsUtils.commitOrApply(editor);
            // Sync device token with server
            RequestService.syncPushToken(INSTANCE.context);
        }
    }

    public static String getDeviceId() {
        // The per-device ANDROID_ID string from secure settings.
        return Settings.Secure.getString(INSTANCE.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceType() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOs() {
        return Build.VERSION.RELEASE;
    }

    public static String getLang() {
        // The locale's toString form, for example en_US.
        return INSTANCE.context.getResources().getConfiguration().locale.toString();
    }

    public static String getMcc() {
        // Configuration.mcc is 0 when undefined, which gives the string "0". getMnc behaves the
        // same way.
        return Integer.toString(INSTANCE.context.getResources().getConfiguration().mcc);
    }

    public static String getMnc() {
        return Integer.toString(INSTANCE.context.getResources().getConfiguration().mnc);
    }

    public static boolean isJailbroken() {
        boolean rooted = false;
        try {
            // Rooted is true when any listed path exists. Because of the short-circuit OR,
            // exists() is not called for the remaining paths once one has matched.
            String[] listOfRootedFiles = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
                    "/system/bin/.ext/.su", "/system/usr/we-need-root/su-backup", "/system/xbin/mu",
                    "/system/app/Superuser.apk" };
            for (int i = 0; i < listOfRootedFiles.length; i++) {
                rooted = rooted || new File(listOfRootedFiles[i]).exists();
            }
        } catch (Throwable t) {
            // A Throwable from any file check makes the result false, even if an earlier path had
            // matched.
            rooted = false;
        }
        return rooted;
    }

    public static String getBundleId() {
        return INSTANCE.context.getPackageName();
    }

    public static String getBundleVersionName() {
        PackageInfo pi = INSTANCE.getPackageInfo();
        return pi != null ? pi.versionName : null;
    }

    public static int getBuildNumber() {
        PackageInfo pi = INSTANCE.getPackageInfo();
        // -1 signals that package info could not be loaded.
        return pi != null ? pi.versionCode : -1;
    }

    public static String getInterfaceIdiom() {
        // Computed on the first call and reused for the life of the process.
        if (INSTANCE.interfaceIdiom != null) {
            return INSTANCE.interfaceIdiom;
        } else {
            INSTANCE.interfaceIdiom = INSTANCE.determineInterfaceIdiom();
            return INSTANCE.interfaceIdiom;
        }
    }

    public static int getAppLaunchCount() {
        return INSTANCE.settings.getInt(SETTING_APP_LAUNCH_COUNT, 0);
    }

    public static void incrementAppLaunchCount() {
        INSTANCE.savePreference(SETTING_APP_LAUNCH_COUNT, getAppLaunchCount() + 1);
    }

    // PRIVATE METHODS

    private synchronized PackageInfo getPackageInfo() {
        // A failed load leaves the field null, so the next call tries again.
        if (packageInfo == null) {
            packageInfo = loadPackageInfo();
        }
        return packageInfo;
    }

    private PackageInfo loadPackageInfo() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Ln.e(TAG, "cannot load version name", e);
        }
        return packageInfo;
    }

    /**
     * This method determine the idiom of user device based on screen diagonal length in inches
     * unit.
     * Compute screen diagonal with cartesian distance method sqrt((x2-x1)^2 + (y2-y1)^2)
     */
    private String determineInterfaceIdiom() {

        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            // Physical size in inches is pixels divided by dots per inch. For 1080 by 1920 px at
            // 420 dpi, that gives about 2.57 by 4.57 inches.
            float x2 = dm.widthPixels / dm.xdpi;
            float y2 = dm.heightPixels / dm.ydpi;

            // Continuing the example, sqrt(6.61 + 20.90) is about 5.24 inches, below the
            // threshold, so the device counts as a phone.
            double screenDiagonalInches = Math.sqrt(Math.pow(x2, 2) + Math.pow(y2, 2));

            // The threshold is inclusive: a diagonal of exactly 6 inches counts as a tablet.
            if (screenDiagonalInches >= 6) {
                return Configuration.IDIOM_TABLET;
            }
        } catch (Exception exception) {
            // Any error while reading metrics falls through to the phone result.
            Ln.e(TAG, "An issue occured when determining idioms", exception);
        }

        return Configuration.IDIOM_PHONE;
    }

    public static String defaultGcmSenderID() {
        return DorbeVexSettings.GCM_SENDER_ID;
    }

    @SuppressLint("CommitPrefEdits")
    private void savePreference(String key, String value) {
        SharedPreferences.Editor editor = settings.edit();
        // A null value removes the key, so later reads return the caller's default instead of a
        // stored null.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        PrefsUtils.commitOrApply(editor);
    }

    @SuppressLint("CommitPrefEdits")
    private void savePreference(String key, boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        PrefsUtils.commitOrApply(editor);
    }

    @SuppressLint("CommitPrefEdits")
    private void savePreference(String key, int value) {
        SharedPreferences.Editor editor = settings.edit();
        // Used for the launch counter. The count starts at 0, so the first increment stores 1.
        editor.putInt(key, value);
        PrefsUtils.commitOrApply(editor);
    }

    @SuppressLint("CommitPrefEdits")
    private void deletePreference(String key) {
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        PrefsUtils.commitOrApply(editor);
    }

    /**
     * This method sets the rich campaign display flag
     *
     * @param value Set it to true if you want to hide incoming rich campaigns
     */
    public static void setPauseRichCampaignDisplay(boolean value) {
        pauseRichCampaignDisplay = value;
    }

    /**
     * Reads the in-memory flag only. It returns false after a process restart until the setter is
     * called again.
     */
    public static boolean shouldPauseRichCampaign() {
        return pauseRichCampaignDisplay;
    }
}
