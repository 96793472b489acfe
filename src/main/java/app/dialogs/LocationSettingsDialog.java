/*
 * Offers a choice between closing and opening the system location settings screen. Submit launches
 * Settings.ACTION_LOCATION_SOURCE_SETTINGS from the owning activity and then dismisses, so on
 * leaving settings the user comes back to that activity with the dialog gone.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvalor.tiss_safaris.R;

public class LocationSettingsDialog extends Dialog implements android.view.View.OnClickListener {

    public AppCompatActivity activity;
    public LinearLayout cancelButton, submitButton;

    public LocationSettingsDialog(AppCompatActivity activity) {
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
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(intent);
                dismiss();
                break;
            default:
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, which is the last point at which the window accepts it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.choice_dialog);

        cancelButton = findViewById(R.id.cancel);
        submitButton = findViewById(R.id.submit);

        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

    }
}
