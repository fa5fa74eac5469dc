/*
 * Cordova plugin whose `execute` hands each call from the page to `FAJavaScriptCallProcessor` and
 * reports success only for actions that were handled.
 */
package com.dorbevex.android.cordova;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin (feature "DorbeVex") handing the page's calls to FAJavaScriptCallProcessor.
 */
public class DorbeVexPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // A new processor is made for each call, so no state is kept between calls from the page.
        boolean handled = new FAJavaScriptCallProcessor().process(this, action, args);
        if (handled) {
            callbackContext.success();
        }
        // Returning false tells Cordova the action was not recognised, and the callback is then
        // left untouched.
        return handled;
    }
}
