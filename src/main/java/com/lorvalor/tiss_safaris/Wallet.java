/*
 * Shows the user's credit balance and statement. onCreate lays out the screen, attaches listener
 * classes to the top-up, share, offline-retry and no-credits panels, and sends a logged-out user
 * to Welcome. onResume starts WalletStatementTask behind a progress panel when online, or shows
 * "N/A" with the offline panel when not. Views and the inflater live in static fields, so each new
 * instance replaces them.
 */
package com.lorvalor.tiss_safaris;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.listeners.ShareFareClickListener;
import app.listeners.TopUpClickListener;
import app.listeners.WalletNoCreditsClickListener;
import app.listeners.WalletNoInternetClickListener;
import app.net.tasks.WalletStatementTask;
import app.util.AppConstants;

public class Wallet extends AppCompatActivity {

    public static WindowManager.LayoutParams layoutParams;
    public static DisplayMetrics metrics;
    public static TextView credits, zero;
    public static CoordinatorLayout container;
    public static RelativeLayout progressLayout;
    public static RelativeLayout noInternetLayout, noCreditsLayout;
    public static LinearLayout creditContainer, topupLayout, shareLayout;
    public static LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallet);

        // Zero elevation removes the action bar's shadow so it sits flush with the content below.
        getSupportActionBar().setElevation(0.0f);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Wallet");
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(AppConstants.actionBarColor)));

        layoutParams = new WindowManager.LayoutParams();
        metrics = Wallet.this.getResources().getDisplayMetrics();
        layoutParams.width   = metrics.widthPixels;
        layoutParams.height   = WindowManager.LayoutParams.WRAP_CONTENT;

        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        credits = findViewById(R.id.credits);
        zero = findViewById(R.id.zero);
        container = findViewById(R.id.container);
        progressLayout = findViewById(R.id.progressLayout);
        noInternetLayout = findViewById(R.id.noInternet);
        noCreditsLayout = findViewById(R.id.noCredits);
        creditContainer = findViewById(R.id.creditContainer);
        shareLayout = findViewById(R.id.share);
        topupLayout = findViewById(R.id.topup);


        // The no-credits panel starts hidden, and the offline path in onResume hides it again.
        noCreditsLayout.setVisibility(View.GONE);


        topupLayout.setOnClickListener(new TopUpClickListener(Wallet.this));
        shareLayout.setOnClickListener(new ShareFareClickListener(Wallet.this));
        noInternetLayout.setOnClickListener(new WalletNoInternetClickListener(Wallet.this));
        noCreditsLayout.setOnClickListener(new WalletNoCreditsClickListener(Wallet.this));


        // The login check runs after the listeners are attached. A logged-out user is handed to
        // Welcome through ActivityLauncher, and the return ends onCreate.
        if(!BradWill.session.isLoggedIn())
        {
            app.navigation.ActivityLauncher.launch(Wallet.this, Welcome.class);
            return;
        }
    }

    /**
     * No items are added, but returning true lets the menu be displayed. The Up arrow is handled
     * in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            Wallet.this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onCreate and again each time the screen returns to the foreground, so the
     * statement is requested again on every return.
     */
    @Override
    public void onResume() {
        super.onResume();

        //check and execute the credits stuffs if we have internet
        if(BradWill.connectionChecker.isConnected()){
            // Online, the balance and zero views are hidden and the progress panel shown while the
            // task loads. noCreditsLayout is left unchanged here.
            noInternetLayout.setVisibility(View.GONE);
            zero.setVisibility(View.GONE);
            credits.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);

            new WalletStatementTask(Wallet.this).execute();//execute credit history task
        }else{
            // Offline, the balance shows the literal "N/A" and the offline panel replaces both the
            // progress and no-credits panels.
            zero.setVisibility(View.GONE);
            credits.setVisibility(View.VISIBLE);
            credits.setText("N/A");
            noInternetLayout.setVisibility(View.VISIBLE);
            noCreditsLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            Toast.makeText(Wallet.this, AppConstants.msgNoInternet, Toast.LENGTH_SHORT).show();
        }
    }

}
