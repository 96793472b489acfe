/*
 * Tests the booking screen MainActivity against the backend: estimates from a map-centre pickup
 * and a searched destination, promo codes and plate pairing, hailing, following a ride to payment,
 * cancelling, calling, and location permission and providers. Places replaces Geocoder for the
 * whole class, so every place name and coordinate comes from NAMES and AT. estimate chains
 * openMap, a GPS fix that fills the pickup, and pick for the destination, and tests then read
 * MainActivity's static views and map. Changes made on the server through admin reach the screen
 * through the map's ride check, which poll triggers by moving the main looper clock forward.
 */
package com.lorvalor.tiss_safaris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.dialogs.LocationSettingsDialog;
import app.net.tasks.RideStatusTask;
import app.util.AppConstants;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.widget.AutocompleteActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Route and estimate, promo code, plate pairing, hail, follow, cancel and call, on MainActivity. */
@Config(shadows = RideTest.Places.class)
public class RideTest extends AppTest {

    /**
     * NAMES[i] is the place at AT[i], given as {lat, lng}; index 0 is the usual pickup and index 2
     * the usual destination.
     */
    static final String[] NAMES = {"Westlands, Nairobi", "Kilimani, Nairobi", "Karen, Nairobi"};
    static final double[][] AT = {{-1.2676, 36.8108}, {-1.2921, 36.7836}, {-1.3194, 36.7073}};

    /** A Geocoder that knows three places, whichever Geocoder object asks, and notes a lookup on the main thread. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Set by OR-ing on every reverse lookup, so one main-thread call stays recorded until a
         * test clears the flag.
         */
        static boolean askedOnMainThread;

        static Address address(int i) {
            Address a = new Address(Locale.UK);
            a.setAddressLine(0, NAMES[i]);
            a.setCountryCode("KE");
            a.setCountryName("Kenya");
            a.setLatitude(AT[i][0]);
            a.setLongitude(AT[i][1]);
            return a;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<>();
            for (int i = 0; i < NAMES.length; i++) {
                if (NAMES[i].startsWith(name)) found.add(address(i));
            }
            return found;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            askedOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
            // Picks the nearest place by flat distance in degrees, so a fix at AT[1] returns
            // Kilimani; on a tie the lower index is kept.
            int best = 0;
            for (int i = 1; i < NAMES.length; i++) {
                if (Math.hypot(AT[i][0] - lat, AT[i][1] - lng) < Math.hypot(AT[best][0] - lat, AT[best][1] - lng)) best = i;
            }
            return List.of(address(best));
        }
    }

    /** Opens the map as a signed-in rider (Play services present) and waits for the first ride status. */
    static MainActivity openMap() {
        return openMap(null).get();
    }

    static ActivityController<MainActivity> openMap(Intent launch) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Installs a package named com.google.android.gms so the app finds Google Play services
        // present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        ActivityController<MainActivity> map = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Waits until the map is ready and the first ride status check has completed.
        waitUntil(() -> MainActivity.googleMap != null && RideStatusTask.finished);
        return map;
    }

    /** A fix from the provider at one of the places (i), as the device would report it. */
    static void locate(String provider, int i, long time) {
        Location fix = new Location(provider);
        fix.setLatitude(AT[i][0]);
        fix.setLongitude(AT[i][1]);
        // time is in milliseconds; 1000 becomes 1,000,000,000 ns of elapsed realtime.
        fix.setElapsedRealtimeNanos(time * 1000000);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        // Idling delivers the simulated fix to the app's location listeners.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a search field, searches the Places screen, taps the first result and hands it back. */
    static void pick(MainActivity main, View field, String query) {
        field.performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Search fields start the places screen with request code 1000.
        assertEquals(1000, started.requestCode);
        AutocompleteActivity places = Robolectric.buildActivity(AutocompleteActivity.class, started.intent).setup().get();
        // Inside the content view's first child, child 0 is the query field, child 1 the search
        // button and child 2 the result list.
        ViewGroup root = (ViewGroup) ((ViewGroup) places.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(0)).setText(query);
        root.getChildAt(1).performClick();
        ((ViewGroup) root.getChildAt(2)).getChildAt(0).performClick();
        // Returns the chosen place to MainActivity as its activity result.
        shadowOf(main).receiveResult(started.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
    }

    /** Pickup from the map centre at Westlands, destination Karen by search; waits for the estimate. */
    static MainActivity estimate() {
        MainActivity main = openMap();
        locate(LocationManager.GPS_PROVIDER, 0, 1000);
        // The pickup field is filled by a reverse lookup of the Westlands fix.
        waitUntil(() -> NAMES[0].equals(text(MainActivity.searchFromText)));
        pick(main, MainActivity.searchToText, "Karen");
        // Either Hail (a driver was found) or Retry (none was found) ends the wait, so tests with
        // no driver can use this as well.
        waitUntil(() -> MainActivity.hailButton.getVisibility() == View.VISIBLE
                || MainActivity.retryButton.getVisibility() == View.VISIBLE);
        return main;
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    static void poll() {
        // Moves the main looper clock forward 3 seconds, running timed posts such as the map's
        // ride check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Opens a dialog with the view, types the value in its field and submits it. */
    static void fillDialog(View opener, int field, String value) {
        opener.performClick();
        // The latest dialog is the one the opener's click has just shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(value);
        dialog.findViewById(R.id.submit).performClick();
    }

    /** A ride booked on the server for this rider (as the hail button does), pending with driver 1. */
    static void book(String token) {
        // A ride from Westlands to Karen with driver id 1, the first driver added since the reset.
        api("hail_cab", token, "json", "{\"pickup\":\"" + NAMES[0] + "\",\"pickup_lat\":\"-1.2676\",\"pickup_long\":\"36.8108\","
                + "\"destination\":\"" + NAMES[2] + "\",\"dest_lat\":\"-1.3194\",\"dest_long\":\"36.7073\"}", "driverID", "1");
    }

    static JSONObject ride(int i) throws Exception {
        // i is a 0-based position in the rides array, not a ride id.
        return state().getJSONArray("rides").getJSONObject(i);
    }

    @Test
    public void mapCentreAndSearchGiveRouteAndEstimateBackArrowResets() {
        signIn("0722000061");
        addDriver("Jane Njeri", "KDA 100A", -1.2680, 36.8110);
        addDriver("Otieno Ouma", "KDB 200B", -1.3000, 36.7500);
        // Jane is placed next to the Westlands pickup, while Otieno is further away.
        MainActivity main = estimate();

        // The price and time shown are those returned by the server's estimate for Westlands to
        // Karen.
        assertEquals("743", text(MainActivity.priceText));
        assertEquals("1 mins", text(MainActivity.timeText));
        assertEquals("Jane Njeri", text(MainActivity.driverNameText));
        assertEquals("KDA 100A", text(MainActivity.numberPlateText));
        assertEquals(1, MainActivity.googleMap.getPolylines().size());
        // The route starts at the pickup; the first marker is the pickup and the second is the
        // destination.
        assertEquals(new LatLng(AT[0][0], AT[0][1]), MainActivity.googleMap.getPolylines().get(0).getPoints().get(0));
        assertEquals(NAMES[0], MainActivity.googleMap.getMarkers().get(0).getTitle());
        assertEquals(NAMES[2], MainActivity.googleMap.getMarkers().get(1).getTitle());

        // The back arrow restores the destination label, hides the estimate, clears the route, and
        // then the pickup is filled again.
        MainActivity.backArrowButton.performClick();
        assertEquals(AppConstants.destinationLabel, text(MainActivity.searchToText));
        assertEquals(View.GONE, MainActivity.hailContainer.getVisibility());
        assertTrue(MainActivity.googleMap.getPolylines().isEmpty());
        waitUntil(() -> NAMES[0].equals(text(MainActivity.searchFromText)));

        // My-location with an estimate up also takes the estimate and its Hail button away.
        pick(main, MainActivity.searchToText, "Karen");
        waitUntil(() -> MainActivity.hailContainer.getVisibility() == View.VISIBLE);
        // The my-location button also removes an estimate that is on screen.
        MainActivity.googleMap.performMyLocationButtonClick();
        assertEquals(View.GONE, MainActivity.hailContainer.getVisibility());
    }

    @Test
    public void promoCodeLowersTheNextEstimateAndTheBookedFare() throws Exception {
        signIn("0722000062");
        addDriver("Jane Njeri", "KDA 100A", -1.2680, 36.8110);
        // A promo worth 100 off, created on the server before the map opens.
        admin("promos", "code", "SAVE100", "discount", "100");
        MainActivity main = estimate();
        assertEquals("743", text(MainActivity.priceText));

        // An accepted code only changes later estimates, so the destination is picked again: 743 -
        // 100 = 643.
        fillDialog(MainActivity.promoCodeLayout, R.id.promoCode, "SAVE100");
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        pick(main, MainActivity.searchToText, "Karen");
        waitUntil(() -> "643".equals(text(MainActivity.priceText)));

        MainActivity.hailButton.performClick();
        waitUntil(() -> MainActivity.cancelButton.getVisibility() == View.VISIBLE);
        // The booked ride carries the discounted total.
        assertEquals("643", ride(0).getString("final_total"));
    }

    @Test
    public void pairingByPlateMakesTheNextEstimateUseThatDriver() {
        signIn("0722000063");
        addDriver("Jane Njeri", "KDA 100A", -1.2680, 36.8110);
        addDriver("Otieno Ouma", "KDB 200B", -1.3000, 36.7500);
        MainActivity main = estimate();
        assertEquals("Jane Njeri", text(MainActivity.driverNameText));

        // Pairing by plate makes the next estimate use Otieno even though Jane is nearer the
        // pickup.
        fillDialog(main.pairLayout, R.id.plate, "KDB 200B");
        waitForToast(AppConstants.msgRiderPaired);
        pick(main, MainActivity.searchToText, "Karen");
        waitUntil(() -> "Otieno Ouma".equals(text(MainActivity.driverNameText)));
        assertEquals("KDB 200B", text(MainActivity.numberPlateText));
    }

    @Test
    public void hailBooksAPendingRideWithTheEstimatedDriver() throws Exception {
        signIn("0722000064");
        String driver = addDriver("Jane Njeri", "KDA 100A", -1.2680, 36.8110);
        estimate();

        // A refused hail gives the Hail button back.
        admin("drivers", "driverID", driver, "online", "0");
        MainActivity.hailButton.performClick();
        waitUntil(() -> MainActivity.hailButton.getVisibility() == View.VISIBLE);
        assertEquals(AppConstants.msgGenericError, ShadowToast.getTextOfLatestToast());
        // The loading button is hidden again and no ride was created on the server.
        assertEquals(View.GONE, MainActivity.loadingButton.getVisibility());
        assertEquals(0, state().getJSONArray("rides").length());

        // Back online, the same hail books the ride and the screen switches to the driver layout
        // with Cancel.
        admin("drivers", "driverID", driver, "online", "1");
        MainActivity.hailButton.performClick();
        waitUntil(() -> MainActivity.cancelButton.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, MainActivity.driverLayout.getVisibility());
        assertEquals(View.GONE, MainActivity.hailButton.getVisibility());
        JSONObject ride = ride(0);
        assertEquals("pending", ride.getString("ride_status"));
        // The ride goes to driver 1, the driver shown in the estimate.
        assertEquals(1, ride.getInt("driverID"));
        assertEquals(NAMES[0], ride.getString("pickup"));
        assertEquals(NAMES[2], ride.getString("destination"));
        // fare is the estimate before any promo.
        assertEquals("743", ride.getString("fare"));
    }

    @Test
    public void rideIsFollowedUntilItEndsUnpaidAndPaymentOpens() {
        String token = signIn("0722000065");
        addDriver("Jane Njeri", "KDA 100A", -1.2680, 36.8110);
        // The ride is booked before the map opens, so the ride check on open shows it: route,
        // driver, Cancel and destination.
        book(token);
        MainActivity main = openMap();
        assertEquals(1, MainActivity.googleMap.getPolylines().size());
        assertEquals("Jane Njeri", text(MainActivity.driverNameText));
        assertEquals(View.VISIBLE, MainActivity.cancelButton.getVisibility());
        assertEquals(NAMES[2], text(MainActivity.searchToText));

        // Accept and start, then a poll, make the screen show the in-progress state and hide
        // Cancel.
        admin("rides/1/accept");
        admin("rides/1/start");
        poll();
        waitUntil(() -> MainActivity.inProgressButton.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, MainActivity.cancelButton.getVisibility());

        // Ending the ride unpaid makes the next poll start the payment screen with the fare.
        admin("rides/1/end");
        poll();
        Intent pay = waitForActivity(main, ChoosePaymentMethod.class);
        ChoosePaymentMethod payment = Robolectric.buildActivity(ChoosePaymentMethod.class, pay).setup().get();
        assertEquals("743", text(payment.findViewById(R.id.amount)));
    }

    @Test
    public void rideOnOpenSurvivesOtherExtrasAFailedCheckAndAClosedMap() {
        String token = signIn("0722000072");
        addDriver("Jane Njeri", "KDA 100A", -1.2680, 36.8110);
        book(token);

        // Opened with extras but no notification label, as on a fresh start: the ride is still checked.
        RideStatusTask.taskState = null;
        // The only extra is a ride id, with no notification label.
        ActivityController<MainActivity> map = openMap(new Intent().putExtra(AppConstants.extraRideId, "1"));
        assertEquals(NAMES[2], text(MainActivity.searchToText));
        assertEquals(1, MainActivity.googleMap.getPolylines().size());

        // A check on resume that gets no reply leaves the ride shown.
        AppConstants.apiBaseUrl = "http://127.0.0.1:1/api/";
        map.pause().resume();
        waitUntil(() -> RideStatusTask.finished);
        // After the failed check, the driver layout and destination are still on screen.
        assertEquals(View.VISIBLE, MainActivity.driverLayout.getVisibility());
        assertEquals(NAMES[2], text(MainActivity.searchToText));

        // A check that ends once the map screen is gone draws on no map.
        AppConstants.apiBaseUrl = server + "/api/";
        // The screen is destroyed while the check it started on resume may still be running; the
        // test only waits for that check to finish.
        map.pause().resume().pause().stop().destroy();
        waitUntil(() -> RideStatusTask.finished);
    }

    @Test
    public void riderCancelsOneRideAndTheDriverCancelsTheNext() throws Exception {
        signIn("0722000066");
        addDriver("Jane Njeri", "KDA 100A", -1.2680, 36.8110);
        // The first ride is hailed from the normal estimate.
        MainActivity main = estimate();
        MainActivity.hailButton.performClick();
        waitUntil(() -> MainActivity.cancelButton.getVisibility() == View.VISIBLE);

        // The rider's Cancel marks the ride cancelled by the rider and resets the destination
        // field.
        MainActivity.cancelButton.performClick();
        waitUntil(() -> MainActivity.driverLayout.getVisibility() == View.GONE);
        assertEquals(AppConstants.destinationLabel, text(MainActivity.searchToText));
        assertEquals("cancelled", ride(0).getString("ride_status"));
        assertEquals("rider", ride(0).getString("cancelled_by"));

        pick(main, MainActivity.searchToText, "Karen");
        waitUntil(() -> MainActivity.hailButton.getVisibility() == View.VISIBLE);
        MainActivity.hailButton.performClick();
        waitUntil(() -> MainActivity.cancelButton.getVisibility() == View.VISIBLE);
        // The second ride gets id 2 and the same Westlands pickup.
        assertEquals(NAMES[0], ride(1).getString("pickup"));
        // A cancel made on the server side is only seen after the next poll.
        admin("rides/2/cancel");
        poll();
        waitUntil(() -> MainActivity.driverLayout.getVisibility() == View.GONE);
        assertEquals(AppConstants.destinationLabel, text(MainActivity.searchToText));
    }

    @Test
    public void callDialsTheDriverAndABlankNumberIsRefused() {
        String token = signIn("0722000067");
        String driver = addDriver("Jane Njeri", "KDA 100A", -1.2680, 36.8110);
        book(token);
        MainActivity main = openMap();
        String phone = text(MainActivity.driverPhoneText);
        // Driver phones made by addDriver start with "0711".
        assertTrue(phone.startsWith("0711"));

        main.callDriverButton.performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call intent dials the number shown, using the CALL_PHONE permission granted before
        // each test.
        assertEquals("tel:" + phone, call.getDataString());

        // Blanks the driver's phone on the server; the next poll reloads the ride's driver
        // details.
        admin("drivers", "driverID", driver, "driverPhone", "");
        poll();
        waitUntil(() -> text(MainActivity.driverPhoneText).isEmpty());
        main.callDriverButton.performClick();
        // A blank number is refused with the call error instead of dialling.
        waitForToast(AppConstants.errorCallStart);
    }

    @Test
    public void noFreeDriverOffersRetryAndSamePlaceIsRefused() {
        signIn("0722000068");
        MainActivity main = estimate();
        // No driver exists, so the estimate shows Retry and the server's no-vehicle message.
        assertEquals(View.VISIBLE, MainActivity.retryButton.getVisibility());
        assertTrue(text(MainActivity.errorText).contains("no Vehicles"));

        addDriver("Jane Njeri", "KDA 100A", -1.2680, 36.8110);
        // Retry reruns the estimate once a driver exists.
        MainActivity.retryButton.performClick();
        waitUntil(() -> MainActivity.hailButton.getVisibility() == View.VISIBLE);
        assertEquals("743", text(MainActivity.priceText));

        // Choosing Karen as the pickup, the same place as the destination, is refused.
        pick(main, MainActivity.searchFromText, "Karen");
        waitForToast(AppConstants.msgSameLocation);
    }

    @Test
    public void offlineUnknownPlateAndBadPromoShowTheirMessages() {
        signIn("0722000069");
        addDriver("Jane Njeri", "KDA 100A", -1.2680, 36.8110);
        MainActivity main = estimate();

        setOnline(false);
        // Hail while offline stops at the no-internet message.
        MainActivity.hailButton.performClick();
        waitForToast(AppConstants.msgNoInternet);
        setOnline(true);

        // A plate matching no driver is refused.
        fillDialog(main.pairLayout, R.id.plate, "KZZ 999Z");
        waitForToast(AppConstants.msgRiderUnavailable);
        // The server's text for an unknown promo is shown as it comes.
        fillDialog(MainActivity.promoCodeLayout, R.id.promoCode, "NOPE");
        waitForToast("Invalid promo code");
    }

    @Test
    public void locationFixCentresTheMapOnceAndMyLocationRefillsThePickup() {
        signIn("0722000070");
        MainActivity main = openMap();
        // Cleared after openMap so only lookups caused by this fix are counted.
        Places.askedOnMainThread = false;
        locate(LocationManager.GPS_PROVIDER, 0, 1000);
        waitUntil(() -> NAMES[0].equals(text(MainActivity.searchFromText)));
        // The reverse lookup for the fix ran off the main thread.
        assertFalse(Places.askedOnMainThread);
        // The first fix centres the camera on it.
        assertEquals(new LatLng(AT[0][0], AT[0][1]), MainActivity.googleMap.getCameraPosition().target);

        // A later fix at Kilimani updates lastLocation but does not move the camera again.
        locate(LocationManager.GPS_PROVIDER, 1, 5000);
        assertEquals(AT[1][0], main.lastLocation.getLatitude(), 0);
        assertEquals(new LatLng(AT[0][0], AT[0][1]), MainActivity.googleMap.getCameraPosition().target);

        // The my-location button recentres on the latest fix and fills the pickup from it.
        MainActivity.googleMap.performMyLocationButtonClick();
        waitUntil(() -> NAMES[1].equals(text(MainActivity.searchFromText)));
        assertEquals(new LatLng(AT[1][0], AT[1][1]), MainActivity.googleMap.getCameraPosition().target);
    }

    @Test
    public void locationPermissionIsAskedAndNoProviderPromptsForSettings() {
        signIn("0722000071");
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // Denied location permission and location switched off.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);
        shadowOf(manager).setLocationEnabled(false);
        MainActivity main = openMap();
        // Opening the map asks for location permission with request code 5445.
        assertEquals(5445, shadowOf(main).getLastRequestedPermission().requestCode);

        Dialog prompt = ShadowDialog.getLatestDialog();
        // With location off, the app shows LocationSettingsDialog; its submit opens the system
        // location settings.
        assertTrue(prompt instanceof LocationSettingsDialog);
        prompt.findViewById(R.id.submit).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // A device with network location only.
        shadowOf(manager).setLocationEnabled(true);
        // Only the network provider is left enabled.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        // Reports the permission grant to the activity as the system would after the request.
        main.onRequestPermissionsResult(5445, location, new int[] {PackageManager.PERMISSION_GRANTED, 0});
        // A network fix alone fills the pickup.
        locate(LocationManager.NETWORK_PROVIDER, 0, 1000);
        waitUntil(() -> NAMES[0].equals(text(MainActivity.searchFromText)));
    }
}
