// Stand-in for com.gsanthosh91.decoderoutekey.DecodeRoute (DecodeRouteKey library).
package com.gsanthosh91.decoderoutekey;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.util.List;

/**
 * Draws an encoded route on the map: the route line, a marker at its first point labelled with
 * the source address (snippet: its eta) and one at its last point with the destination's.
 */
public class DecodeRoute {

    private final GoogleMap map;
    private final List<LatLng> points;
    private DecodeAddress sourceAddress;
    private DecodeAddress destinationAddress;

    public DecodeRoute(Context context, GoogleMap map, String encodedPolyline) {
        this.map = map;
        this.points = PolyUtil.decode(encodedPolyline);
    }

    public void setSourceAddress(DecodeAddress sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public void setDestinationAddress(DecodeAddress destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    /**
     * Draws the route; an empty route draws nothing.
     */
    public void start() {
        if (points.isEmpty()) {
            return;
        }
        map.addPolyline(new PolylineOptions().addAll(points));
        map.addMarker(marker(points.get(0), sourceAddress));
        map.addMarker(marker(points.get(points.size() - 1), destinationAddress));
    }

    private static MarkerOptions marker(LatLng position, DecodeAddress address) {
        MarkerOptions options = new MarkerOptions().position(position);
        if (address != null) {
            options.title(address.getAddress()).snippet(address.getEta());
        }
        return options;
    }
}
