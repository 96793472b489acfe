// Stand-in for androidx.appcompat.app.AppCompatActivity (obfuscated as a.a.a.o in the app's code).
package a.a.a;

import android.app.ActionBar;
import android.app.Activity;

/**
 * An Activity with the two support getters the app calls, both backed by the framework.
 * No field or member type of this class may be named {@code a} or {@code b}: subclasses write
 * {@code a.f.b.a_2} in full, and such a member would hide the package {@code a}.
 */
public class o extends Activity {

    /**
     * @return a wrapper of the framework action bar, or null when the theme has none.
     */
    public SupportActionBar getSupportActionBar() {
        ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new SupportActionBar(actionBar);
    }

    /**
     * @return a wrapper of the framework fragment manager.
     */
    public SupportFragmentManager getSupportFragmentManager() {
        return new SupportFragmentManager(getFragmentManager());
    }
}
