package com.lorvalor.tiss_safaris;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.listeners.PaymentOneClickListener;
import app.listeners.PaymentTwoClickListener;
import app.listeners.session.SessionStore;
import app.net.tasks.RideCheckTask;

/**
 * Payment choice for an ended, unpaid ride (opened by RideCheckTask). Option one is M-Pesa
 * (payment method "1"), option two the wallet ("2"); InitiatePaymentTask reads the statics below.
 */
public class ChoosePaymentMethod extends AppCompatActivity {

    /**
     * The ride being paid, copied from the ride check that opened this screen.
     */
    public static String rideId;
    /**
     * Set by the payment listeners: "1" M-Pesa, "2" wallet.
     */
    public static String paymentMethod;
    /**
     * The signed-in account (its phone); null when signed out, and then the listeners only show
     * the generic error.
     */
    public static String account;
    /**
     * Full-width window parameters for the M-Pesa dialog that InitiatePaymentTask may show.
     */
    public static WindowManager.LayoutParams dialogParams;
    public static DisplayMetrics metrics;
    public static TextView amountText;
    public LinearLayout paymentOne, paymentTwo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_payment_method);

        getSupportActionBar().setTitle("Payment");

        rideId = RideCheckTask.rideId;
        paymentMethod = null;
        account = BradWill.session.getValue(SessionStore.phoneKey);

        dialogParams = new WindowManager.LayoutParams();
        metrics = getResources().getDisplayMetrics();
        dialogParams.width = metrics.widthPixels;
        dialogParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        amountText = findViewById(R.id.amount);
        paymentOne = findViewById(R.id.paymentOne);
        paymentTwo = findViewById(R.id.paymentTwo);

        amountText.setText(RideCheckTask.amount != null ? RideCheckTask.amount : "N/A");

        paymentOne.setOnClickListener(new PaymentOneClickListener(ChoosePaymentMethod.this));
        paymentTwo.setOnClickListener(new PaymentTwoClickListener(ChoosePaymentMethod.this));
    }
}
