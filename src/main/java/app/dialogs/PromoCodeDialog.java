/*
 * Takes a promo code and, on submit, starts PromoCodeTask and then closes, with validation as the
 * only gate. The field and the validator are bound in onCreate on first show, before the listeners
 * are attached, so onClick can rely on them.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.net.tasks.PromoCodeTask;
import app.util.AppConstants;
import app.util.FieldValidator;

import com.lorvalor.tiss_safaris.R;

public class PromoCodeDialog extends Dialog implements android.view.View.OnClickListener {

    public AppCompatActivity activity;
    /**
     * Static, replaced on each onCreate, so it refers to the most recently created dialog's field.
     */
    public static EditText promoCodeField;
    public LinearLayout cancelButton, submitButton;
    public FieldValidator validator;

    public PromoCodeDialog(AppCompatActivity activity) {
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
                if (validator.validateFields(promoCodeField)) {
                    // After the task starts, control falls through to the dismiss below, so the
                    // dialog closes right after launching.
                    new PromoCodeTask(activity).execute();
                } else {
                    Toast.makeText(activity,
                            AppConstants.msgEnterAllFields,
                            Toast.LENGTH_SHORT).show();
                    // An empty code keeps the dialog open, so the user can type one.
                    break;
                }
                dismiss();
                break;
            default:
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView for the window to accept it.
        this.requestWindowFeature(1);
        setContentView(R.layout.promo_dialog);
        promoCodeField = findViewById(R.id.promoCode);



        cancelButton = findViewById(R.id.cancel);
        submitButton = findViewById(R.id.submit);
        // A fresh FieldValidator per dialog, created before the listeners are set so no click can
        // reach a null validator.
        validator = new FieldValidator();

        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

    }
}
