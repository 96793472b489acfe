/*
 * Tests paying for an ended ride and rating it through the real payment and rating screens against
 * the backend. Each test books a ride on the api route and moves it to ended with admin steps. It
 * then builds MainActivity, whose ride check starts the payment or rating screen, and opened
 * rebuilds that screen from the captured intent. Results are checked in the server's state dump,
 * looked up by ride id. The last test covers the signed-out, empty-wallet, offline and unpaid
 * paths.
 */
package com.lorvalor.tiss_safaris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import app.net.tasks.RideStatusTask;
import app.util.AppConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Paying (ChoosePaymentMethod: M-Pesa, wallet) and rating (RateTrip), with their error paths. */
public class PaymentTest extends AppTest {

    /**
     * One rider phone serves every test, which works because the backend is reset before each one.
     */
    static final String PHONE = "0722000613";

    /** Books a ride as HailCabTask sends it and lets the driver accept, start and end it; returns its id. */
    static String endedRide(String token, String driverId, String promoId) throws Exception {
        // Coordinates go as strings inside the json form field; an empty promoId books without a
        // discount.
        String json = new JSONObject().put("pickup", "Kencom").put("pickup_lat", "-1.2841").put("pickup_long", "36.8233")
                .put("destination", "Westlands").put("dest_lat", "-1.2676").put("dest_long", "36.8108").toString();
        String id = api("hail_cab", token, "json", json, "driverID", driverId, "promoID", promoId).getString("ride_id");
        // The admin steps must run accept, start, end in this order to leave the ride ended and
        // unpaid.
        for (String step : new String[] {"accept", "start", "end"}) {
            admin("rides/" + id + "/" + step);
        }
        return id;
    }

    static JSONObject ride(String id) throws Exception {
        // Ride id N is read at index N-1 of the rides array, so id "2" is the second ride since
        // the reset.
        return state().getJSONArray("rides").getJSONObject(Integer.parseInt(id) - 1);
    }

    static String text(Object owner, int id) {
        TextView v = owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((android.app.Activity) owner).findViewById(id);
        return v.getText().toString();
    }

    /** The screen MainActivity's ride check (run on resume, then polled) opens. */
    static <T extends android.app.Activity> T opened(ActivityController<MainActivity> main, Class<T> cls) {
        // Waits for MainActivity to start cls, then builds cls with that same intent, so the
        // screen gets whatever extras the app passed.
        return Robolectric.buildActivity(cls, waitForActivity(main.get(), cls)).setup().get();
    }

    static void assertMpesaDetails(String ride, String amount) {
        Dialog mpesa = ShadowDialog.getLatestDialog();
        assertTrue(mpesa.isShowing());
        assertEquals("400200", text(mpesa, R.id.paybillNumber));
        // The account reference is "RIDE" followed by the ride id, for example "RIDE1".
        assertEquals("RIDE" + ride, text(mpesa, R.id.accountNumber));
        assertEquals(amount, text(mpesa, R.id.amount));
    }

    @Test
    public void endedRideIsPaidByMpesaOrFromTheWallet() throws Exception {
        String token = signIn(PHONE);
        String driver = addDriver("Juma", "KDA 613A", -1.2850, 36.8240);
        String first = endedRide(token, driver, admin("promos", "code", "SAVE75", "discount", "75").getString("promoID"));
        String fare = ride(first).getString("final_total");
        // SAVE75 takes 75 off the fare: a fare of 800 would end with final_total 725.
        assertEquals(Long.parseLong(ride(first).getString("fare")) - 75, Long.parseLong(fare));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ChoosePaymentMethod pay = opened(main, ChoosePaymentMethod.class);
        assertEquals(fare, text(pay, R.id.amount));

        // paymentOne is the M-Pesa option: it shows the amount in a toast and opens the paybill
        // dialog.
        pay.findViewById(R.id.paymentOne).performClick();
        waitForToast("Pay KES " + fare + " via M-Pesa");
        assertMpesaDetails(first, fare);
        // Once the server marks the ride paid, the ride check on the next resume opens RateTrip
        // instead of the payment screen.
        admin("rides/" + first + "/confirm_payment");
        opened(main.pause().resume(), RateTrip.class);

        // The wallet is funded before the second ride, which has no promo, so paymentTwo can take
        // the fare from it.
        admin("wallet/deposit", "phone", PHONE, "amount", "5000");
        String second = endedRide(token, driver, "");
        pay = opened(main.pause().resume(), ChoosePaymentMethod.class);
        pay.findViewById(R.id.paymentTwo).performClick();
        waitForActivity(pay, RateTrip.class);
        assertEquals("wallet", ride(second).getJSONObject("payment").getString("mode"));
        // The balance must be 5000 minus the fare, read from users[0], the rider signIn created
        // after the reset.
        assertEquals(Long.toString(5000 - Long.parseLong(ride(second).getString("final_total"))),
                state().getJSONArray("users").getJSONObject(0).getString("balance"));
    }

    @Test
    public void ratingIsStoredAndMainActivityReturns() throws Exception {
        String token = signIn(PHONE), driver = addDriver("Juma", "KDA 613A", -1.2850, 36.8240);
        String ride = endedRide(token, driver, "");
        admin("rides/" + ride + "/confirm_payment");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RateTrip rate = opened(main, RateTrip.class);
        assertEquals(ride(ride).getString("final_total"), text(rate, R.id.amount));

        ((RatingBar) rate.findViewById(R.id.rate)).setRating(4);
        ((EditText) rate.findViewById(R.id.comment)).setText("Smooth ride");
        rate.findViewById(R.id.submit).performClick();
        // Submitting stores the rating and comment, then starts MainActivity; that intent is kept
        // so the map can be rebuilt from it.
        Intent map = waitForActivity(rate, MainActivity.class);
        assertEquals(4, ride(ride).getInt("rating"));
        assertEquals("Smooth ride", ride(ride).getString("comment"));

        // The map the rating returns to keeps polling: a newer ride, ended and paid meanwhile, is rated there.
        main = Robolectric.buildActivity(MainActivity.class, map).setup();
        // The reopened map's first ride check finishes before the next ride exists, so the newer
        // ride can only be found by a later poll.
        waitUntil(() -> RideStatusTask.finished);
        String next = endedRide(token, driver, "");
        admin("rides/" + next + "/confirm_payment");
        // Advances the main looper clock so the map's timed ride check runs and opens the rating
        // screen.
        RideTest.poll();
        RateTrip again = opened(main, RateTrip.class);
        ((RatingBar) again.findViewById(R.id.rate)).setRating(5);
        again.findViewById(R.id.submit).performClick();
        waitForActivity(again, MainActivity.class);
        assertEquals(5, ride(next).getInt("rating"));

        // Back on the rating screen starts the home screen, not the map.
        rate.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(rate).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void paymentErrorsShowTheirMessages() throws Exception {
        // Signed out: no account, so both options only show the generic error.
        ChoosePaymentMethod pay = Robolectric.buildActivity(ChoosePaymentMethod.class).setup().get();
        // No user is in the session yet, so both payment options end in the generic error.
        pay.findViewById(R.id.paymentOne).performClick();
        waitForToast(AppConstants.msgGenericError);
        // Clears the latest toast; otherwise the second wait would pass on the first toast, which
        // has the same text.
        ShadowToast.reset();
        pay.findViewById(R.id.paymentTwo).performClick();
        waitForToast(AppConstants.msgGenericError);

        // Wallet without credit: the server's message and the M-Pesa details; Close needs no Wallet screen.
        String ride = endedRide(signIn(PHONE), addDriver("Juma", "KDA 613A", -1.2850, 36.8240), "");
        String fare = ride(ride).getString("final_total");
        // The ride is ended but not paid, so the map's ride check opens the payment screen.
        pay = opened(Robolectric.buildActivity(MainActivity.class).setup(), ChoosePaymentMethod.class);
        pay.findViewById(R.id.paymentTwo).performClick();
        // With a zero balance the server's refusal text is shown, followed by the M-Pesa dialog.
        waitForToast("Insufficient wallet balance");
        assertMpesaDetails(ride, fare);
        // Cancel closes the dialog without opening any other screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Rating an unpaid ride: offline message, then the M-Pesa details; "I have paid" needs no Wallet screen.
        RateTrip rate = Robolectric.buildActivity(RateTrip.class).setup().get();
        // RateTrip is built without an intent; going offline makes the submit stop at the
        // no-internet message.
        setOnline(false);
        rate.findViewById(R.id.submit).performClick();
        waitForToast(AppConstants.msgNoInternet);
        setOnline(true);
        ((RatingBar) rate.findViewById(R.id.rate)).setRating(4);
        rate.findViewById(R.id.submit).performClick();
        // Waits until the latest dialog is the M-Pesa one, which has the paybill field, and is
        // showing.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.paybillNumber) != null
                && ShadowDialog.getLatestDialog().isShowing());
        assertMpesaDetails(ride, fare);
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(false, ride(ride).getJSONObject("payment").getBoolean("status"));
    }
}
