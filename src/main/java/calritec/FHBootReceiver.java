package calritec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import calritec.geofencing.FHGeofenceHelper;
import calritec.geofencing.FHGeofenceManager;
import calritec.geofencing.FHGeofenceService;

/**
 * Receives intents which are broadcast by Android during device boot.
 * We use this to set up the geofencing background fetching alarm again after
 * a reboot and to let the geofencing service reload its locations.
 */
public class FHBootReceiver extends BroadcastReceiver {
  /**
   * Only ACTION_BOOT_COMPLETED is handled; any other action is logged and ignored.
   */
  @Override
  public void onReceive(final Context context,
                        final Intent intent) {
    if (context == null) {
      MyLog.e("FHBootReceiver.onReceive: null context");
      return;
    }
    // A null action would throw on the equals call below, so such intents are dropped here.
    if (intent == null || intent.getAction() == null) {
      return;
    }

    MyLog.d("FHBootReceiver.onReceive, intent.getAction()=" + intent.getAction());
    if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
      // Without location permission neither the alarm nor the service is started on this boot.
      if (FHGeofenceHelper.hasLocationPermissions(context)) {
        MyLog.d("FHBootReceiver.onReceive: have location permissions, setting up geofencing alarm");
        // set up our background geofencing fetch alarm again after reboot:
        FHGeofenceManager.setupGeofencingBackgroundFetchingAlarmForService(context);
        MyLog.d("FHBootReceiver.onReceive: geofencing alarm has been set up");

        // notify geofencing service that it should reload and use the currently available list of locations.
        final Intent intentToService = new Intent(context, FHGeofenceService.class);
        intentToService.setAction(FHGeofenceService.GEOFENCE_LOCATIONS_MODIFIED);
        try {
          // From Android O on, a service started from the background must be started as a
          // foreground service, and that service then has to call startForeground promptly or the
          // system stops it.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intentToService);
          } else {
            context.startService(intentToService);
          }
        } catch (final IllegalStateException e) {
          // the system may refuse to start the service, e.g. from the background
          MyLog.e("Failed starting geofencing service, exception: " + e);
        }
        MyLog.d("FHBootReceiver.onReceive: geofencing locations modified action has been sent to geofencing service");
      } else {
        MyLog.i("Have no location permissions, not installing background fetching alarm for geofencing and not loading geofences. " +
                "User has to enable permissions for app first.");
      }
    }
  }
}
