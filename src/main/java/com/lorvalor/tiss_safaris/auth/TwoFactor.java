/*
 * OTP screen with two actions that onClick tells apart by view id. Verify runs the field check,
 * then connectivity, before starting VerifyOtpTask. Resend checks only connectivity before
 * starting ResendOtpTask. Each failure shows a toast and leaves the typed code in place.
 */
package com.lorvalor.tiss_safaris.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.net.tasks.ResendOtpTask;
import app.net.tasks.VerifyOtpTask;
import app.util.AppConstants;

import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.R;

/**
 * OTP step after registration. Verify checks the code with the server (VerifyOtpTask, which opens
 * SetPassword); resend asks for a new code (ResendOtpTask). Both use RegisterTask.userId.
 */
public class TwoFactor extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static so that VerifyOtpTask can read the typed code. Each onCreate reassigns it.
     */
    public static EditText otpField;
    public Button verifyButton;
    public TextView resendText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.two_factor);

        getSupportActionBar().setTitle("Verify Phone");

        otpField = findViewById(R.id.otp);
        // The verify button uses the layout id submit, which is why onClick matches R.id.submit
        // for it.
        verifyButton = findViewById(R.id.submit);
        resendText = findViewById(R.id.resend);

        verifyButton.setOnClickListener(this);
        resendText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submit:
                if (!BradWill.fieldValidator.validateFields(otpField)) {
                    Toast.makeText(TwoFactor.this, AppConstants.msgEnterAllFields, Toast.LENGTH_SHORT).show();
                } else if (!BradWill.connectionChecker.isConnected()) {
                    Toast.makeText(TwoFactor.this, AppConstants.msgNoInternet, Toast.LENGTH_SHORT).show();
                } else {
                    new VerifyOtpTask(TwoFactor.this).execute();
                }
                break;
            case R.id.resend:
                // Resend skips the field check, so it works with an empty code box. Offline, it
                // only shows the no-internet toast. Repeated taps each start a new ResendOtpTask.
                if (BradWill.connectionChecker.isConnected()) {
                    new ResendOtpTask(TwoFactor.this).execute();
                } else {
                    Toast.makeText(TwoFactor.this, AppConstants.msgNoInternet, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }
}
