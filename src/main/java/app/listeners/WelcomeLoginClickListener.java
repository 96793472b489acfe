/*
 * Sends the user from the Welcome screen to the Login activity through ActivityLauncher when the
 * login view is clicked.
 */
package app.listeners;

import android.view.View;

import app.navigation.ActivityLauncher;
import com.lorvalor.tiss_safaris.Welcome;
import com.lorvalor.tiss_safaris.auth.Login;

public class WelcomeLoginClickListener implements View.OnClickListener {
    public final Welcome welcome;

    public WelcomeLoginClickListener(Welcome welcome) {
        this.welcome = welcome;
    }

    @Override
    public void onClick(View v) {
        ActivityLauncher.launch(welcome, Login.class);
    }
}
