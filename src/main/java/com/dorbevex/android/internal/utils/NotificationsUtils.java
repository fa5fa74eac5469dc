/*
 * Reports whether the user lets the app post notifications. On API 24 and later it asks the
 * NotificationManager system service, because areNotificationsEnabled first exists there.
 */
package com.dorbevex.android.internal.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class NotificationsUtils {

    private NotificationsUtils() {
    }

    /**
     * Whether the user lets the application show notifications; always true before API 24.
     */
    public static boolean isNotificationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager.areNotificationsEnabled();
        }
        return true;
    }
}
