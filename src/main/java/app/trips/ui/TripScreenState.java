package app.trips.ui;

import a.a.a.o;

import org.json.JSONArray;

/**
 * What a statement list (wallet or NHIF) shares with its row listeners: the screen and the
 * entries shown.
 */
public class TripScreenState {

    public o activity;
    public JSONArray tripRides;

    public TripScreenState(o activity) {
        this.activity = activity;
    }
}
