/*
 * Each failed check shows its own toast and leaves the dialog open for another try. Only when the
 * field and the connection both pass is the dialog dismissed and the task started. No validator is
 * created here; the shared BradWill.fieldValidator is used.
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

import app.net.tasks.PlatePairTask;
import app.util.AppConstants;

import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.R;

/**
 * Collects a plate number and starts PlatePairTask once the field is filled and a connection is
 * available.
 */
public class PlatePairDialog extends Dialog implements android.view.View.OnClickListener {

    public AppCompatActivity activity;
    public LinearLayout cancelButton, submitButton;
    /**
     * Static, so each onCreate replaces it with the newest dialog's view, and it stays bound after
     * dismiss.
     */
    public static EditText plateField;

    public PlatePairDialog(AppCompatActivity activity) {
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
                // The field is checked before connectivity, so an empty plate reports missing
                // input even when the device is offline.
                if (BradWill.fieldValidator.validateFields(plateField)) {
                    if (BradWill.connectionChecker.isConnected()) {
                        // Dismissed before the task starts, so the dialog is already closed while
                        // the task runs.
                        dismiss();
                        new PlatePairTask(activity).execute();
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
        // Called ahead of setContentView, while the window still accepts feature requests.
        this.requestWindowFeature(1);
        setContentView(R.layout.pair_dialog);
        plateField = findViewById(R.id.plate);

        cancelButton = findViewById(R.id.cancel);
        submitButton = findViewById(R.id.submit);

        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

    }
}
