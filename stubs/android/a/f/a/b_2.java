// Stand-in for androidx.core.app.ActivityCompat (obfuscated as a.f.a.b_2).
package a.f.a;

import android.app.Activity;

/**
 * Runtime permission request.
 */
public class b_2 {

    /**
     * requestPermissions(Activity, String[], int): the answer comes to onRequestPermissionsResult.
     */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
