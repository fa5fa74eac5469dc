/*
 * Forwards debug and error messages to android.util.Log under the caller's tag.
 */
package com.dorbevex.android.internal.utils;

import android.util.Log;

/**
 * Thin wrapper around android.util.Log used by the SDK.
 */
public final class Ln {

    private Ln() {
    }

    /**
     * A null message is logged as the text "null".
     */
    public static void d(String tag, String msg) {
        // android.util.Log.d throws on a null message.
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
