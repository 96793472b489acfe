/*
 * Lets the user rate a finished ride. onCreate fills the fare amount and driver photo from static
 * fields on RideStatusTask and RideCheckTask, stops MainActivity's pending refresh callback, and
 * sends submit taps to onClick. On submit with a connection, the star rating is stored as a string
 * in the static ratingValue and a RateRideTask is started; otherwise a toast reports what failed.
 * The Back key sends the user to the home screen instead of an earlier screen.
 */
package com.lorvalor.tiss_safaris;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.net.tasks.RateRideTask;
import app.net.tasks.RideCheckTask;
import app.net.tasks.RideStatusTask;
import app.util.AppConstants;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class RateTrip extends AppCompatActivity implements View.OnClickListener
{

    public TextView amount;
    public static RatingBar rate;
    public static WindowManager.LayoutParams layoutParams;
    public static DisplayMetrics metrics;

    public static String ratingValue;
    public Button rateBtn;
    public static EditText commentField;
    public CircleImageView driverImg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_trip);
        amount =  findViewById(R.id.amount);
        commentField = findViewById(R.id.comment);
        driverImg = findViewById(R.id.driverImg);
        rate = findViewById(R.id.rate);
        rateBtn =  findViewById(R.id.submit);

        // Full screen width and wrap-content height, stored in static fields shared by every instance.
        layoutParams = new WindowManager.LayoutParams();
        metrics = getResources().getDisplayMetrics();
        layoutParams.width   = metrics.widthPixels;
        layoutParams.height   = WindowManager.LayoutParams.WRAP_CONTENT;

        // Each source is applied only when both its amount and avatar are non-null. When both
        // sources qualify, the RideCheckTask values are applied second and win.
        if(RideStatusTask.amount!=null && RideStatusTask.avatar!=null){
            amount.setText(RideStatusTask.amount);
            Picasso.with(this).load(RideStatusTask.avatar).into(driverImg, null);
        }
        if(RideCheckTask.amount!=null && RideCheckTask.avatar!=null){
            amount.setText(RideCheckTask.amount);
            Picasso.with(this).load(RideCheckTask.avatar).into(driverImg, null);
        }

        // Removing the callback stops MainActivity's handler from running the refresh again while
        // this screen is open. The check skips the call when no runnable has been set.
        if(MainActivity.refreshRunnable != null)
        {
            MainActivity.handler.removeCallbacks(MainActivity.refreshRunnable);
        }
        rateBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        switch(view.getId()){
            case R.id.submit:
                // msg starts as the no-internet text and becomes the generic error once the
                // connection check passes, so the final toast names the stage that failed.
                String msg = AppConstants.msgNoInternet;
                if(BradWill.connectionChecker.isConnected()){
                    msg = AppConstants.msgGenericError;
                    try{
                        // The cast truncates toward zero, so a rating of 3.5 becomes "3" and 4.0
                        // becomes "4".
                        ratingValue = Integer.toString((int) rate.getRating());
                    }catch(Exception e){
                        //fall back to the float value of the rating
                        ratingValue = Float.toString(rate.getRating());
                    }
                    if(ratingValue != null){
                        // Returning here means no toast is shown once the task has started.
                        new RateRideTask(this) .execute();
                        return;
                    }
                }
                Toast.makeText(RateTrip.this, msg, Toast.LENGTH_SHORT).show();
                break;
        }
    }


    @Override
    public boolean onKeyDown(int key, KeyEvent keyEvent) {
        // Starting the home intent moves the app to the background. Returning true consumes the
        // key, so the default Back handling never finishes this activity.
        if (key == KeyEvent.KEYCODE_BACK)
        {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return true;
        }
        return super.onKeyDown(key, keyEvent);
    }


}
