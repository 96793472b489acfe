/*
 * Robolectric tests that drive the account screens by typing into their fields and clicking their
 * controls, then wait for the next activity or toast. Each screen is opened from the intent the
 * previous one started, so a test follows the app's own navigation. Results are checked against UI
 * text and toasts, and against server values read back through the base class's state, admin and
 * api calls.
 */
package com.lorvalor.tiss_safaris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import app.listeners.session.SessionStore;
import app.util.AppConstants;

import com.lorvalor.tiss_safaris.auth.Login;
import com.lorvalor.tiss_safaris.auth.Recover;
import com.lorvalor.tiss_safaris.auth.Register;
import com.lorvalor.tiss_safaris.auth.SetPassword;
import com.lorvalor.tiss_safaris.auth.TwoFactor;
import com.lorvalor.tiss_safaris.services.registerDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Sign up, sign in, recover, sign out and push registration, and their error paths. */
public class AccountTest extends AppTest {

    /**
     * setup() runs the create, start and resume callbacks before returning, so each screen's
     * listeners and any onResume work are in place. A null intent opens the screen without extras.
     */
    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * The cast assumes the id belongs to an EditText. Setting the text directly skips the keyboard
     * but fills the same field the screen's static reference points to.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Reads the entry at index in the users array of the base class's state().
     */
    static JSONObject user(int index) throws Exception {
        return state().getJSONArray("users").getJSONObject(index);
    }

    /** Signs in through Login and returns the MainActivity it opens. */
    static MainActivity login(Login login, String phone, String password) {
        // With both fields typed and the test online, Login's validator and connectivity checks
        // pass and LoginTask starts. The returned MainActivity is built from the intent Login
        // launched.
        type(login, R.id.username, phone);
        type(login, R.id.password, password);
        login.findViewById(R.id.login).performClick();
        return open(MainActivity.class, waitForActivity(login, MainActivity.class));
    }

    @Test
    public void signUpVerifiesOtpSetsPasswordAndOpensLogin() throws Exception {
        Welcome welcome = open(Welcome.class, null);
        welcome.findViewById(R.id.register).performClick();
        Register register = open(Register.class, waitForActivity(welcome, Register.class));
        type(register, R.id.phone, "0722111222");
        type(register, R.id.email, "ann@mail.test");
        type(register, R.id.firstName, "Ann");
        type(register, R.id.lastName, "Wanjiru");
        type(register, R.id.idNumber, "12345678");
        register.findViewById(R.id.submit).performClick();
        TwoFactor twoFactor = open(TwoFactor.class, waitForActivity(register, TwoFactor.class));

        // Takes the code sent at registration and types a different one: 1111 if that code is
        // 0000, otherwise 0000. This guarantees the first verify attempt is refused.
        String first = lastCode("0722111222");
        type(twoFactor, R.id.otp, first.equals("0000") ? "1111" : "0000");
        twoFactor.findViewById(R.id.submit).performClick();
        waitForToast("Invalid OTP");
        twoFactor.findViewById(R.id.resend).performClick();
        waitForToast("OTP Sent");
        // After registration and one resend, the phone's outbox must hold exactly two messages.
        // The refused verify must not add one.
        assertEquals(2, admin("outbox", "phone", "0722111222").getJSONArray("messages").length());
        type(twoFactor, R.id.otp, lastCode("0722111222"));
        twoFactor.findViewById(R.id.submit).performClick();
        SetPassword setPassword = open(SetPassword.class, waitForActivity(twoFactor, SetPassword.class));

        type(setPassword, R.id.password, "secret1");
        setPassword.findViewById(R.id.submit).performClick();
        waitForActivity(setPassword, Login.class);
        // Checks that the server joined first and last name with a space and marked the user
        // active once a password was set. It then checks that the login API accepts the new
        // password.
        assertEquals("Ann Wanjiru", user(0).getString("name"));
        assertEquals("active", user(0).getString("state"));
        assertEquals("Login successful", api("user_login", null, "username", "0722111222",
                "password", "secret1").getString("message"));
    }

    @Test
    public void signInShowsNameAndEmailInDrawer() throws Exception {
        createRider("0722000002", "pass1234");
        Welcome welcome = open(Welcome.class, null);
        welcome.findViewById(R.id.login).performClick();
        MainActivity main = login(open(Login.class, waitForActivity(welcome, Login.class)), "0722000002", "pass1234");

        assertEquals("Rider 02", ((TextView) main.findViewById(R.id.user)).getText().toString());
        assertEquals("0722000002@mail.test", ((TextView) main.findViewById(R.id.email)).getText().toString());
        // The bearer token saved by sign-in must be accepted by check/ride, which answers that a
        // fresh rider has no ride.
        assertEquals("No ride found", api("check/ride", BradWill.session.getValue(SessionStore.tokenKey))
                .getString("message"));
    }

    @Test
    public void recoverOpensLoginWithPhoneAndTemporaryPasswordSignsIn() {
        createRider("0722000004", "pass1234");
        Login login = open(Login.class, null);
        login.findViewById(R.id.forgotPassword).performClick();
        Recover recover = open(Recover.class, waitForActivity(login, Recover.class));
        type(recover, R.id.phone, "0722000004");
        recover.findViewById(R.id.submit).performClick();

        Login again = open(Login.class, waitForActivity(recover, Login.class));
        // This Login was opened from Recover's intent, so the phone must already be in the
        // username field through the phoneLabel extra, before anything is typed.
        assertEquals("0722000004", Login.usernameField.getText().toString());
        // The latest code sent to the phone serves as the temporary password, and signing in with
        // it must reach MainActivity.
        MainActivity main = login(again, "0722000004", lastCode("0722000004"));
        assertEquals("Rider 04", ((TextView) main.findViewById(R.id.user)).getText().toString());
    }

    @Test
    public void logoutOpensWelcomeAndRevokedTokenOpensLogin() {
        signIn("0722000005");
        MainActivity main = open(MainActivity.class, null);
        viewWithText(main.findViewById(R.id.nav_view), "Log out").performClick();
        Welcome welcome = open(Welcome.class, waitForActivity(main, Welcome.class));
        assertFalse(BradWill.session.isLoggedIn());
        // After logout the session is cleared, and Welcome must not start another screen on its
        // own.
        assertNull(shadowOf(welcome).getNextStartedActivity());

        signIn("0722000006");
        // The token is revoked on the server while the app still holds it. Opening MainActivity
        // must then lead to Login with the session-ended toast and a cleared session.
        admin("tokens/revoke", "phone", "0722000006");
        main = open(MainActivity.class, null);
        waitForActivity(main, Login.class);
        waitForToast(AppConstants.msgSessionEnded);
        assertFalse(BradWill.session.isLoggedIn());
    }

    @Test
    public void pushTokenIsSentOnceAndNotFetchedAgain() throws Exception {
        signIn("0722000025");
        MainActivity main = open(MainActivity.class, null);
        waitUntil(() -> BradWill.session.getValue(SessionStore.fcmTokenKey) != null);
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(registerDevice.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started service, so it is created and run here with flags 0
        // and start id 1. waitUntil then allows for the service's worker thread.
        Robolectric.buildService(registerDevice.class, started).create().startCommand(0, 1);
        waitUntil(() -> BradWill.session.isRegistered());
        assertEquals(BradWill.session.getValue(SessionStore.fcmTokenKey), user(0).getString("fcm_token"));

        MainActivity next = open(MainActivity.class, null);
        // Once the device is registered, a new MainActivity starts no service, so the token is
        // neither fetched nor sent again.
        assertNull(shadowOf(next).getNextStartedService());
    }

    @Test
    public void loginRefusalsShowTheirMessages() {
        createRider("0722000007", "pass1234");
        Login login = open(Login.class, null);
        type(login, R.id.username, "0722000007");
        // The password is left empty, so the validator refuses before any request is made.
        login.findViewById(R.id.login).performClick();
        waitForToast(AppConstants.msgEnterAllFields);

        type(login, R.id.password, "wrong");
        login.findViewById(R.id.login).performClick();
        waitForToast("Invalid credentials");

        // With both fields filled, going offline reaches the connectivity check. The no-internet
        // toast must appear and no session may be saved.
        setOnline(false);
        login.findViewById(R.id.login).performClick();
        waitForToast(AppConstants.msgNoInternet);
        assertFalse(BradWill.session.isLoggedIn());
    }
}
