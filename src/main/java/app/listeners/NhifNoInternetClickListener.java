/*
 * Retry handler for the NHIF statement screen: it loads the statement again when a connection is
 * present, and otherwise shows the no-internet layout and a short toast.
 */
package app.listeners;

import android.view.View;
import android.widget.Toast;

import app.net.tasks.NhifStatementTask;
import app.util.AppConstants;
import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.NHIF;

public class NhifNoInternetClickListener implements View.OnClickListener {
    public final NHIF nhif;

    public NhifNoInternetClickListener(NHIF nhif) {
        this.nhif = nhif;
    }

    @Override
    public void onClick(View view) {
        if (BradWill.connectionChecker.isConnected()) {
            NHIF.noInternetLayout.setVisibility(View.GONE);
            NHIF.progressLayout.setVisibility(View.GONE);
            new NhifStatementTask(nhif).execute();
        } else {
            // The progress layout is hidden on both paths, so a failed retry leaves only the
            // no-internet layout on screen.
            NHIF.progressLayout.setVisibility(View.GONE);
            NHIF.noInternetLayout.setVisibility(View.VISIBLE);
            Toast.makeText(nhif, AppConstants.msgNoInternet, Toast.LENGTH_SHORT).show();
        }
    }
}
