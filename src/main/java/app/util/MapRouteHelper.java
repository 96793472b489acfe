package app.util;

import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.DirectionsApi;
import com.google.maps.GeoApiContext;
import com.google.maps.model.DirectionsResult;
import com.lorvalor.tiss_safaris.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Route lookups, the hail payload and reverse geocoding for the map screen.
 */
public class MapRouteHelper {
    private static final ExecutorService lookups = Executors.newSingleThreadExecutor();

    public MapRouteHelper(MainActivity activity) {
    }

    /**
     * Asks Directions for the route between two "lat,lng" points and returns the points of the
     * first route's overview polyline. Blocks the calling thread and returns null on any failure
     * or when there is no route.
     */
    public List<LatLng> getRoutePoints(GeoApiContext context, String origin, String destination) {
        try {
            // The callers run on the main thread, where Android refuses network calls: the
            // request runs on a worker thread and the caller waits for its answer.
            DirectionsResult result = lookups.submit(new Callable<DirectionsResult>() {
                @Override
                public DirectionsResult call() throws Exception {
                    return DirectionsApi.newRequest(context)
                            .origin(origin)
                            .destination(destination)
                            .await();
                }
            }).get();
            if (result == null || result.routes == null || result.routes.length == 0) {
                return null;
            }
            List<LatLng> points = new ArrayList<LatLng>();
            for (com.google.maps.model.LatLng point : result.routes[0].overviewPolyline.decodePath()) {
                points.add(new LatLng(point.lat, point.lng));
            }
            return points;
        } catch (Exception e) {
            Log.d("ROUTE_ERROR", String.valueOf(e.getMessage()));
            return null;
        }
    }

    /**
     * The hail payload, sent as the form field "json".
     */
    public String buildLocationJson(String originLat, String originLng, String originName,
                                    String destinationLat, String destinationLng, String destinationName) {
        JSONObject json = new JSONObject();
        try {
            json.put("pickup", originName);
            json.put("pickup_lat", originLat);
            json.put("pickup_long", originLng);
            json.put("destination", destinationName);
            json.put("dest_lat", destinationLat);
            json.put("dest_long", destinationLng);
        } catch (JSONException e) {
            Log.d("JSON_EXCEPTION", String.valueOf(e.getMessage()));
        }
        return json.toString();
    }

    /**
     * Reverse-geocodes the map centre. Returns the first address line, or null when there is no
     * address or the geocoder fails.
     */
    public String addressFor(GoogleMap googleMap, MainActivity activity) {
        LatLng centerPos = googleMap.getCameraPosition().target;
        Geocoder geocoder = new Geocoder(activity);
        try {
            List<Address> addresses = geocoder.getFromLocation(centerPos.latitude, centerPos.longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                String addressString = addresses.get(0).getAddressLine(0);
                if (addressString != null && !addressString.isEmpty()) {
                    return addressString;
                }
            }
        } catch (Exception e) {
            Log.d("LOCATION_ERROR", String.valueOf(e.getMessage()));
        }
        return null;
    }
}
