// Stand-in for androidx.fragment.app.FragmentManager, backed by the framework FragmentManager.
package androidx.fragment.app;

import android.app.Fragment;

/**
 * Forwards findFragmentById to the framework {@link android.app.FragmentManager}.
 */
public class FragmentManager {

    private final android.app.FragmentManager fragmentManager;

    public FragmentManager(android.app.FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public Fragment findFragmentById(int id) {
        return fragmentManager.findFragmentById(id);
    }
}
