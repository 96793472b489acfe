// Stand-in for com.google.android.libraries.places.widget.Autocomplete (Places SDK).
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

/**
 * Opens the place search screen ({@link AutocompleteActivity}) and reads its answer back from the
 * result Intent, where the place or the error travels as plain extras.
 */
public final class Autocomplete {

    static final String EXTRA_COUNTRY = "places.country";
    private static final String EXTRA_PLACE_NAME = "places.place_name";
    private static final String EXTRA_PLACE_LAT = "places.place_lat";
    private static final String EXTRA_PLACE_LNG = "places.place_lng";
    private static final String EXTRA_STATUS_CODE = "places.status_code";
    private static final String EXTRA_STATUS_MESSAGE = "places.status_message";

    private Autocomplete() {
    }

    /**
     * @return the place picked on the search screen, or null when the Intent carries none
     */
    public static Place getPlaceFromIntent(Intent intent) {
        if (!intent.hasExtra(EXTRA_PLACE_LAT)) {
            return null;
        }
        return new Place(intent.getStringExtra(EXTRA_PLACE_NAME),
                new LatLng(intent.getDoubleExtra(EXTRA_PLACE_LAT, 0), intent.getDoubleExtra(EXTRA_PLACE_LNG, 0)));
    }

    /**
     * @return the error of a failed search, or null when the Intent carries none
     */
    public static Status getStatusFromIntent(Intent intent) {
        if (!intent.hasExtra(EXTRA_STATUS_CODE)) {
            return null;
        }
        return new Status(intent.getIntExtra(EXTRA_STATUS_CODE, 0), intent.getStringExtra(EXTRA_STATUS_MESSAGE));
    }

    static Intent placeResult(Place place) {
        return new Intent()
                .putExtra(EXTRA_PLACE_NAME, place.getName())
                .putExtra(EXTRA_PLACE_LAT, place.getLatLng().latitude)
                .putExtra(EXTRA_PLACE_LNG, place.getLatLng().longitude);
    }

    static Intent statusResult(Status status) {
        return new Intent()
                .putExtra(EXTRA_STATUS_CODE, status.getStatusCode())
                .putExtra(EXTRA_STATUS_MESSAGE, status.getStatusMessage());
    }

    /**
     * Builds the Intent of the search screen. The screen is always full-screen and its places
     * always carry name and coordinates, so mode and fields are not kept.
     */
    public static class IntentBuilder {
        private String country;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        /**
         * Keeps only results in this country (ISO 3166 two-letter code).
         */
        public IntentBuilder setCountry(String country) {
            this.country = country;
            return this;
        }

        /**
         * @throws IllegalStateException when Places has not been initialized
         */
        public Intent build(Context context) {
            if (!Places.isInitialized()) {
                throw new IllegalStateException("Places must be initialized first.");
            }
            return new Intent(context, AutocompleteActivity.class).putExtra(EXTRA_COUNTRY, country);
        }
    }
}
