// Stand-in for the Google Play services client (which needs the Play services app on the device):
// holds the request settings; only the interval is used, as the platform LocationManager's minimum
// time between updates.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_LOW_POWER = 104;

    private long interval;

    private long fastestInterval;

    private int priority;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public LocationRequest setFastestInterval(long fastestInterval) {
        this.fastestInterval = fastestInterval;
        return this;
    }

    /**
     * Any value is stored unchecked, whereas Play services throws IllegalArgumentException for a
     * priority it does not define.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
