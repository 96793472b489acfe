/*
 * Collects one amount and, on submit, starts AmountTask only when FieldValidator accepts the field
 * and BradWill.connectionChecker reports a connection. If either check fails, a toast names the
 * problem and the dialog stays open. onCreate runs on first show and binds the views and the
 * validator before it attaches the click listeners, so onClick never sees them unset.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.net.tasks.AmountTask;
import app.util.AppConstants;
import app.util.FieldValidator;

import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.R;

public class AmountDialog extends Dialog implements android.view.View.OnClickListener {

    public AppCompatActivity activity;
    /**
     * Static, so every onCreate of any AmountDialog repoints it to the newest dialog's view, and
     * it stays bound after dismiss.
     */
    public static EditText amountField;
    public LinearLayout cancelButton, submitButton;
    public FieldValidator validator;

    public AmountDialog(AppCompatActivity activity) {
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
                if (validator.validateFields(amountField)) {
                    if (BradWill.connectionChecker.isConnected()) {
                        // The dialog is dismissed before the task starts. Both failure branches
                        // skip this, so the user can correct the input without reopening the
                        // dialog.
                        dismiss();
                        new AmountTask(activity).execute();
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
        // Requested before setContentView, because the window accepts feature requests only until
        // content is added.
        this.requestWindowFeature(1);
        setContentView(R.layout.enter_amount_dialog);
        amountField = findViewById(R.id.amount);



        cancelButton = findViewById(R.id.cancel);
        submitButton = findViewById(R.id.submit);
        validator = new FieldValidator();

        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

    }
}
