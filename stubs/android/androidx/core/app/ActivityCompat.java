// Stand-in for androidx.core.app.ActivityCompat.
package androidx.core.app;

import android.app.Activity;

/**
 * Runtime permission request.
 */
public class ActivityCompat {

    /**
     * The answer comes to onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
