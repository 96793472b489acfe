// Stand-in for androidx.core.content.ContextCompat (obfuscated as a.f.b.a_2).
package a.f.b;

import android.content.Context;
import android.os.Process;

/**
 * Permission check of the running process.
 */
public class a_2 {

    /**
     * checkSelfPermission(Context, String)
     * @return PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED
     */
    public static int a(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
