/*
 * Shows the user's past rides. onCreate builds a TripHistoryRenderer, sets up the action bar,
 * stores the container, empty-state panel, message view and a layout inflater in static fields,
 * then starts RideHistoryTask when online. Offline, the list container is hidden and the no-trips
 * panel shows a retry message. Tapping that panel repeats the connection check and the task, so
 * the panel also works as a retry button, and the Up arrow finishes the activity.
 */
package com.lorvalor.tiss_safaris;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.net.tasks.RideHistoryTask;
import app.trips.ui.TripHistoryRenderer;
import app.util.AppConstants;

public class TripsHistory extends AppCompatActivity implements View.OnClickListener {

    public static LinearLayout containerLayout ;
    public static RelativeLayout noTripsLayout ;
    public static LayoutInflater inflater;
    public static TextView message ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trips_history);

        new WindowManager.LayoutParams();
        getResources().getDisplayMetrics();

        // The renderer receives this activity and is not kept in a field here.
        new TripHistoryRenderer(TripsHistory.this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("History");
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(AppConstants.actionBarColor)));


        containerLayout = findViewById(R.id.container);
        noTripsLayout = findViewById(R.id.noTrips);
        // Kept static alongside the views, so they are reachable through the class name. Each new
        // instance replaces them.
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        message = findViewById(R.id.message);

        noTripsLayout.setOnClickListener(this);

        String msg = AppConstants.msgNoInternet;
        // Online, the visibility of the container and panel is left as the layout defines it.
        if(BradWill.connectionChecker.isConnected()){
            //execute the ride history task
            new RideHistoryTask(TripsHistory.this).execute();
        }else{
            // Offline, the list is hidden and the panel shows the retry text. The panel's click
            // listener makes this text actionable.
            containerLayout.setVisibility(View.GONE);
            noTripsLayout.setVisibility(View.VISIBLE);
            message.setText("You seem to be offline. Click to retry.");
            Toast.makeText(TripsHistory.this, msg, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            TripsHistory.this.finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.noTrips:

                if(BradWill.connectionChecker.isConnected()){
                    // The online retry changes no visibility here. The panel stays as it was while
                    // the task runs.
                    new RideHistoryTask(this).execute();
                }else{
                    containerLayout.setVisibility(View.GONE);
                    noTripsLayout.setVisibility(View.VISIBLE);
                    message.setText("You seem to be offline. Click to retry.");
                    Toast.makeText(TripsHistory.this, AppConstants.msgNoInternet, Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }



}
