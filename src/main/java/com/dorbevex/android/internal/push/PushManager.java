/*
 * Builds the SDK's system notifications and handles taps on them. `processLocalNotification` shows
 * a notification whose tap and optional button send broadcasts to `FaSdkReceiver`, which carry the
 * original extras plus the notification id. The two `process*Action` methods handle those
 * broadcasts: a tap opens a stored rich campaign or calls the message handler, and a button press
 * dismisses the notification and calls the handler with the button's URL. The extra key constants
 * are shared between the incoming intent, the broadcasts and the handlers, so they must stay in
 * step.
 */
package com.dorbevex.android.internal.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.activities.RichCampaignActivity;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.object.campaigns.RichCampaign;

/**
 * Shows the SDK's notifications and handles what happens when they are opened.
 */
public class PushManager {

    private static final String CHANNEL_ID = "dorbevex";
    private static final String EXTRA_TITLE = "EXTRA_FA_TITLE";
    private static final String EXTRA_MESSAGE = "EXTRA_FA_MESSAGE";
    private static final String EXTRA_URL = "EXTRA_FA_URL";
    /**
     * Names the stored rich campaign to show when the notification is tapped.
     */
    private static final String EXTRA_CAMPAIGN_ID = "com.dorbevex.internal.CAMPAIGN_ID";
    /**
     * Set on every broadcast by `getBroadcast`, so the handlers can tell which notification sent
     * it.
     */
    private static final String EXTRA_NOTIFICATION_ID = "com.dorbevex.internal.NOTIFICATION_ID";
    private static final String EXTRA_BUTTON_TITLE = "EXTRA_FA_BUTTON_TITLE";
    private static final String EXTRA_BUTTON_URL = "EXTRA_FA_BUTTON_URL";

    /**
     * Shows a system notification from the intent's extras; its tap (and its button, when there is
     * one) broadcasts to FaSdkReceiver with the same extras.
     */
    @SuppressWarnings("deprecation")
    public static void processLocalNotification(Context context, Intent intent) {
        String title = intent.getStringExtra(EXTRA_TITLE);
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        // Without an id extra, the low 31 bits of the current time are used, which keeps the id
        // non-negative. Two notifications in the same millisecond would share an id, and the
        // second would replace the first.
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, (int) (System.currentTimeMillis() & 0x7fffffff));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        // From Android O a channel is required; creating one that already exists leaves the
        // existing channel as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(getBroadcast(context, intent, FaSdkReceiver.ACTION_NOTIFICATION, notificationId));

        String buttonTitle = intent.getStringExtra(EXTRA_BUTTON_TITLE);
        // The button appears only when the intent carries a button title.
        if (buttonTitle != null) {
            builder.addAction(0, buttonTitle,
                    getBroadcast(context, intent, FaSdkReceiver.ACTION_NOTIFICATION_BUTTON, notificationId));
        }
        // Posting again with an id already shown replaces that notification.
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Shows the stored rich campaign named by the notification, or hands the message to the
     * message handler.
     */
    public static void processNotificationContentAction(Context context, Intent intent) {
        String campaignId = intent.getStringExtra(EXTRA_CAMPAIGN_ID);
        // A missing campaign id and a campaign missing from the database both end in the handler
        // branch.
        RichCampaign campaign = campaignId == null ? null : Hub.getDatabase().getRichCampaign(campaignId);
        // While rich campaign display is paused, the notification falls back to the message
        // handler even when a campaign is found.
        if (campaign != null && !Configuration.shouldPauseRichCampaign()) {
            context.startActivity(RichCampaignActivity.getIntent(context, campaign).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            // The URL may be null, and the handler decides what that means; the whole extras
            // bundle, including the SDK's own keys, is passed on.
            Hub.getMessageHandler().onNotificationOpened(context, intent.getStringExtra(EXTRA_URL), intent.getExtras());
        }
    }

    /**
     * Dismisses the notification, then hands the button's URL to the message handler.
     */
    public static void processNotificationButtonAction(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is always set by `getBroadcast`; 0 is only the fallback when it is missing.
        notificationManager.cancel(intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0));
        Hub.getMessageHandler().onNotificationOpened(context, intent.getStringExtra(EXTRA_BUTTON_URL), intent.getExtras());
    }

    /**
     * A broadcast to FaSdkReceiver with the given action, carrying the intent's extras and the
     * notification id.
     */
    private static PendingIntent getBroadcast(Context context, Intent intent, String action, int notificationId) {
        // The tap and the button share one request code but use different actions, so their
        // `PendingIntent`s stay separate, while notifications with different ids never overwrite
        // each other's.
        Intent broadcast = FaSdkReceiver.getBroadCastIntent(context, action);
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        // Put after the copied extras, so the id actually used wins over any id the extras brought
        // with them.
        broadcast.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        // `FLAG_UPDATE_CURRENT` puts the new extras into a matching `PendingIntent` that already
        // exists.
        return PendingIntent.getBroadcast(context, notificationId, broadcast, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
