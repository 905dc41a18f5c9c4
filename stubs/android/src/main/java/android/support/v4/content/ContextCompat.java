// Stand-in for the support library's ContextCompat (served here only as an AAR, which Maven
// leaves off the class path): hands on to the platform's Context.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

/**
 * Context helpers.
 */
public class ContextCompat {

    /**
     * @return {@link android.content.pm.PackageManager#PERMISSION_GRANTED} when this process
     *         holds the permission, else PERMISSION_DENIED
     */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
