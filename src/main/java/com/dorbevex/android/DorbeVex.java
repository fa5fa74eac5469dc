/*
 * Public static facade of the SDK. `init` reads the faid from the manifest and sets up `Hub` and
 * `AttributeManager`, and it keeps the application context for later calls. The other methods
 * forward to `Hub`'s log manager and message handler, to `Configuration` or to `AttributeManager`.
 * `init` (or `initIfNecessary`) has to run first, since `registerGcm` uses the kept context and
 * the forwarded calls use the managers it sets up.
 */
package com.dorbevex.android;

import android.content.Context;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.attribute.AttributeManager;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Public entry point of the SDK.
 */
public final class DorbeVex {

    private static final String TAG = DorbeVex.class.getSimpleName();
    private static final String META_DATA_FAID = "com.dorbevex.android.FAID";

    /**
     * Static, so it is set once per process; only `init` sets it, and nothing here resets it.
     */
    private static boolean initialized = false;
    /**
     * Stays null until `init` runs; the push registration thread passes it to
     * `GoogleCloudMessaging`.
     */
    private static Context appContext;

    private DorbeVex() {
    }

    /**
     * Reads the faid from the application's manifest meta-data and sets the SDK up.
     */
    public static void init(Context context) {
        // The faid is null when the manifest has no such meta-data entry, and it is passed on as
        // is.
        Hub.init(context, UrlManager.getMetaDataString(context, META_DATA_FAID));
        AttributeManager.init(context);
        // The application context, not the caller's, is kept so that a static field holds no
        // `Activity`.
        appContext = context.getApplicationContext();
        initialized = true;
    }

    public static void initIfNecessary(Context context) {
        // Repeated calls after the first do nothing, so the manifest is read and the managers are
        // set up only once per process.
        if (!initialized) {
            init(context);
        }
    }

    public static void setMessageHandler(MessageHandler handler) {
        Hub.INSTANCE.setMessageHandler(handler);
    }

    public static void logEvent(String name, String payload) {
        // The payload becomes the log's details text; `LogManager` drops the log when log
        // collection is turned off.
        Hub.getLogManager().log(LogManager.TYPE_EVENT, name, new Details(payload));
    }

    public static void logError(String name, String payload) {
        Hub.getLogManager().log(LogManager.TYPE_ERROR, name, new Details(payload));
    }

    /**
     * Saves the sender id, then gets a push token off the main thread and hands it to Configuration.
     */
    public static void registerGcm(String senderId) {
        // The id is saved before the thread starts, and the thread reads it back through
        // `Configuration` rather than using the argument.
        Configuration.saveGcmSenderId(senderId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // `register` blocks on network I/O, which is why it runs on a new thread. On
                    // failure no token is stored and nothing is retried here.
                    String token = GoogleCloudMessaging.getInstance(appContext).register(Configuration.getGcmSenderId());
                    Configuration.setDeviceToken(token);
                } catch (IOException e) {
                    Ln.e(TAG, "Cannot register for push", e);
                }
            }
        }).start();
    }

    public static void registerGcm() {
        // Registers again with the stored sender id; whatever `Configuration` holds is saved back
        // unchanged.
        registerGcm(Configuration.getGcmSenderId());
    }

    public static void pauseRichCampaignDisplay() {
        Configuration.setPauseRichCampaignDisplay(true);
    }

    public static void resumeRichCampaignDisplay() {
        Configuration.setPauseRichCampaignDisplay(false);
    }

    public static void setCurrentIdentifier(String id) {
        AttributeManager.getInstance().setUserId(id);
    }

    public static void unsetCurrentIdentifier() {
        AttributeManager.getInstance().unsetUserId();
    }

    public static AttributeManager getAttributeManager() {
        return AttributeManager.getInstance();
    }
}
