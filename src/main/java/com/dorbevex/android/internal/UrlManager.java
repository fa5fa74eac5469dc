/*
 * Keeps one base URL and builds each endpoint URL by appending a path constant to it. The base URL
 * comes from the manifest meta-data when `init` runs, and otherwise stays the built-in default.
 * `getMetaDataString` is the shared way to read a manifest meta-data string, and `DorbeVex.init`
 * uses it too.
 */
package com.dorbevex.android.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.utils.Ln;

/**
 * Builds the server URLs from the base URL in the manifest meta-data, or the vendor's default.
 */
public final class UrlManager {

    private static final String TAG = DorbeVex.class.getSimpleName();
    private static final String META_DATA_SERVER_URL = "com.dorbevex.android.SERVER_URL";

    private static final String DEFAULT_BASE_URL = DorbeVexSettings.DEFAULT_PROTOCOL + "://api" + DorbeVexSettings.DEFAULT_HOST;

    /**
     * Starts at the default, so the URL getters work even before `init` runs.
     */
    private static String baseUrl = DEFAULT_BASE_URL;

    private UrlManager() {
    }

    public static void init(Context context) {
        String url = getMetaDataString(context, META_DATA_SERVER_URL);
        // A missing meta-data entry resets the base URL to the default rather than keeping an
        // earlier value.
        baseUrl = url != null ? url : DEFAULT_BASE_URL;
    }

    /**
     * The string under the given name in the application's manifest meta-data, or null.
     */
    public static String getMetaDataString(Context context, String name) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // `metaData` is null when the application declares no meta-data at all, and that case
            // is also answered with null.
            return metaData != null ? metaData.getString(name) : null;
        } catch (PackageManager.NameNotFoundException e) {
            Ln.e(TAG, "Cannot read the application meta-data", e);
            // A missing package is logged and treated like a missing entry, so callers only ever
            // see a string or null.
            return null;
        }
    }

    public static String getSendAttributeUrl() {
        // Plain concatenation done at call time, so a later `init` changes every URL built after
        // it.
        return baseUrl + DorbeVexSettings.SEND_ATTRIBUTE_PROD;
    }

    public static String getCampaignsUrl() {
        return baseUrl + DorbeVexSettings.CAMPAIGNS_PROD;
    }

    public static String getSendLogsUrl() {
        return baseUrl + DorbeVexSettings.SEND_LOGS_PROD;
    }

    public static String getNotificationUrl() {
        return baseUrl + DorbeVexSettings.NOTIFICATION_PROD;
    }
}
