package app.util;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.LocationSettingsDialog;

/**
 * The map screen's location check.
 */
public class MapSetup {

    /**
     * Shows LocationSettingsDialog when neither the GPS nor the network location provider is
     * enabled. The activity must be an AppCompatActivity (MainActivity is).
     */
    public void attach(Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            new LocationSettingsDialog((AppCompatActivity) activity).show();
        }
    }
}
