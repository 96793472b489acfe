/*
 * Records each location fix and centers the camera once when auto-follow is set. After the
 * my-location button has set step 4, it also fills the pickup field from the camera's center. The
 * step moves to 5 at once, so only the first fix after the button press fills the origin.
 */
package app.listeners;

import android.view.View;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;
import com.lorvalor.tiss_safaris.MainActivity;

public class LocationUpdateCallback extends LocationCallback {
    public final MainActivity activity;

    public LocationUpdateCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        if (locationResult.getLastLocation() == null) return;

        MainActivity.setLastLocation(activity, locationResult.getLastLocation());

        if (MainActivity.getAutoFollowCamera(activity) && MainActivity.googleMap != null) {
            MainActivity.centerCameraOn(activity, MainActivity.getLastLocation(activity));
            // Clearing the flag limits auto-follow to a single move, so later fixes don't pull the
            // camera away from where the user panned.
            MainActivity.setAutoFollowCamera(activity, false);
        }

        if (activity.selectionStep == 4) {
            activity.selectionStep = 5;

            LatLng centerPos = MainActivity.googleMap.getCameraPosition().target;
            String addressString = MainActivity.directionsHelper.addressFor(MainActivity.googleMap, activity);

            if (addressString != null) {
                MainActivity.searchFromText.setText(addressString);
                MainActivity.originName = addressString;
                activity.locationMarker.setVisibility(View.VISIBLE);
                activity.originLatLng = centerPos;
            }

            // With no destination chosen the marker is shown even if no address was found; with
            // one it is hidden, overriding the visibility set just above.
            if (activity.destinationLatLng == null) {
                activity.locationMarker.setVisibility(View.VISIBLE);
            } else {
                activity.locationMarker.setVisibility(View.GONE);
            }
        }
    }
}
