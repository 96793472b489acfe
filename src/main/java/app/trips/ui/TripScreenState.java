package app.trips.ui;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;

/**
 * What a statement list (wallet or NHIF) shares with its row listeners: the screen and the
 * entries shown.
 */
public class TripScreenState {

    public AppCompatActivity activity;
    public JSONArray tripRides;

    public TripScreenState(AppCompatActivity activity) {
        this.activity = activity;
    }
}
