// Stand-in for androidx.appcompat.app.AppCompatActivity, over the framework Activity.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

/**
 * An Activity with the two support getters the app calls, both backed by the framework.
 */
public class AppCompatActivity extends Activity {

    /**
     * @return a wrapper of the framework action bar, or null when the theme has none.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }

    /**
     * @return a wrapper of the framework fragment manager.
     */
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
