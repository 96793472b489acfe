// Stand-in for com.google.android.libraries.places.api.model.Place (Places SDK).
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place picked in the search screen.
 */
public final class Place {

    /**
     * The place fields a search may ask for.
     */
    public enum Field {
        ID, NAME, LAT_LNG
    }

    private final String name;
    private final LatLng latLng;

    public Place(String name, LatLng latLng) {
        this.name = name;
        this.latLng = latLng;
    }

    public String getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
