/*
 * Default reaction to an opened notification: shows the URL in the SDK's web view activity, or
 * opens the app's launch activity when there is no URL, passing on the extras either way.
 */
package com.dorbevex.android.internal.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.activities.FaWebViewActivity;

/**
 * Opens the URL in FaWebViewActivity, or the app's launch activity when there is no URL.
 */
public class DefaultMessageHandler implements MessageHandler {

    @Override
    public void onNotificationOpened(Context context, String url, Bundle extras) {
        Intent intent;
        // An empty-string URL is not null, so it still goes to the web view.
        if (url != null) {
            intent = new Intent(context, FaWebViewActivity.class);
            if (extras != null) {
                intent.putExtras(extras);
            }
            // Put after the extras so that the given URL wins over the one they may carry.
            intent.putExtra("EXTRA_FA_URL", url);
        } else {
            // `getLaunchIntentForPackage` has an answer only when the app declares a launcher
            // activity.
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (extras != null) {
                // Here the extras can carry any "EXTRA_FA_URL" of their own on to the launch
                // activity.
                intent.putExtras(extras);
            }
        }
        // `NEW_TASK` is needed because the context given may be a receiver's or the application's,
        // not an `Activity`'s.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
