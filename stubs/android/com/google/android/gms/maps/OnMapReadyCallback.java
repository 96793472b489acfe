// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (play-services-maps).
package com.google.android.gms.maps;

/**
 * Receives the map of a {@link SupportMapFragment} once it is ready.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
