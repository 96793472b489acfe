/*
 * Posts MainActivity.refreshRunnable to run again in 3000 ms and, when online, starts a
 * RideCheckTask.
 */
package app.listeners;

import android.util.Log;

import app.net.tasks.RideCheckTask;
import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.MainActivity;

public class PeriodicCheckRunnable implements Runnable {
    public final MainActivity activity;

    public PeriodicCheckRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Rescheduling comes before the check, so the next tick is posted even when the device is
        // offline or the check throws.
        MainActivity.handler.postDelayed(MainActivity.refreshRunnable, 3000);
        try {
            if (BradWill.connectionChecker.isConnected()) {
                RideCheckTask task = new RideCheckTask(activity);
                task.execute();
            }
        } catch (Exception e) {
            Log.d("EXCEPTION_GET", String.valueOf(e.getMessage()));
        }
    }
}
