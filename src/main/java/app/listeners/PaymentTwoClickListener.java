/*
 * Chooses payment method "2" and starts the payment task for the ChoosePaymentMethod screen, or
 * shows a generic error toast.
 */
package app.listeners;

import android.view.View;
import android.widget.Toast;

import app.net.tasks.InitiatePaymentTask;
import app.util.AppConstants;
import com.lorvalor.tiss_safaris.ChoosePaymentMethod;

public class PaymentTwoClickListener implements View.OnClickListener {
    public final ChoosePaymentMethod method;

    public PaymentTwoClickListener(ChoosePaymentMethod method) {
        this.method = method;
    }

    @Override
    public void onClick(View view) {
        ChoosePaymentMethod.paymentMethod = "2";
        // paymentMethod was assigned just above, so a null account is the only case that reaches
        // the toast.
        if (ChoosePaymentMethod.account != null && ChoosePaymentMethod.paymentMethod != null) {
            new InitiatePaymentTask(method).execute();
        } else {
            Toast.makeText(method, AppConstants.msgGenericError, Toast.LENGTH_LONG).show();
        }
    }
}
