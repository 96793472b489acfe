/*
 * Presents the payment details handed to the constructor. On submit, it refreshes the wallet
 * statement: it hides Wallet's static status views, shows Wallet's progress layout and starts
 * WalletStatementTask. The constructor only stores the three strings, and onCreate copies them
 * into the text views on first show. Changing the fields after the dialog has been shown therefore
 * does not change what is displayed.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.net.tasks.WalletStatementTask;
import app.util.AppConstants;

import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.R;
import com.lorvalor.tiss_safaris.Wallet;

/**
 * Shows the paybill number, account number and amount passed in. Submit refreshes the wallet
 * statement when opened from Wallet.
 */
public class MpesaDialog extends Dialog implements android.view.View.OnClickListener {

    public AppCompatActivity activity;
    public LinearLayout cancelButton, submitButton;
    /**
     * Stored exactly as given, null included, and passed straight to setText in onCreate without
     * formatting.
     */
    public String accountNumber = null, amount = null, paybillNumber = null;
    public TextView accountNumberView, amountView, paybillNumberView;

    public MpesaDialog(AppCompatActivity activity, String paybillNumber, String accountNumber, String amount) {
        super(activity);
        this.activity = activity;

        this.paybillNumber = paybillNumber;
        this.accountNumber = accountNumber;
        this.amount = amount;
    }



    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.submit:
                // The dialog is dismissed before the connection check, so it closes even when
                // offline and only the toast remains. Only a Wallet has wallet views to refresh.
                dismiss();
                if (!(activity instanceof Wallet)) break;
                if (BradWill.connectionChecker.isConnected()) {
                    // The no-internet, zero and credits views are hidden before the progress
                    // layout is shown, so only the loading state is visible while the task runs.
                    // These Wallet statics must already be bound.
                    Wallet.noInternetLayout.setVisibility(View.GONE);
                    Wallet.zero.setVisibility(View.GONE);
                    Wallet.credits.setVisibility(View.GONE);
                    Wallet.progressLayout.setVisibility(View.VISIBLE);
                    // Started with the dialog's activity, which the instanceof check above
                    // guarantees is a Wallet.
                    new WalletStatementTask(activity).execute();
                } else {
                    Toast.makeText(activity,
                            AppConstants.msgNoInternet,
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
        // Called ahead of setContentView, since the window rejects feature requests after content
        // is added.
        this.requestWindowFeature(1);
        setContentView(R.layout.mpesa_dialog);

        amountView = findViewById(R.id.amount);
        accountNumberView = findViewById(R.id.accountNumber);
        paybillNumberView = findViewById(R.id.paybillNumber);

        amountView.setText(amount);
        accountNumberView.setText(accountNumber);
        paybillNumberView.setText(paybillNumber);

        cancelButton = findViewById(R.id.cancel);
        submitButton = findViewById(R.id.submit);

        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

    }
}
