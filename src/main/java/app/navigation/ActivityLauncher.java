package app.navigation;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen. The calling activity keeps running.
 */
public class ActivityLauncher {

    public static void launch(Activity from, Class<?> to) {
        from.startActivity(new Intent(from, to));
    }
}
