package app.trips.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppConstants;

import com.lorvalor.tiss_safaris.R;
import com.lorvalor.tiss_safaris.TripDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws the rides of a "user/ride_history" reply as trip_entry_layout rows. Tapping a row opens
 * TripDetails for that ride (extra AppConstants.extraRideId, the ride id as text).
 */
public class TripHistoryRenderer {

    public AppCompatActivity activity;

    public TripHistoryRenderer(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Replaces the container's rows with one row per element of the reply's "rides" array.
     */
    public void renderTrips(JSONObject json, LinearLayout container, LayoutInflater inflater) {
        container.removeAllViews();

        try {
            JSONArray rides = json.getJSONArray("rides");

            for (int i = 0; i < rides.length(); i++) {
                JSONObject ride = rides.getJSONObject(i);

                View row = inflater.inflate(R.layout.trip_entry_layout, container, false);
                TextView pickup = row.findViewById(R.id.pickup);
                TextView destination = row.findViewById(R.id.destination);
                TextView date = row.findViewById(R.id.date);
                TextView status = row.findViewById(R.id.status);
                TextView amount = row.findViewById(R.id.amount);

                pickup.setText(ride.optString("pickup"));
                destination.setText(ride.optString("destination"));
                date.setText(ride.optString("date"));
                status.setText(ride.optString("ride_status"));
                // The fare paid once known, otherwise the quoted amount.
                amount.setText(ride.has("final_total") ? ride.optString("final_total") : ride.optString("amount"));

                final String rideId = String.valueOf(ride.getInt("rideID"));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, TripDetails.class);
                        intent.putExtra(AppConstants.extraRideId, rideId);
                        activity.startActivity(intent);
                    }
                });

                container.addView(row);
            }
        } catch (JSONException e) {
            // Rows already added stay on screen.
            Toast.makeText(activity, AppConstants.msgGenericError, Toast.LENGTH_SHORT).show();
        }
    }
}
