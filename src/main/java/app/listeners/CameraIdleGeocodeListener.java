/*
 * Reverse-geocodes the map's center each time the camera comes to rest and, depending on the
 * activity's selectionStep, fills the pickup field and origin from the result. The lookup runs on
 * a new background thread, and the view and field updates are posted back with runOnUiThread. Step
 * 0 sets the origin and moves to step 1, steps 2 and 3 change nothing beyond pendingText, and step
 * 4 sets the origin and shows the location marker again.
 */
package app.listeners;

import android.location.Address;
import android.location.Geocoder;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.lorvalor.tiss_safaris.MainActivity;

import java.util.List;

public class CameraIdleGeocodeListener implements GoogleMap.OnCameraIdleListener {
    public final MainActivity activity;

    public CameraIdleGeocodeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCameraIdle() {
        Log.d("GEO_ERROR", "LISTENER");
        // The center is read here on the calling thread, so the lookup uses the position at the
        // moment the camera stopped, even if it moves again before the result arrives.
        LatLng centerPos = MainActivity.googleMap.getCameraPosition().target;
        Geocoder geocoder = new Geocoder(activity);

        // The marker stays hidden while the lookup runs; only the step 4 branch makes it visible
        // again.
        activity.locationMarker.setVisibility(View.GONE);

        // The lookup may go over the network, so it runs off the main thread, and the address is
        // applied back on the main thread.
        new Thread(() -> {
            try {
                // At most one result is requested, so only the first address is ever read.
                List<Address> addresses = geocoder.getFromLocation(centerPos.latitude, centerPos.longitude, 1);
                activity.runOnUiThread(() -> {
                    try {
                        if (addresses != null && addresses.size() > 0) {

                            String addressString = addresses.get(0).getAddressLine(0);
                            String country = addresses.get(0).getCountryName();

                            // Both the first address line and the country must be non-empty, or
                            // nothing is updated, not even pendingText.
                            if (!addressString.isEmpty() && !country.isEmpty()) {
                                Log.d("GEO_ERROR", country);
                                MainActivity.pendingText = addressString;
                                if (activity.selectionStep == 0) {
                                    MainActivity.searchFromText.setText(addressString);
                                    activity.selectionStep = 1;
                                    activity.originLatLng = centerPos;
                                    MainActivity.searchFromText.setText(addressString);
                                    MainActivity.originName = addressString;
                                } else if (activity.selectionStep == 2 || activity.selectionStep == 3) {
                                    // no operation
                                } else if (activity.selectionStep == 4) {
                                    MainActivity.searchFromText.setText(MainActivity.pendingText);
                                    activity.originLatLng = centerPos;
                                    MainActivity.originName = addressString;
                                    activity.locationMarker.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.d("LOCATION_ERROR", String.valueOf(e.getMessage()));
                    }
                });
            } catch (Exception e) {
                Log.d("LOCATION_ERROR", String.valueOf(e.getMessage()));
            }
        }).start();
    }
}
