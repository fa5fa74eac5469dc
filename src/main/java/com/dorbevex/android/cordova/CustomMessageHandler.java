package com.dorbevex.android.cordova;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorbevex.android.MessageHandler;

/**
 * Opens the app's launch activity (the Cordova page) with the message's extras.
 */
public class CustomMessageHandler implements MessageHandler {

    @Override
    public void onNotificationOpened(Context context, String url, Bundle extras) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
