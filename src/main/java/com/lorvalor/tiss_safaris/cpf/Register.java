/*
 * CPF contribution screen. onCreate builds window parameters sized to the screen width once. Each
 * tap on the contribute button creates a new AmountPinDialog, merges those parameters with the
 * dialog's own window attributes, and shows it dimmed over a transparent background. The up arrow
 * finishes the activity.
 */
package com.lorvalor.tiss_safaris.cpf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.AmountPinDialog;

import com.lorvalor.tiss_safaris.R;

/**
 * CPF contribution screen (drawer item "cpf"). Its button opens AmountPinDialog, whose
 * AmountPinTask sends the amount and PIN.
 */
public class Register extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static and shared. It is built in onCreate with the display width in pixels and a
     * wrap-content height, then reused and updated by every dialog shown from this screen.
     */
    public static WindowManager.LayoutParams layoutParams;
    public Button contributeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpf_register);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("CPF");

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        contributeButton = findViewById(R.id.contribute);
        contributeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.contribute:
                // Shown as Wallet shows AmountDialog: dimmed, transparent window, not cancelable.
                Dialog dialog = new AmountPinDialog(Register.this);
                // copyFrom merges the new dialog window's current attributes into the shared
                // params, which are then applied back to that window. Because the object is
                // shared, each dialog starts from what the previous one left in it.
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                dialog.getWindow().setAttributes(layoutParams);
                dialog.getWindow().setDimAmount(0.5f);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Not cancelable, so the back key and taps outside the dialog leave it open.
                dialog.setCancelable(false);
                dialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The up arrow finishes this screen. Every item, including home, still falls through to
        // the superclass.
        if (id == android.R.id.home) {
            Register.this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
