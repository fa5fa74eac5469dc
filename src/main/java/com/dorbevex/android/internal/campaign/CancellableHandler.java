/*
 * `Handler` bound to the main looper, so its messages run on the UI thread.
 */
package com.dorbevex.android.internal.campaign;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the main looper.
 */
public class CancellableHandler extends Handler {

    public CancellableHandler() {
        super(Looper.getMainLooper());
    }
}
