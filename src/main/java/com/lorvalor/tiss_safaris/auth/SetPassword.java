/*
 * First-password screen. Submit checks the new password field, then connectivity, and starts
 * SetPasswordTask only when both pass. Each failure only shows a toast.
 */
package com.lorvalor.tiss_safaris.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.net.tasks.SetPasswordTask;
import app.util.AppConstants;

import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.R;

/**
 * Sets the first password of a verified user (UserPrefs.userId). SetPasswordTask opens Login.
 */
public class SetPassword extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static so that SetPasswordTask can read the typed password. Each onCreate reassigns it to
     * the newest screen's field.
     */
    public static EditText newPasswordField;
    public Button submitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_password);

        getSupportActionBar().setTitle("Set Password");

        newPasswordField = findViewById(R.id.password);
        submitButton = findViewById(R.id.submit);

        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submit:
                // An empty password gets the enter-all-fields toast even when offline, because the
                // validator runs before the connectivity check. Neither failure clears the field.
                if (!BradWill.fieldValidator.validateFields(newPasswordField)) {
                    Toast.makeText(SetPassword.this, AppConstants.msgEnterAllFields, Toast.LENGTH_SHORT).show();
                } else if (!BradWill.connectionChecker.isConnected()) {
                    Toast.makeText(SetPassword.this, AppConstants.msgNoInternet, Toast.LENGTH_SHORT).show();
                } else {
                    new SetPasswordTask(SetPassword.this).execute();
                }
                break;
            default:
                break;
        }
    }
}
