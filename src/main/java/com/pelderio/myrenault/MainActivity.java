/*
 * Starts the Cordova web view and, once the base activity has set up, loads the configured start
 * page.
 */
package com.pelderio.myrenault;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set by <content src="..." /> in config.xml
        loadUrl(launchUrl);
    }
}
