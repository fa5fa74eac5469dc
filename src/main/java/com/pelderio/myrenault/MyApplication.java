/*
 * At process start, after the base class setup, initialises the messaging library with the
 * application context, then registers the Cordova message handler with it.
 */
package com.pelderio.myrenault;

import android.support.multidex.MultiDexApplication;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.cordova.CustomMessageHandler;

public class MyApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        // Init DorbeVex
        DorbeVex.init(this);

        // Register message handler
        DorbeVex.setMessageHandler(new CustomMessageHandler());
    }
}
