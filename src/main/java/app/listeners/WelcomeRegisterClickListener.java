/*
 * Sends the user from the Welcome screen to the Register activity through ActivityLauncher when
 * the register view is clicked.
 */
package app.listeners;

import android.view.View;

import app.navigation.ActivityLauncher;
import com.lorvalor.tiss_safaris.Welcome;
import com.lorvalor.tiss_safaris.auth.Register;

public class WelcomeRegisterClickListener implements View.OnClickListener {
    public final Welcome welcome;

    public WelcomeRegisterClickListener(Welcome welcome) {
        this.welcome = welcome;
    }

    @Override
    public void onClick(View v) {
        ActivityLauncher.launch(welcome, Register.class);
    }
}
