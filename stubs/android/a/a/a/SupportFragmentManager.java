// Stand-in for androidx.fragment.app.FragmentManager (obfuscated methods), backed by the framework FragmentManager.
package a.a.a;

import android.app.Fragment;
import android.app.FragmentManager;

/**
 * Forwards findFragmentById to the framework {@link FragmentManager}.
 */
public class SupportFragmentManager {

    private final FragmentManager fragmentManager;

    public SupportFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /** findFragmentById(int) */
    public Fragment a(int id) {
        return fragmentManager.findFragmentById(id);
    }
}
