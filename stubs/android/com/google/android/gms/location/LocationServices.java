// Stand-in for com.google.android.gms.location.LocationServices (play-services-location).
package com.google.android.gms.location;

import android.app.Activity;

/**
 * Entry point of the location API.
 */
public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
