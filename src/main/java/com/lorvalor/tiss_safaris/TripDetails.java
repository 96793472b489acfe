/*
 * Shows the details of one ride whose id arrives as an Intent extra, loading them through
 * RideDetailsTask when online and otherwise showing a retry panel. Views are held in static
 * fields, so they are reachable through the class name and each onCreate overwrites them. onClick
 * handles three views: calling the driver's number, starting SubjectsTask to report the ride, and
 * retrying the load from the offline panel. CALL_PHONE is checked through hasPermissions when the
 * screen is created and again before each call attempt.
 */
package com.lorvalor.tiss_safaris;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.net.tasks.RideDetailsTask;
import app.net.tasks.SubjectsTask;
import app.util.AppConstants;

import de.hdodenhof.circleimageview.CircleImageView;

public class TripDetails extends AppCompatActivity implements View.OnClickListener {

    public static TextView amount, pickup, destination, driverName, numberPlate, make, driverPhone;
    public ImageButton callDriver;
    public static Button report;
    public static CircleImageView driverImg;
    public static WindowManager.LayoutParams layoutParams;
    public static DisplayMetrics metrics;
    public Intent i = null;
    public static String rideId;
    public static LinearLayout mainContainer, driverLayout;
    public static RelativeLayout noInternet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_details);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Trip Details");

        mainContainer = findViewById(R.id.mainContainer);
        driverLayout = findViewById(R.id.driverLayout);
        noInternet =  findViewById(R.id.noInternet);
        amount = findViewById(R.id.amount);
        pickup = findViewById(R.id.pickup);
        destination = findViewById(R.id.destination);
        driverName = findViewById(R.id.driverName);
        numberPlate = findViewById(R.id.numberPlate);
        callDriver = findViewById(R.id.callDriver);
        make = findViewById(R.id.make);
        driverPhone = findViewById(R.id.driverPhone);
        report =  findViewById(R.id.report);
        driverImg = findViewById(R.id.driverImg);

        i = getIntent();
        // rideId stays null when the extra is absent. The branch below then shows the generic
        // error instead of starting the task.
        rideId = i.getStringExtra(AppConstants.extraRideId);

        // Full screen width and wrap-content height, kept in static fields like the views.
        layoutParams = new WindowManager.LayoutParams();
        metrics = getResources().getDisplayMetrics();
        layoutParams.width   = metrics.widthPixels;
        layoutParams.height   = WindowManager.LayoutParams.WRAP_CONTENT;

        callDriver.setOnClickListener(this);
        report.setOnClickListener(this);
        noInternet.setOnClickListener(this);

        // msg holds the no-internet text for the offline branch and is replaced by the generic
        // error only when online but rideId is missing.
        String msg = AppConstants.msgNoInternet;
        if(BradWill.connectionChecker.isConnected()){
            // Online, the details container is shown and the retry panel hidden before loading
            // starts.
            mainContainer.setVisibility(View.VISIBLE);
            noInternet.setVisibility(View.GONE);
            if(rideId!=null){
                //execute the rides details
                new RideDetailsTask(this, rideId).execute();
            }else{
                msg = AppConstants.msgGenericError;
                Toast.makeText(TripDetails.this, msg, Toast.LENGTH_SHORT).show();
            }
        }else{
            mainContainer.setVisibility(View.GONE);
            noInternet.setVisibility(View.VISIBLE);
            Toast.makeText(TripDetails.this, msg, Toast.LENGTH_SHORT).show();
        }

        // Request code 1 tags this request for the permission result callback. The request is made
        // whichever branch ran above.
        String[] permissions = {Manifest.permission.CALL_PHONE};
        if(!hasPermissions(TripDetails.this, permissions) ){
            ActivityCompat.requestPermissions(TripDetails.this, permissions, 1);
        }
    }

    /**
     * Returns true only when every listed permission is granted. Below Android 6.0 (API 23), or
     * with a null context or array, it returns true without checking, because runtime grants exist
     * only from that version. Example: {CALL_PHONE} not granted on API 26 returns false at the
     * first entry, and an empty array returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null){
            for(String permission: permissions){
                if(ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                    return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id){
            case R.id.callDriver:
                //make a call to the driver
                String msg = AppConstants.errorCallStart;
                String[] permissions = {Manifest.permission.CALL_PHONE};
                // The permission request is asynchronous, so the call attempt below runs before
                // the user answers.
                if(!hasPermissions(TripDetails.this, permissions) ){
                    ActivityCompat.requestPermissions(TripDetails.this, permissions, 1);
                }

                if(driverPhone != null)
                {
                    Log.d("PHONE_NUMBER", driverPhone.getText().toString());
                    try{
                        // A blank or whitespace-only number skips the call and falls through to
                        // the errorCallStart toast. An exception from startActivity, such as the
                        // SecurityException ACTION_CALL throws without the permission, also leads
                        // to that toast.
                        if(driverPhone.getText().toString().trim().length()>0){
                            // The untrimmed text goes into the tel: URI. Only the emptiness test
                            // uses the trimmed value.
                            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + driverPhone.getText().toString())));
                            return;
                        }
                    }catch (Exception e){
                        //the call could not be started, fall through to the error message
                    }
                }
                Toast.makeText(TripDetails.this, msg, Toast.LENGTH_SHORT).show();
                break;
            case R.id.report:
                // msg is reassigned rather than declared again because all switch cases share one
                // scope.
                msg = AppConstants.msgNoInternet;
                if(BradWill.connectionChecker.isConnected()){
                    new SubjectsTask(this).execute();
                    return;
                }
                Toast.makeText(TripDetails.this, msg, Toast.LENGTH_SHORT).show();
                break;
            case R.id.noInternet:
                msg = AppConstants.msgNoInternet;
                // Retry shows the details again and reloads the ride.
                if(BradWill.connectionChecker.isConnected()){
                    mainContainer.setVisibility(View.VISIBLE);
                    noInternet.setVisibility(View.GONE);
                    // rideId is the value stored when the screen was created.
                    new RideDetailsTask(this, rideId).execute();
                    return;
                }else{
                    mainContainer.setVisibility(View.GONE);
                    noInternet.setVisibility(View.VISIBLE);
                }
                Toast.makeText(TripDetails.this, msg, Toast.LENGTH_SHORT).show();
                break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The Up arrow finishes this activity, returning to whatever screen lies beneath it. The
        // item is still passed on to the superclass.
        if (id == android.R.id.home) {
            TripDetails.this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
