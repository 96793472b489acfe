// Stand-in for com.google.android.gms.location.LocationRequest (play-services-location).
package com.google.android.gms.location;

/**
 * How often and how precisely location updates are wanted.
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** Defaults: balanced power (102), one fix an hour. */
    private int priority = 102;
    private long interval = 60 * 60 * 1000;

    public LocationRequest() {
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }
}
