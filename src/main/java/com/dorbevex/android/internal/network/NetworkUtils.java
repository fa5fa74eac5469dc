/*
 * Reports the active network's type name, or "none" when the device has no connected network.
 */
package com.dorbevex.android.internal.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * The active network's type name (e.g. "WIFI", "MOBILE"), or the literal "none" when not connected.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // A network can be active but not connected, for example while it is still connecting, and
        // that case also gives "none".
        if (info != null && info.isConnected()) {
            return info.getTypeName();
        }
        return "none";
    }
}
