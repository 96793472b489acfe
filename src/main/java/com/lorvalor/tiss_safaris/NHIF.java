package com.lorvalor.tiss_safaris;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.listeners.NhifNoInternetClickListener;
import app.listeners.NhifRetryClickListener;
import app.net.tasks.NhifStatementTask;
import app.util.AppConstants;

/**
 * NHIF statement screen, built like Wallet: the statement is loaded in onResume when online,
 * otherwise the no-internet layout is shown. The views are static so that NhifStatementTask and
 * the two NHIF listeners can reach them.
 */
public class NHIF extends AppCompatActivity {

    public static RelativeLayout noInternetLayout, progressLayout;
    public static LinearLayout contentLayout, statementContainer;
    public static ProgressBar progressBar;
    public static TextView activeAmountText, activeAmountLabel, nationalIdText, retryText;
    public static LayoutInflater layoutInflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nhif);

        getSupportActionBar().setElevation(0.0f);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("NHIF");
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(AppConstants.actionBarColor)));

        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        noInternetLayout = findViewById(R.id.noInternet);
        progressLayout = findViewById(R.id.progressLayout);
        contentLayout = findViewById(R.id.content);
        statementContainer = findViewById(R.id.statementContainer);
        progressBar = findViewById(R.id.progressBar);
        activeAmountText = findViewById(R.id.activeAmount);
        activeAmountLabel = findViewById(R.id.activeAmountLabel);
        nationalIdText = findViewById(R.id.nationalId);
        retryText = findViewById(R.id.retry);

        // The whole no-internet layout retries; its "retry" text is the second retry control,
        // which also brings the content back when it was hidden.
        noInternetLayout.setOnClickListener(new NhifNoInternetClickListener(NHIF.this));
        retryText.setOnClickListener(new NhifRetryClickListener(NHIF.this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            NHIF.this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The start-up progress layout is only shown until the first check.
        progressLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);

        if (BradWill.connectionChecker.isConnected()) {
            noInternetLayout.setVisibility(View.GONE);
            new NhifStatementTask(NHIF.this).execute();
        } else {
            // Offline: "N/A" as the active amount, with the retry layout and a toast.
            activeAmountText.setText("N/A");
            activeAmountText.setVisibility(View.VISIBLE);
            activeAmountLabel.setVisibility(View.VISIBLE);
            noInternetLayout.setVisibility(View.VISIBLE);
            Toast.makeText(NHIF.this, AppConstants.msgNoInternet, Toast.LENGTH_SHORT).show();
        }
    }
}
