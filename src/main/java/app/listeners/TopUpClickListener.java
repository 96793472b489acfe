/*
 * Opens the top-up amount dialog over the wallet as a dimmed, transparent-backed window that
 * cannot be cancelled.
 */
package app.listeners;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import app.dialogs.AmountDialog;
import com.lorvalor.tiss_safaris.Wallet;

public class TopUpClickListener implements View.OnClickListener {
    public final Wallet wallet;

    public TopUpClickListener(Wallet wallet) {
        this.wallet = wallet;
    }

    @Override
    public void onClick(View view) {
        Dialog dialog = new AmountDialog(wallet);
        // The static Wallet.layoutParams, also used by the share-fare listener, is refilled from
        // this dialog's attributes before being applied back.
        Wallet.layoutParams.copyFrom(dialog.getWindow().getAttributes());
        dialog.getWindow().setAttributes(Wallet.layoutParams);
        dialog.getWindow().setDimAmount(0.5f);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.show();
    }
}
