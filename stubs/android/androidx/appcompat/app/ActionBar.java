// Stand-in for androidx.appcompat.app.ActionBar, backed by the framework ActionBar.
package androidx.appcompat.app;

import android.graphics.drawable.Drawable;

/**
 * Forwards the called action-bar methods to the framework {@link android.app.ActionBar}.
 */
public class ActionBar {

    private final android.app.ActionBar actionBar;

    public ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void hide() {
        actionBar.hide();
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setElevation(float elevation) {
        actionBar.setElevation(elevation);
    }

    public void setTitle(CharSequence title) {
        actionBar.setTitle(title);
    }

    public void setBackgroundDrawable(Drawable background) {
        actionBar.setBackgroundDrawable(background);
    }
}
