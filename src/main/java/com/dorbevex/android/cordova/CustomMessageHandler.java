/*
 * Message handler for Cordova apps that ignores the URL, so every opened notification lands in the
 * app's web page.
 */
package com.dorbevex.android.cordova;

import android.content.Context;
import android.os.Bundle;

import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.push.DefaultMessageHandler;

/**
 * Opens the app's launch activity (the Cordova page) with the message's extras, whatever the URL.
 */
public class CustomMessageHandler implements MessageHandler {

    @Override
    public void onNotificationOpened(Context context, String url, Bundle extras) {
        // Passing null instead of the URL makes `DefaultMessageHandler` take its launch-activity
        // branch, which still copies the extras.
        new DefaultMessageHandler().onNotificationOpened(context, null, extras);
    }
}
