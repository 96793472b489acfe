// Stand-in for com.google.maps.android.PolyUtil (android-maps-utils).
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.internal.PolylineEncoding;

import java.util.ArrayList;
import java.util.List;

/**
 * Google's encoded polyline format (1e5 precision), done by google-maps-services' PolylineEncoding
 * on converted points.
 */
public final class PolyUtil {

    private PolyUtil() {
    }

    public static String encode(List<LatLng> path) {
        List<com.google.maps.model.LatLng> points = new ArrayList<>(path.size());
        for (LatLng point : path) {
            points.add(new com.google.maps.model.LatLng(point.latitude, point.longitude));
        }
        return PolylineEncoding.encode(points);
    }

    public static List<LatLng> decode(String encodedPath) {
        List<LatLng> path = new ArrayList<>();
        for (com.google.maps.model.LatLng point : PolylineEncoding.decode(encodedPath)) {
            path.add(new LatLng(point.lat, point.lng));
        }
        return path;
    }
}
