package app.trips.ui;

import android.view.View;

/**
 * Click listener of the wallet statement rows. A tap does nothing.
 */
public class IdleClickListener implements View.OnClickListener {
    public final TripScreenState state;

    public IdleClickListener(TripScreenState state) {
        this.state = state;
    }

    @Override
    public void onClick(View view) {
        // Statement rows have no details screen.
    }
}
