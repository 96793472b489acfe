/*
 * Collects an OTP and a password. When FieldValidator accepts both and a connection is present, it
 * dismisses and starts ShareCompleteTask. Each failed check shows a toast and keeps the dialog
 * open. The fields and the validator are bound in onCreate, which runs on first show, before any
 * click can reach onClick.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.net.tasks.ShareCompleteTask;
import app.util.AppConstants;
import app.util.FieldValidator;

import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.R;

public class ShareFareStepTwoDialog extends Dialog implements android.view.View.OnClickListener {

    public AppCompatActivity activity;
    /**
     * Static: each onCreate repoints them to the newest dialog's views, and nothing clears them on
     * dismiss, so they keep the last entered values reachable.
     */
    public static EditText otpField, passwordField;
    public LinearLayout cancelButton, submitButton;
    public FieldValidator validator;

    public ShareFareStepTwoDialog(AppCompatActivity activity) {
        super(activity);
        this.activity = activity;
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.submit:
                // One call checks both fields, so either being rejected gives the same
                // enter-all-fields toast.
                if (validator.validateFields(otpField, passwordField)) {
                    if (BradWill.connectionChecker.isConnected()) {
                        // Closed before the task starts, so the dialog is gone while the task
                        // runs.
                        dismiss();
                        new ShareCompleteTask(activity).execute();
                    } else {
                        Toast.makeText(activity,
                                AppConstants.msgNoInternet,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity,
                            AppConstants.msgEnterAllFields,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as the window requires.
        this.requestWindowFeature(1);
        setContentView(R.layout.share_fare_step_two_dialog);
        otpField = findViewById(R.id.otp);
        passwordField = findViewById(R.id.password);



        cancelButton = findViewById(R.id.cancel);
        submitButton = findViewById(R.id.submit);
        validator = new FieldValidator();

        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

    }
}
