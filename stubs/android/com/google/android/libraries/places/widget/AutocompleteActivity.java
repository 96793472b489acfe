// Stand-in for com.google.android.libraries.places.widget.AutocompleteActivity (Places SDK).
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import java.io.IOException;
import java.util.List;

/**
 * The place search screen, built in code: a query field, a search button and the result rows.
 * The query goes to the platform Geocoder; results outside the requested country are left out.
 * Tapping a row returns RESULT_OK with the place, a failed lookup returns RESULT_ERROR with a
 * Status, and back returns RESULT_CANCELED.
 */
public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    private static final int MAX_RESULTS = 5;
    /** CommonStatusCodes.NETWORK_ERROR */
    private static final int NETWORK_ERROR = 7;
    private static final int PADDING = 24;

    private String country;
    private EditText queryField;
    private LinearLayout resultsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        country = getIntent().getStringExtra(Autocomplete.EXTRA_COUNTRY);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(PADDING, PADDING, PADDING, PADDING);

        queryField = new EditText(this);
        queryField.setHint("Search");
        queryField.setSingleLine(true);
        root.addView(queryField);

        Button searchButton = new Button(this);
        searchButton.setText("Search");
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A search runs only when the button is tapped, unlike the real screen, which
                // suggests places while the user types.
                search();
            }
        });
        root.addView(searchButton);

        resultsLayout = new LinearLayout(this);
        resultsLayout.setOrientation(LinearLayout.VERTICAL);
        root.addView(resultsLayout);

        setContentView(root);
    }

    private void search() {
        String query = queryField.getText().toString().trim();
        resultsLayout.removeAllViews();
        if (query.isEmpty()) {
            return;
        }
        try {
            showResults(new Geocoder(this).getFromLocationName(query, MAX_RESULTS));
        } catch (IOException e) {
            fail(e.getMessage());
        }
    }

    private void showResults(List<Address> addresses) {
        for (Address address : addresses) {
            if (!address.hasLatitude() || !address.hasLongitude()) {
                continue;
            }
            // An address with no country code is kept even when a country is set. The real screen
            // passes the country to the Places service as a restriction instead of filtering
            // results afterwards.
            if (country != null && address.getCountryCode() != null
                    && !country.equalsIgnoreCase(address.getCountryCode())) {
                continue;
            }
            addRow(address);
        }
        if (resultsLayout.getChildCount() == 0) {
            TextView none = new TextView(this);
            none.setText("No results");
            none.setPadding(PADDING, PADDING, PADDING, PADDING);
            resultsLayout.addView(none);
        }
    }

    /**
     * One row per address. The place name is the feature name, else the first address line.
     */
    private void addRow(Address address) {
        String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
        String name = address.getFeatureName() != null ? address.getFeatureName() : line;
        final Place place = new Place(name, new LatLng(address.getLatitude(), address.getLongitude()));

        TextView row = new TextView(this);
        row.setText(line == null || line.equals(name) ? name : name + "\n" + line);
        row.setPadding(PADDING, PADDING, PADDING, PADDING);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK, Autocomplete.placeResult(place));
                finish();
            }
        });
        resultsLayout.addView(row);
    }

    private void fail(String errorMessage) {
        String message = errorMessage == null ? "Place lookup failed" : "Place lookup failed: " + errorMessage;
        setResult(RESULT_ERROR, Autocomplete.statusResult(new Status(NETWORK_ERROR, message)));
        finish();
    }
}
