/*
 * Collects an amount and a PIN. When FieldValidator accepts both and a connection is available, it
 * dismisses itself and starts AmountPinTask. A failed check shows a toast and leaves the dialog
 * open for correction. Both fields are bound in onCreate, which runs when the dialog is first
 * shown, so the buttons can only trigger onClick after the fields are set.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.net.tasks.cpf.AmountPinTask;
import app.util.AppConstants;
import app.util.FieldValidator;

import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.R;

public class AmountPinDialog extends Dialog implements android.view.View.OnClickListener {

    public AppCompatActivity activity;
    /**
     * Both static: the latest onCreate of any instance replaces them, and they keep pointing at
     * that dialog's views after it is dismissed.
     */
    public static EditText amountField, pinField;
    public LinearLayout cancelButton, submitButton;
    public FieldValidator validator;

    public AmountPinDialog(AppCompatActivity activity) {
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
                // Both fields go through one call, so whichever field is rejected, the else branch
                // shows the same enter-all-fields toast.
                if (validator.validateFields(amountField, pinField)) {
                    if (BradWill.connectionChecker.isConnected()) {
                        dismiss();
                        new AmountPinTask(activity).execute();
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
        // Called before setContentView, since the window rejects feature requests once content is
        // set.
        this.requestWindowFeature(1);
        setContentView(R.layout.enter_cpf_amount_dialog);
        amountField = findViewById(R.id.amount);
        pinField = findViewById(R.id.pin);



        cancelButton = findViewById(R.id.cancel);
        submitButton = findViewById(R.id.submit);
        validator = new FieldValidator();

        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

    }
}
