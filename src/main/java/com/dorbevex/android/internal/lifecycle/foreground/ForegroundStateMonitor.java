/*
 * Decides whether the app is in the foreground by counting started activities through
 * `Application` lifecycle callbacks. `choose` builds the monitor in a given starting state,
 * reports that state to the listener at once, and registers callbacks that only react to started
 * and stopped activities. The listener is called on each change between zero and one started
 * activity, and never twice in a row with the same value.
 */
package com.dorbevex.android.internal.lifecycle.foreground;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Follows the application's started activities and reports foreground changes.
 */
public class ForegroundStateMonitor {

    public interface ForegroundStateListener {
        void foregroundStateChanged(boolean foregroundState);
    }

    private final ForegroundStateListener listener;
    private boolean foreground;
    /**
     * Number of activities between `onStart` and `onStop`; it is kept at zero or above.
     */
    private int startedActivities = 0;

    private ForegroundStateMonitor(ForegroundStateListener listener, boolean foreground) {
        this.listener = listener;
        this.foreground = foreground;
    }

    /**
     * Starts in the given state, tells the listener at once, then follows the activities.
     */
    public static ForegroundStateMonitor choose(Context context, ForegroundStateListener listener, boolean foreground) {
        final ForegroundStateMonitor monitor = new ForegroundStateMonitor(listener, foreground);
        // The listener hears the starting state before any activity callback, even when that state
        // is later corrected.
        listener.foregroundStateChanged(foreground);
        // The application context is cast to `Application`, because only that class offers
        // lifecycle callback registration.
        Application application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                monitor.onActivityStarted();
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                monitor.onActivityStopped();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        return monitor;
    }

    public boolean isForeground() {
        return foreground;
    }

    private void onActivityStarted() {
        startedActivities++;
        // Only the step from zero to one started activity can switch to foreground. Example: start
        // A (count 1, foreground), start B (2), stop A (1), stop B (0, background). If the monitor
        // began in the foreground state, the first start makes no call.
        if (startedActivities == 1 && !foreground) {
            foreground = true;
            listener.foregroundStateChanged(true);
        }
    }

    private void onActivityStopped() {
        // A stop for an activity started before registration would push the count below zero, so
        // the count is held at zero. If the monitor began in the foreground, such a stop still
        // reports background.
        if (startedActivities > 0) {
            startedActivities--;
        }
        if (startedActivities == 0 && foreground) {
            foreground = false;
            listener.foregroundStateChanged(false);
        }
    }
}
