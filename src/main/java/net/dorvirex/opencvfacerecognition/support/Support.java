/*
 * Checks one runtime permission for an activity. When the permission is missing, it starts the
 * system request, whose answer reaches the activity later under the given request code.
 */
package net.dorvirex.opencvfacerecognition.support;

import android.app.Activity;
import android.content.pm.PackageManager;

public class Support {

    /**
     * Returns true when the permission is granted; otherwise asks the user for it with the given
     * request code and returns false.
     */
    public static boolean hasAccessRight(Activity activity, String permission, int requestCode) {
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        activity.requestPermissions(new String[]{permission}, requestCode);
        return false;
    }
}
