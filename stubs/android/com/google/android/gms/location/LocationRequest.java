// Stand-in for com.google.android.gms.location.LocationRequest (play-services-location).
package com.google.android.gms.location;

/**
 * How often and how precisely location updates are wanted.
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** Default: one fix an hour. */
    private long interval = 60 * 60 * 1000;

    public LocationRequest() {
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
