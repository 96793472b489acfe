/*
 * Reloads the wallet statement when tapped. Online, it hides the no-internet layout and starts a
 * WalletStatementTask for the held Wallet activity. Offline, it shows that layout with a short
 * toast. Every view it touches is a static field on Wallet.
 */
package app.listeners;

import android.view.View;
import android.widget.Toast;

import app.net.tasks.WalletStatementTask;
import app.util.AppConstants;
import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.Wallet;

public class WalletNoCreditsClickListener implements View.OnClickListener {
    public final Wallet wallet;

    public WalletNoCreditsClickListener(Wallet wallet) {
        this.wallet = wallet;
    }

    @Override
    public void onClick(View view) {
        // Same online check as WalletNoInternetClickListener, but toggles container instead of zero:
        // visible while loading, hidden when offline.
        if (BradWill.connectionChecker.isConnected()) {
            Wallet.noInternetLayout.setVisibility(View.GONE);
            Wallet.container.setVisibility(View.VISIBLE);
            // A fresh task is built on every click, because an AsyncTask instance cannot be
            // executed twice.
            new WalletStatementTask(wallet).execute();
        } else {
            Wallet.noInternetLayout.setVisibility(View.VISIBLE);
            Wallet.container.setVisibility(View.GONE);
            Toast.makeText(wallet, AppConstants.msgNoInternet, Toast.LENGTH_SHORT).show();
        }
    }
}
