// Stand-in for com.google.android.gms.maps.model.PolylineOptions (play-services-maps).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Plumbing: a polyline as the map stand-in keeps it (its points).
 */
public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<>();

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
