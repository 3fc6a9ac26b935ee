/*
 * Asks for one runtime permission at a time, and checks one permission in the arrays that come
 * back with the answer.
 */
package me.evvazo.gpsexplorer.Model;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

// asks for a runtime permission; the answer comes back through the activity's onRequestPermissionsResult
public class PermissionUtils {

    public static void requestPermission(AppCompatActivity activity, int requestId, String permission, boolean finishActivity) {
        // requestId comes back as the requestCode of onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
    }

    public static boolean isPermissionGranted(String[] grantPermissions, int[] grantResults, String permission) {
        // The first entry naming permission decides; when none does, as with the empty arrays of
        // an interrupted request, the result is false.
        for (int i = 0; i < grantPermissions.length; i++) {
            if (permission.equals(grantPermissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }
}
