/*
 * Covers the trip history list, the trip details screen and the complaint dialog, using rides
 * created through api and admin calls before each activity is built. finishedRide and
 * riderWithTwoRides create the data. tapSecondRow and openDetails then move from TripsHistory to
 * TripDetails. The tests read the screens' views as static fields of the activity classes and
 * compare them with what state() returns. setOnline switches connectivity off and on so that the
 * offline layouts and their retry taps can be checked.
 */
package com.lorvalor.tiss_safaris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.dialogs.ComplaintDialog;
import app.dialogs.LoadingDialog;
import app.util.AppConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Trip history, trip details and reporting a trip. */
public class TripsTest extends AppTest {

    /** A ride booked as HailCabTask sends it, then accepted, driven, ended and paid on the server's side. */
    static String finishedRide(String token, String driverId, String from, String to) throws Exception {
        // Every ride gets the same coordinates, and only the pickup and destination names vary;
        // those names are what the history and details assertions match on.
        String json = new JSONObject().put("pickup", from).put("pickup_lat", "-1.2921").put("pickup_long", "36.8219")
                .put("destination", to).put("dest_lat", "-1.3001").put("dest_long", "36.7869").toString();
        String id = api("hail_cab", token, "json", json, "driverID", driverId).getString("ride_id");
        // The four admin steps run in this order, taking the ride from accepted through started
        // and ended to paid. After them the history row is expected to show the status ended.
        for (String step : new String[] {"accept", "start", "end", "confirm_payment"}) {
            admin("rides/" + id + "/" + step);
        }
        return id;
    }

    /** A signed-in rider with two finished rides; returns the older one's id (the second row). */
    static String riderWithTwoRides() throws Exception {
        String token = signIn("0722000015");
        String driver = addDriver("Jane Driver", "KDA 123A", -1.29, 36.82);
        // The older ride is booked first. The history lists the newest first, so the older ride is
        // the second row that tapSecondRow opens.
        String older = finishedRide(token, driver, "Kenyatta Avenue", "Westlands");
        finishedRide(token, driver, "Yaya Centre", "Karen");
        return older;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens the history, taps its second row and returns the intent the app starts. */
    static Intent tapSecondRow() {
        TripsHistory history = Robolectric.buildActivity(TripsHistory.class).setup().get();
        // Waits until both rows exist, because getChildAt(1) would return null and the click would
        // throw before the rows are added. The count of two assumes the rider from
        // riderWithTwoRides.
        waitUntil(() -> TripsHistory.containerLayout.getChildCount() == 2);
        TripsHistory.containerLayout.getChildAt(1).performClick();
        // waitForActivity yields the intent that the history starts for TripDetails; callers build
        // the details activity from it themselves.
        return waitForActivity(history, TripDetails.class);
    }

    /** TripDetails built from the intent, once its ride has loaded. */
    static TripDetails openDetails(Intent intent) {
        TripDetails details = Robolectric.buildActivity(TripDetails.class, intent).setup().get();
        // The driver name matching means the ride has loaded, so callers can read the other detail
        // fields without seeing them still empty.
        waitUntil(() -> "Jane Driver".contentEquals(TripDetails.driverName.getText()));
        return details;
    }

    @Test
    public void secondRowOpensItsDetailsToCallTheDriver() throws Exception {
        String older = riderWithTwoRides();
        Intent open = tapSecondRow();
        assertEquals(View.VISIBLE, TripsHistory.containerLayout.getVisibility());
        assertEquals(View.GONE, TripsHistory.containerLayout.getRootView().findViewById(R.id.noTrips).getVisibility());
        View newest = TripsHistory.containerLayout.getChildAt(0);
        assertEquals("Yaya Centre", text(newest, R.id.pickup));
        assertEquals("Karen", text(newest, R.id.destination));
        assertEquals("ended", text(newest, R.id.status));
        assertEquals("Westlands", text(TripsHistory.containerLayout.getChildAt(1), R.id.destination));
        assertEquals(older, open.getStringExtra(AppConstants.extraRideId));
        TripDetails details = openDetails(open);
        // Index 0 is read as the older ride. Its final_total is what the details screen must show
        // as the amount.
        JSONObject ride = state().getJSONArray("rides").getJSONObject(0);
        assertEquals("Kenyatta Avenue", TripDetails.pickup.getText().toString());
        assertEquals("Westlands", TripDetails.destination.getText().toString());
        assertEquals(ride.getString("final_total"), TripDetails.amount.getText().toString());
        assertEquals("KDA 123A", TripDetails.numberPlate.getText().toString());
        assertEquals("Toyota", TripDetails.make.getText().toString());

        details.findViewById(R.id.callDriver).performClick();
        Intent call = shadowOf(details).getNextStartedActivity();
        // The call button must start ACTION_CALL with a tel: URI built from the phone number
        // stored for the only driver.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + state().getJSONArray("drivers").getJSONObject(0).getString("driverPhone"),
                call.getDataString());

        // Selecting the home item must finish the activity, acting as up navigation.
        details.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(details.isFinishing());
    }

    @Test
    public void reportSendsSubjectAndTextToServer() throws Exception {
        String older = riderWithTwoRides();
        TripDetails details = openDetails(tapSecondRow());
        details.findViewById(R.id.report).performClick();
        // The report tap first shows a LoadingDialog with "Retrieving content". It must be
        // dismissed by the time the ComplaintDialog replaces it.
        LoadingDialog loading = (LoadingDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Retrieving content", loading.messageView.getText().toString());

        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ComplaintDialog);
        assertFalse(loading.isShowing());
        ComplaintDialog dialog = (ComplaintDialog) ShadowDialog.getLatestDialog();
        // The spinner holds four subjects. Position 2 is expected to be stored with the complaint
        // as Overcharging.
        assertEquals(4, ComplaintDialog.subjectSpinner.getCount());
        ComplaintDialog.subjectSpinner.setSelection(2);
        ComplaintDialog.complaintField.setText("Charged twice");
        dialog.findViewById(R.id.submit).performClick();
        waitForToast("Complaint registered, we will get back to you");
        JSONArray complaints = state().getJSONArray("complaints");
        assertEquals(1, complaints.length());
        assertEquals(older, complaints.getJSONObject(0).getString("rideID"));
        assertEquals("Overcharging", complaints.getJSONObject(0).getString("subject"));
        assertEquals("Charged twice", complaints.getJSONObject(0).getString("complaint"));
    }

    @Test
    public void historyWithoutRidesOrOfflineOffersRetry() throws Exception {
        String token = signIn("0722000016");
        TripsHistory history = Robolectric.buildActivity(TripsHistory.class).setup().get();
        // With no rides, the history shows the noTrips layout with a first-ride prompt instead of
        // rows.
        waitUntil(() -> "Make your first ride with QuickRide.".contentEquals(TripsHistory.message.getText()));
        assertEquals(View.VISIBLE, history.findViewById(R.id.noTrips).getVisibility());

        finishedRide(token, addDriver("Jane Driver", "KDA 123A", -1.29, 36.82), "Kenyatta Avenue", "Westlands");
        // The ride is created while online and connectivity is cut before the history is rebuilt.
        // The load therefore fails even though a ride exists.
        setOnline(false);
        history = Robolectric.buildActivity(TripsHistory.class).setup().get();
        waitForToast(AppConstants.msgNoInternet);
        assertEquals(View.VISIBLE, history.findViewById(R.id.noTrips).getVisibility());
        assertEquals(View.GONE, TripsHistory.containerLayout.getVisibility());
        assertEquals("You seem to be offline. Click to retry.", TripsHistory.message.getText().toString());

        setOnline(true);
        // Tapping noTrips reloads the list. Back online, the single ride appears and the noTrips
        // layout is hidden.
        history.findViewById(R.id.noTrips).performClick();
        waitUntil(() -> TripsHistory.containerLayout.getChildCount() == 1);
        assertEquals(View.GONE, history.findViewById(R.id.noTrips).getVisibility());
        assertEquals("Westlands", text(TripsHistory.containerLayout.getChildAt(0), R.id.destination));
    }

    @Test
    public void detailsOfflineRetryAndEmptyComplaint() throws Exception {
        riderWithTwoRides();
        Intent open = tapSecondRow();
        // Going offline before building details makes its load fail, so noInternet replaces
        // mainContainer.
        setOnline(false);
        TripDetails details = Robolectric.buildActivity(TripDetails.class, open).setup().get();
        waitForToast(AppConstants.msgNoInternet);
        assertEquals(View.VISIBLE, details.findViewById(R.id.noInternet).getVisibility());
        assertEquals(View.GONE, TripDetails.mainContainer.getVisibility());

        setOnline(true);
        details.findViewById(R.id.noInternet).performClick();
        // The retry tap shows mainContainer at once, before the reload completes, which is why the
        // destination is waited on afterwards.
        assertEquals(View.VISIBLE, TripDetails.mainContainer.getVisibility());
        waitUntil(() -> "Westlands".contentEquals(TripDetails.destination.getText()));

        details.findViewById(R.id.report).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ComplaintDialog);
        ComplaintDialog dialog = (ComplaintDialog) ShadowDialog.getLatestDialog();
        // Submitting with the text field empty is refused: a toast asks for all fields, the dialog
        // stays open and no complaint is stored.
        dialog.findViewById(R.id.submit).performClick();
        waitForToast(AppConstants.msgEnterAllFields);
        assertTrue(dialog.isShowing());
        assertEquals(0, state().getJSONArray("complaints").length());
    }
}
