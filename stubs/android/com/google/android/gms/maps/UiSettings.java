// Stand-in for com.google.android.gms.maps.UiSettings (play-services-maps).
package com.google.android.gms.maps;

/**
 * The map's UI switches; only the my-location button is kept.
 */
public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
