/*
 * Starts the full-screen Places autocomplete search for the destination, limited to Kenya and
 * asking for each place's ID, name and coordinates.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.lorvalor.tiss_safaris.MainActivity;

import java.util.Arrays;

public class DestinationSearchClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public DestinationSearchClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        // Step 3 marks the pending result as a destination and makes the camera-idle geocoder
        // leave the pickup field alone.
        activity.selectionStep = 3;
        MainActivity.setSkipNextRefresh(activity, true);

        Intent intent = new Autocomplete.IntentBuilder(
                AutocompleteActivityMode.FULLSCREEN,
                Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG)
        ).setCountry("KE").build(activity);
        // Request code 1000 is shared with the pickup search; selectionStep is what tells them
        // apart.
        activity.startActivityForResult(intent, 1000);
    }
}
