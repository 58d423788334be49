/*
 * Checks whether the app holds the fine location permission, giving true only when ContextCompat
 * reports it granted.
 */
package calritec.geofencing;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class FHGeofenceHelper {
    /**
     * Geofences can only be registered with ACCESS_FINE_LOCATION granted.
     */
    public static boolean hasLocationPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
