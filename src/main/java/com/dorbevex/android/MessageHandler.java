/*
 * Callback type that the SDK calls with the opened notification's URL and extras.
 */
package com.dorbevex.android;

import android.content.Context;
import android.os.Bundle;

/**
 * Called when the user opens a notification. The url may be null.
 */
public interface MessageHandler {

    void onNotificationOpened(Context context, String url, Bundle extras);
}
