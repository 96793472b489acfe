// Stand-in for androidx.core.content.ContextCompat.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

/**
 * Permission check of the running process.
 */
public class ContextCompat {

    /**
     * @return PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED
     */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
