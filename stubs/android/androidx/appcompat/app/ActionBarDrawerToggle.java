// Stand-in for androidx.appcompat.app.ActionBarDrawerToggle.
package androidx.appcompat.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Toolbar;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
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
        /** Is home-as-up shown? */
        boolean isNavigationVisible();

        void setActionBarUpIndicator(Drawable upDrawable, int contentDescRes);
    }

    public Delegate mActivityImpl;
    public DrawerLayout mDrawerLayout;
    public DrawerArrowDrawable mSlider;
    public boolean mDrawerIndicatorEnabled = true;
    public int mOpenDrawerContentDescRes;
    public int mCloseDrawerContentDescRes;
    public boolean mWarnedForDisplayHomeAsUp;

    public ActionBarDrawerToggle(final Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        // The toolbar argument is ignored here. The androidx class uses a non-null toolbar's
        // navigation icon instead of the activity's action bar.
        this.mActivityImpl = new Delegate() {
            @Override
            public boolean isNavigationVisible() {
                android.app.ActionBar actionBar = activity.getActionBar();
                return actionBar != null
                        && (actionBar.getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0;
            }

            @Override
            public void setActionBarUpIndicator(Drawable upDrawable, int contentDescRes) {
                android.app.ActionBar actionBar = activity.getActionBar();
                if (actionBar != null) {
                    actionBar.setHomeAsUpIndicator(upDrawable);
                    actionBar.setHomeActionContentDescription(contentDescRes);
                }
            }
        };
        this.mDrawerLayout = drawerLayout;
        this.mSlider = new DrawerArrowDrawable(activity);
        this.mOpenDrawerContentDescRes = openDrawerContentDescRes;
        this.mCloseDrawerContentDescRes = closeDrawerContentDescRes;
    }

    /**
     * Slider progress, 0 = hamburger, 1 = arrow.
     */
    public void setPosition(float position) {
        mSlider.setProgress(position);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        setPosition(Math.min(1f, Math.max(0f, slideOffset)));
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Unlike androidx, which also sets the close-drawer content description when the indicator
        // is enabled, this only moves the slider.
        setPosition(1f);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        setPosition(0f);
    }
}
