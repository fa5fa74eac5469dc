/*
 * A single enum instance acts as the registry for the SDK's internal services, and the static
 * getters hand out the shared objects. `init` builds every service once from an Application
 * context. It registers the location manager for configuration changes, loads logs, and routes
 * foreground changes to the log manager, the request service and the location manager. It also
 * installs a crash handler built with the previous default handler, then closes sessions and runs
 * pending requests. Fields stay null until `init` has run, except the campaign intent map and the
 * lazily created message handler.
 */
package com.dorbevex.android.internal;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.DorbeVexException;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.campaign.CancellableHandler;
import com.dorbevex.android.internal.crash.CrashHandler;
import com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor;
import com.dorbevex.android.internal.location.FaLocationManager;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.push.DefaultMessageHandler;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.util.HashMap;
import java.util.Map;

public enum Hub {
    INSTANCE;
    final private static String TAG = DorbeVex.class.getName();
    /**
     * This flag is set only at the end of `init`, so later calls do nothing. If any step throws
     * first, the flag stays false and the next call rebuilds every service.
     */
    private boolean init = false;
    private FaLocationManager faLocationManager;
    private Database database;
    private LogManager logManager;
    private ForegroundStateMonitor foregroundStateMonitor;
    private GeofencingLocationRegister geofencingLocationRegister;
    private MessageHandler messageHandler;
    private CrashHandler crashHandler;
    private CancellableHandler campaignHandler;
    /**
     * This map is created here and replaced again inside `init`, so entries added before `init`
     * are dropped.
     */
    private Map<String, PendingIntent> campaignPendingIntents = new HashMap<String, PendingIntent>();

    /**
     * The context must be an Application instance, and null is rejected too. Both cases throw
     * `IllegalArgumentException` before any state changes.
     */
    public static void init(final Context context, String faid) {
        if (context == null || !(context instanceof Application)) {
            throw new IllegalArgumentException("Context passed to Hub.init() is not an Application one :" + context);
        }

        if (INSTANCE.init) {
            Ln.d(TAG, "Hub.init was true, do nothing");
        } else {
            INSTANCE.faLocationManager = new FaLocationManager(context);
            Configuration.INSTANCE.addListener(INSTANCE.faLocationManager);
            INSTANCE.faLocationManager.start();
            INSTANCE.database = new Database(context);
            UrlManager.init(context);
            Configuration.init(context);
            Configuration.setDorbeVexId(faid);
            INSTANCE.logManager = new LogManager(context);
            INSTANCE.logManager.load();
            // The listener reads `logManager` and `faLocationManager` through INSTANCE, which
            // works because both are assigned above before the monitor is created. Each change
            // reaches the log manager, the request service and the location manager, in that
            // order.
            INSTANCE.foregroundStateMonitor = ForegroundStateMonitor.choose(context, new ForegroundStateMonitor.ForegroundStateListener() {
                public void foregroundStateChanged(boolean foregroundState) {
                    INSTANCE.logManager.setSessionForeground(foregroundState);
                    RequestService.foregroundStateChanged(context, foregroundState);
                    INSTANCE.faLocationManager.foregroundStateChanged(foregroundState);
                }
            }, true);
            // The current default handler is captured before being replaced, so `CrashHandler`
            // receives it and the prior handler is not simply lost.
            Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            INSTANCE.crashHandler = new CrashHandler(previousHandler, context);
            Thread.setDefaultUncaughtExceptionHandler(INSTANCE.crashHandler);
            // Sessions are closed only after logs are loaded and the crash handler is installed.
            // Pending requests are then run from the request service.
            INSTANCE.logManager.closeSessions();
            RequestService.executePendingActions(context);
            INSTANCE.geofencingLocationRegister = new GeofencingLocationRegister();
            INSTANCE.campaignHandler = new CancellableHandler();
            INSTANCE.campaignPendingIntents = new HashMap<String, PendingIntent>();
            // Set last, so the flag is true only after every step above has succeeded.
            INSTANCE.init = true;
        }
    }


    /**
     * Like the getters below it, this returns whatever `init` stored, which is null before `init`
     * has run.
     */
    public static Database getDatabase() {
        if (INSTANCE == null) {
            throw DorbeVexException.newNotInitializedInstance();
        }
        return INSTANCE.database;
    }

    public static FaLocationManager getFaLocationManager() {
        if (INSTANCE == null) {
            throw DorbeVexException.newNotInitializedInstance();
        }
        return INSTANCE.faLocationManager;
    }

    public static ForegroundStateMonitor getForegroundStateMonitor() {
        if (INSTANCE == null) {
            throw DorbeVexException.newNotInitializedInstance();
        }
        return INSTANCE.foregroundStateMonitor;
    }

    public static LogManager getLogManager() {
        if (INSTANCE == null) {
            throw DorbeVexException.newNotInitializedInstance();
        }
        return INSTANCE.logManager;
    }


    public static GeofencingLocationRegister getGeofencingLocationRegister() {
        if (INSTANCE == null) {
            throw DorbeVexException.newNotInitializedInstance();
        }
        return INSTANCE.geofencingLocationRegister;
    }


    /**
     * If no handler was set, a `DefaultMessageHandler` is created on first call and reused
     * afterwards. This works even before `init`.
     */
    public static MessageHandler getMessageHandler() {
        if (INSTANCE == null) {
            throw DorbeVexException.newNotInitializedInstance();
        }
        if (INSTANCE.messageHandler == null) {
            INSTANCE.messageHandler = new DefaultMessageHandler();
        }
        return INSTANCE.messageHandler;
    }


    /**
     * This is an instance method, so it is called through `Hub.INSTANCE`. Passing null makes the
     * next `getMessageHandler` call create a fresh default handler.
     */
    public void setMessageHandler(MessageHandler handler) {
        this.messageHandler = handler;
    }


    /**
     * There is no initialization check here; the result is null until `init` has run.
     */
    public static CancellableHandler getCampaignHandler() {
        return INSTANCE.campaignHandler;
    }

    /**
     * This returns the live map itself, so callers share and modify one `HashMap`. References
     * taken before `init` point to the map that `init` replaces.
     */
    public static Map<String, PendingIntent> getCampaignPendingIntents() {
        return INSTANCE.campaignPendingIntents;
    }

}
