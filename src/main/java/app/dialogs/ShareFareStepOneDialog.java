/*
 * Collects an amount and a phone number. When FieldValidator accepts both and a connection is
 * present, it dismisses and starts ShareInitiateTask. Otherwise a toast names the failed check and
 * the dialog stays open. Both fields are static and bound in onCreate, so they hold the views of
 * the last dialog shown.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.net.tasks.ShareInitiateTask;
import app.util.AppConstants;
import app.util.FieldValidator;

import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.R;

public class ShareFareStepOneDialog extends Dialog implements android.view.View.OnClickListener {

    public AppCompatActivity activity;
    /**
     * Static, so they can be reached through the class without an instance, and each newer
     * dialog's onCreate replaces them.
     */
    public static EditText amountField, phoneField;
    public LinearLayout cancelButton, submitButton;
    public FieldValidator validator;

    public ShareFareStepOneDialog(AppCompatActivity activity) {
        super(activity);
        this.activity = activity;
    }



    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.submit:
                // Validation runs before the connection check, so empty fields are reported even
                // when offline.
                if (validator.validateFields(amountField, phoneField)) {
                    if (BradWill.connectionChecker.isConnected()) {
                        // Dismissed first, so the dialog is closed before the task begins.
                        dismiss();
                        new ShareInitiateTask(activity).execute();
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
        // Issued before setContentView, while feature requests are still allowed.
        this.requestWindowFeature(1);
        setContentView(R.layout.share_fare_step_one_dialog);
        amountField = findViewById(R.id.amount);
        phoneField = findViewById(R.id.phone);


        cancelButton = findViewById(R.id.cancel);
        submitButton = findViewById(R.id.submit);
        validator = new FieldValidator();

        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

    }
}
