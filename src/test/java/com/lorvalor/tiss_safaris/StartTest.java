/*
 * Drives the start and navigation screens through Robolectric. Each hand-off is checked by
 * reading, from the activity's shadow, the intent it starts next. The first test follows the
 * launcher intent into SplashScreen and then on to Welcome. It checks that Welcome starts nothing
 * before signIn and forwards to MainActivity after it. The second test signs in, taps each drawer
 * entry by its visible text and checks that BACK leaves for the home screen.
 */
package com.lorvalor.tiss_safaris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The launcher leads to Welcome; a signed-in rider goes on to MainActivity; BACK on Welcome goes home. */
public class StartTest extends AppTest {

    @Test
    public void launcherOpensWelcomeAndSignedInRiderGoesToMap() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // Idling the main looper for two seconds of clock time runs whatever the splash queued in
        // that span. Without this, the started Welcome would not yet be in the shadow's queue for
        // the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Welcome.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        assertEquals(null, shadowOf(welcome).getNextStartedActivity());
        welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // BACK on Welcome is expected to start a home-category intent, which sends the user to the
        // launcher.
        assertTrue(shadowOf(welcome).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        signIn("0722000001");
        // A fresh Welcome is built after signIn so that its setup sees the stored sign-in and
        // forwards straight to MainActivity.
        welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndBackGoesHome() {
        signIn("0722000002");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[][] items = {{"My trips", TripsHistory.class.getName()}, {"Wallet", Wallet.class.getName()},
                {"NHIF", NHIF.class.getName()}, {"CPF", com.lorvalor.tiss_safaris.cpf.Register.class.getName()},
                {"About", About.class.getName()}};
        for (String[] item : items) {
            // Clearing the queue first makes each assertion read the intent started by this tap,
            // not one left by an earlier item or by setup.
            shadowOf(main).clearNextStartedActivities();
            viewWithText(main.findViewById(R.id.nav_view), item[0]).performClick();
            assertEquals(item[1], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
