package app.listeners;

import android.view.View;
import android.widget.Toast;

import app.net.tasks.WalletStatementTask;
import app.util.AppConstants;
import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.Wallet;

public class WalletNoInternetClickListener implements View.OnClickListener {
    public final Wallet wallet;

    public WalletNoInternetClickListener(Wallet wallet) {
        this.wallet = wallet;
    }

    @Override
    public void onClick(View view) {
        // Online: hide the no-internet and zero views, then load the statement. Offline: zero
        // stays hidden; the no-internet layout shows with a toast.
        if (BradWill.connectionChecker.isConnected()) {
            Wallet.noInternetLayout.setVisibility(View.GONE);
            Wallet.zero.setVisibility(View.GONE);
            new WalletStatementTask(wallet).execute();
        } else {
            Wallet.zero.setVisibility(View.GONE);
            Wallet.noInternetLayout.setVisibility(View.VISIBLE);
            Toast.makeText(wallet, AppConstants.msgNoInternet, Toast.LENGTH_SHORT).show();
        }
    }
}
