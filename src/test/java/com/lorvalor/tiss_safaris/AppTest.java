/*
 * Gives every app test a freshly reset local backend and helpers that play the server's other side
 * while the real screens run. Before each test, pointAppAtServer starts the backend once per test
 * JVM if no address was given, points the app's API and maps URLs at it, wipes its state and
 * grants the app's permissions. Every server helper goes through call, which posts form fields and
 * parses the JSON reply: admin reaches the /_admin/ routes and api reaches the routes the app
 * itself uses. The wait helpers keep idling the main looper, so results that the app's background
 * work posts there are delivered before a condition is checked.
 */
package com.lorvalor.tiss_safaris;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.listeners.session.SessionStore;
import app.util.AppConstants;
import backend.RiderServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: one backend replacement per run, reset before each test, the app's settings pointed at it,
 * and helpers that wait for the app's AsyncTasks and act as the server's other side (driver, M-Pesa, SMS).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The backend's root: -Dtiss.server=http://127.0.0.1:PORT for one started by hand, else one started here. */
    static String server = System.getProperty("tiss.server");

    @Before
    public void pointAppAtServer() {
        // server is static, so a backend started here on port 0 (any free port) is reused by every
        // later test in the JVM; mapsBase() gives its root.
        if (server == null) {
            server = RiderServer.start(0).mapsBase();
        }
        AppConstants.apiBaseUrl = server + "/api/";
        AppConstants.mapsBaseUrl = server;
        // The reset runs before every test so ids start over; PaymentTest.ride and RideTest.book
        // count on the first ride and the first driver getting id 1.
        admin("reset");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET);
    }

    /** Runs the main looper until the condition holds, while the app's background tasks talk to the server. */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is 15 seconds; the condition is tested after each idle, so a condition that
        // already holds returns without any sleep.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test once the deadline has passed; until then the thread sleeps 20 ms
            // between checks to let background threads progress.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static Intent waitForActivity(Activity from, Class<?> cls) {
        // A one-element array lets the lambda keep the match across repeated checks.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent next = shadowOf(from).getNextStartedActivity();
            // Drains the started intents in order and skips those for other classes; skipped
            // intents are consumed and later calls no longer see them.
            while (next != null && found[0] == null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                }
                // Once a match is found, draining stops, so intents started after it stay queued
                // for the next call.
                next = found[0] == null ? shadowOf(from).getNextStartedActivity() : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static void setOnline(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Changes the state of the current active network info, which is what the app's
        // connectivity check reads.
        shadowOf(cm.getActiveNetworkInfo()).setConnectionStatus(online
                ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED);
    }

    public static JSONObject admin(String path, String... form) {
        return call("POST", server + "/_admin/" + path, null, form);
    }

    public static JSONObject api(String path, String token, String... form) {
        return call("POST", server + "/api/" + path, token, form);
    }

    /** The last code the server "sent by SMS" to the phone. */
    public static String lastCode(String phone) {
        try {
            JSONArray messages = admin("outbox", "phone", phone).getJSONArray("messages");
            // The newest message is last; an empty outbox makes getJSONObject(-1) throw, which is
            // rethrown as a RuntimeException.
            return messages.getJSONObject(messages.length() - 1).getString("code");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Creates an active rider on the server (as sign-up does) and returns its bearer token. */
    public static String createRider(String phone, String password) {
        try {
            String id = api("register_user", null, "phone", phone, "email", phone + "@mail.test",
                    "name", "Rider " + phone.substring(phone.length() - 2), "idnumber", "ID" + phone).getString("id");
            // The OTP comes from the server's outbox; verify, set password and log in must run in
            // this order before a token exists.
            api("verify_otp", null, "user_id", id, "otp", lastCode(phone));
            api("set_password", null, "userID", id, "new_password", password);
            return api("user_login", null, "username", phone, "password", password)
                    .getJSONObject("token").getString("access_token");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A rider signed in on this device, as LoginTask leaves the session. */
    public static String signIn(String phone) {
        String token = createRider(phone, "pass1234");
        // Saves the session with user id "1" and the same token in both token slots.
        BradWill.session.saveUser("1", "Rider " + phone.substring(phone.length() - 2), phone + "@mail.test",
                phone, "", token, token);
        return token;
    }

    public static String addDriver(String name, String reg, double lat, double lng) {
        try {
            // The phone is built from lengths: "Juma" with "KDA 613A" gives "0711000" + "8" + "4"
            // = "071100084".
            return admin("drivers", "driverName", name, "driverPhone", "0711000" + reg.length() + name.length(),
                    "reg", reg, "make", "Toyota", "model", "Axio", "lat", Double.toString(lat),
                    "lng", Double.toString(lng), "online", "1").getString("driverID");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static JSONObject state() {
        return admin("state");
    }

    /** The first view under root showing exactly this text. */
    public static View viewWithText(View root, String text) {
        // contentEquals compares against any CharSequence, so styled text matches by its
        // characters; the search is depth-first, so the first match in child order wins.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static JSONObject call(String method, String url, String token, String... form) {
        try {
            StringBuilder body = new StringBuilder();
            // Pairs form elements as name and value, and an unpaired last element is dropped:
            // ("phone","07","code","1") becomes "phone=07&code=1".
            for (int i = 0; i + 1 < form.length; i += 2) {
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8"))
                        .append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            if (token != null) {
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (method.equals("POST")) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Replies with status 400 or above are read from the error stream, so the server's
            // JSON error body comes back as a JSONObject instead of throwing.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            // A reply that is not a JSON object makes the parse throw, and the exception is
            // wrapped.
            return new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
