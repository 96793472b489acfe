package app.trips.ui;

import android.view.View;

/**
 * Click listener of the NHIF statement rows. A tap does nothing.
 */
public class PassiveClickListener implements View.OnClickListener {
    public final TripScreenState state;

    public PassiveClickListener(TripScreenState state) {
        this.state = state;
    }

    @Override
    public void onClick(View view) {
        // Statement rows have no details screen.
    }
}
