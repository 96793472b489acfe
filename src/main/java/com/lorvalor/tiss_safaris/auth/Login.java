/*
 * Sign-in screen. The login button runs the field validator, then the connectivity check, and
 * starts LoginTask only when both pass. The forgot-password link opens Recover. A phone passed in
 * the launching intent is written into the username field before any click.
 */
package com.lorvalor.tiss_safaris.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.navigation.ActivityLauncher;
import app.net.tasks.LoginTask;
import app.util.AppConstants;

import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.R;

/**
 * Sign-in form. LoginTask reads the two static fields, saves the session and opens MainActivity.
 * The username is prefilled from the AppConstants.phoneLabel extra (sent after a password reset).
 */
public class Login extends AppCompatActivity implements View.OnClickListener {

    /**
     * Each onCreate reassigns these, so LoginTask reads the fields of the Login screen created
     * most recently.
     */
    public static EditText usernameField, passwordField;
    public Button loginButton;
    public TextView forgotPasswordText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        getSupportActionBar().setTitle("Login");

        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        loginButton = findViewById(R.id.login);
        forgotPasswordText = findViewById(R.id.forgotPassword);

        // When the extra is absent, getStringExtra returns null and the username field keeps
        // whatever the layout gives it.
        String phone = getIntent().getStringExtra(AppConstants.phoneLabel);
        if (phone != null) {
            usernameField.setText(phone);
        }

        // The activity is the single listener for both controls, and onClick tells them apart by
        // view id.
        loginButton.setOnClickListener(this);
        forgotPasswordText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login:
                // Validation runs before connectivity, so an empty field is reported even when
                // offline. LoginTask is started only after both checks pass. A failure only shows
                // a toast and keeps what was typed.
                if (!BradWill.fieldValidator.validateFields(usernameField, passwordField)) {
                    Toast.makeText(Login.this, AppConstants.msgEnterAllFields, Toast.LENGTH_SHORT).show();
                } else if (!BradWill.connectionChecker.isConnected()) {
                    Toast.makeText(Login.this, AppConstants.msgNoInternet, Toast.LENGTH_SHORT).show();
                } else {
                    new LoginTask(Login.this).execute();
                }
                break;
            case R.id.forgotPassword:
                ActivityLauncher.launch(Login.this, Recover.class);
                break;
            default:
                break;
        }
    }
}
