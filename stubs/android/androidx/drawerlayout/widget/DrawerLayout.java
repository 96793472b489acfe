// Stand-in for androidx.drawerlayout.widget.DrawerLayout.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A container whose child with {@code layout_gravity="start"} (or end) is a drawer: hidden until
 * opened, shown when open. Opening and closing are immediate and reported to the listeners.
 */
public class DrawerLayout extends FrameLayout {

    /**
     * Callbacks about the drawer's motion.
     */
    public interface DrawerListener {
        /**
         * Unlike the library's DrawerListener, this interface has no onDrawerStateChanged, so
         * implementers need not provide it.
         */
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private final List<DrawerListener> listeners = new ArrayList<>();

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Drawers start closed.
        if (drawerGravity(child) != 0) {
            child.setVisibility(View.GONE);
        }
    }

    public void addDrawerListener(DrawerListener listener) {
        listeners.add(listener);
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == View.VISIBLE;
    }

    public void closeDrawer(int gravity) {
        closeDrawer(gravity, true);
    }

    /** The change is immediate, animated or not. */
    public void closeDrawer(int gravity, boolean animate) {
        View drawer = requireDrawer(gravity);
        if (drawer.getVisibility() == View.VISIBLE) {
            drawer.setVisibility(View.GONE);
            // Each listener gets a single slide at the end offset, then the closed callback,
            // whereas the library reports a run of offsets while animating.
            for (DrawerListener listener : new ArrayList<>(listeners)) {
                listener.onDrawerSlide(drawer, 0f);
                listener.onDrawerClosed(drawer);
            }
        }
    }

    public void openDrawer(int gravity) {
        View drawer = requireDrawer(gravity);
        if (drawer.getVisibility() != View.VISIBLE) {
            drawer.setVisibility(View.VISIBLE);
            drawer.bringToFront();
            for (DrawerListener listener : new ArrayList<>(listeners)) {
                listener.onDrawerSlide(drawer, 1f);
                listener.onDrawerOpened(drawer);
            }
        }
    }

    private View requireDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity "
                    + Gravity.toString(gravity));
        }
        return drawer;
    }

    private View findDrawer(int gravity) {
        int wanted = Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (drawerGravity(child) == wanted) {
                return child;
            }
        }
        return null;
    }

    /**
     * @return the absolute horizontal gravity (LEFT or RIGHT) of a drawer child, 0 for content.
     */
    private int drawerGravity(View child) {
        if (!(child.getLayoutParams() instanceof LayoutParams)) {
            return 0;
        }
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
            return 0;
        }
        int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        return horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT ? horizontal : 0;
    }
}
