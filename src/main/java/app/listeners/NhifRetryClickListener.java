/*
 * Retries loading the NHIF statement when tapped. It checks the connection through the shared
 * BradWill checker, then either starts an NhifStatementTask for the held NHIF activity or shows
 * the offline state. It changes static layouts on NHIF directly, so those must be set before the
 * first click.
 */
package app.listeners;

import android.view.View;
import android.widget.Toast;

import app.net.tasks.NhifStatementTask;
import app.util.AppConstants;
import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.NHIF;

public class NhifRetryClickListener implements View.OnClickListener {
    public final NHIF nhif;

    public NhifRetryClickListener(NHIF nhif) {
        this.nhif = nhif;
    }

    @Override
    public void onClick(View view) {
        // Unlike NhifNoInternetClickListener, this toggles contentLayout: shown while fetching,
        // hidden alongside the no-internet layout when offline.
        if (BradWill.connectionChecker.isConnected()) {
            NHIF.noInternetLayout.setVisibility(View.GONE);
            NHIF.contentLayout.setVisibility(View.VISIBLE);
            // A new task is built on every click, because an AsyncTask instance can be executed
            // only once.
            new NhifStatementTask(nhif).execute();
        } else {
            NHIF.noInternetLayout.setVisibility(View.VISIBLE);
            NHIF.contentLayout.setVisibility(View.GONE);
            Toast.makeText(nhif, AppConstants.msgNoInternet, Toast.LENGTH_SHORT).show();
        }
    }
}
