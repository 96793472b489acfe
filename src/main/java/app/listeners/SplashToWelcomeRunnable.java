/*
 * Launches the Welcome activity from the splash screen through ActivityLauncher when run.
 */
package app.listeners;

import app.navigation.ActivityLauncher;
import com.lorvalor.tiss_safaris.SplashScreen;
import com.lorvalor.tiss_safaris.Welcome;

public class SplashToWelcomeRunnable implements Runnable {
    public final SplashScreen screen;

    public SplashToWelcomeRunnable(SplashScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        ActivityLauncher.launch(screen, Welcome.class);
    }
}
