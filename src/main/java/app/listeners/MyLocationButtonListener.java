/*
 * Resets the trip to a fresh pickup search when the map's my-location button is pressed.
 */
package app.listeners;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.lorvalor.tiss_safaris.MainActivity;

public class MyLocationButtonListener implements GoogleMap.OnMyLocationButtonClickListener {
    public final MainActivity activity;

    public MyLocationButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Step 4 lets the next camera-idle lookup and the next location fix fill the pickup field.
        activity.selectionStep = 4;
        activity.destinationLatLng = null;
        MainActivity.destinationName = null;
        MainActivity.searchToText.setText("");
        MainActivity.googleMap.clear();
        MainActivity.hailContainer.setVisibility(View.GONE);
        // Returning false keeps the map's default handling, which moves the camera to the user's
        // location.
        return false;
    }
}
