/*
 * Password recovery screen. Submitting runs the field validator on the phone, then the
 * connectivity check, and starts ForgotPasswordTask only when both pass. Each failure shows its
 * own toast and leaves the screen as it is.
 */
package com.lorvalor.tiss_safaris.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.net.tasks.ForgotPasswordTask;
import app.util.AppConstants;

import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.R;

/**
 * Password recovery by phone. ForgotPasswordTask reads phoneInput and, on success, opens Login
 * with the phone filled in.
 */
public class Recover extends AppCompatActivity implements View.OnClickListener {

    /**
     * Each onCreate reassigns it, so the task reads whichever Recover screen was created last.
     */
    public static EditText phoneInput;
    public Button submitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recover);

        getSupportActionBar().setTitle("Recover Password");

        phoneInput = findViewById(R.id.phone);
        submitButton = findViewById(R.id.submit);

        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submit:
                // Validation comes before connectivity, so an empty phone is reported even
                // offline. Only the submit button is wired, and the default branch ignores any
                // other view.
                if (!BradWill.fieldValidator.validateFields(phoneInput)) {
                    Toast.makeText(Recover.this, AppConstants.msgEnterAllFields, Toast.LENGTH_SHORT).show();
                } else if (!BradWill.connectionChecker.isConnected()) {
                    Toast.makeText(Recover.this, AppConstants.msgNoInternet, Toast.LENGTH_SHORT).show();
                } else {
                    new ForgotPasswordTask(Recover.this).execute();
                }
                break;
            default:
                break;
        }
    }
}
