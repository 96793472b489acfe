// Stand-in for androidx.appcompat.app.ActionBarDrawerToggle (obfuscated fields and methods).
package a.a.a;

import a.a.c.a.DrawerArrowDrawable;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Toolbar;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Links a {@link DrawerLayout} to the hamburger/arrow indicator of the framework action bar.
 * MainActivity reads the fields directly (it holds an inlined syncState()).
 */
public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    /**
     * The action bar side of the toggle.
     */
    public interface Delegate {
        /** isNavigationVisible(): is home-as-up shown? */
        boolean a();

        /** setActionBarUpIndicator(Drawable, content description string res) */
        void a(Drawable upDrawable, int contentDescRes);
    }

    /** mActivityImpl */
    public Delegate a_5;
    /** mDrawerLayout */
    public DrawerLayout b;
    /** mSlider */
    public DrawerArrowDrawable c;
    /** mDrawerIndicatorEnabled */
    public boolean e = true;
    /** mOpenDrawerContentDescRes */
    public int f;
    /** mCloseDrawerContentDescRes */
    public int g;
    /** mWarnedForDisplayHomeAsUp */
    public boolean i;

    public ActionBarDrawerToggle(final Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.a_5 = new Delegate() {
            @Override
            public boolean a() {
                ActionBar actionBar = activity.getActionBar();
                return actionBar != null
                        && (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
            }

            @Override
            public void a(Drawable upDrawable, int contentDescRes) {
                ActionBar actionBar = activity.getActionBar();
                if (actionBar != null) {
                    actionBar.setHomeAsUpIndicator(upDrawable);
                    actionBar.setHomeActionContentDescription(contentDescRes);
                }
            }
        };
        this.b = drawerLayout;
        this.c = new DrawerArrowDrawable(activity);
        this.f = openDrawerContentDescRes;
        this.g = closeDrawerContentDescRes;
    }

    /**
     * setPosition(float): slider progress, 0 = hamburger, 1 = arrow.
     */
    public void a(float position) {
        c.setProgress(position);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        a(Math.min(1f, Math.max(0f, slideOffset)));
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        a(1f);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        a(0f);
    }
}
