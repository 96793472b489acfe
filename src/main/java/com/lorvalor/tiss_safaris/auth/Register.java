/*
 * Sign-up screen. The submit button checks all five fields, then connectivity, and starts
 * RegisterTask only when both pass. A failure shows a toast and keeps what was typed.
 */
package com.lorvalor.tiss_safaris.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.net.tasks.RegisterTask;
import app.util.AppConstants;

import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.R;

/**
 * Sign-up form. The fields are static because RegisterTask reads them; on success the task opens
 * TwoFactor.
 */
public class Register extends AppCompatActivity implements View.OnClickListener {

    /**
     * These are reassigned in every onCreate, so RegisterTask reads the fields of the most
     * recently created Register screen.
     */
    public static EditText phoneField, emailField, firstNameField, lastNameField, idNumberField;
    public Button submitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        getSupportActionBar().setTitle("Register");

        phoneField = findViewById(R.id.phone);
        emailField = findViewById(R.id.email);
        firstNameField = findViewById(R.id.firstName);
        lastNameField = findViewById(R.id.lastName);
        idNumberField = findViewById(R.id.idNumber);
        submitButton = findViewById(R.id.submit);

        // Only the submit button is wired, and onClick's default branch ignores any other view.
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submit:
                // Validation comes first, so an empty field is reported even when offline.
                if (!BradWill.fieldValidator.validateFields(phoneField, emailField, firstNameField,
                        lastNameField, idNumberField)) {
                    Toast.makeText(Register.this, AppConstants.msgEnterAllFields, Toast.LENGTH_SHORT).show();
                } else if (!BradWill.connectionChecker.isConnected()) {
                    Toast.makeText(Register.this, AppConstants.msgNoInternet, Toast.LENGTH_SHORT).show();
                } else {
                    // This is reached only after every field passed the validator and a connection
                    // was seen. The request itself happens in the task, not on this screen.
                    new RegisterTask(Register.this).execute();
                }
                break;
            default:
                break;
        }
    }
}
