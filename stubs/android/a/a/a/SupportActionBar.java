// Stand-in for androidx.appcompat.app.ActionBar (obfuscated methods), backed by the framework ActionBar.
package a.a.a;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;

/**
 * Forwards the called action-bar methods to the framework {@link ActionBar}.
 */
public class SupportActionBar {

    private final ActionBar actionBar;

    public SupportActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** hide() */
    public void e() {
        actionBar.hide();
    }

    /** setDisplayHomeAsUpEnabled(boolean) */
    public void c(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setElevation(float) */
    public void a(float elevation) {
        actionBar.setElevation(elevation);
    }

    /** setTitle(CharSequence) */
    public void a(CharSequence title) {
        actionBar.setTitle(title);
    }

    /** setBackgroundDrawable(Drawable) */
    public void a(Drawable background) {
        actionBar.setBackgroundDrawable(background);
    }
}
