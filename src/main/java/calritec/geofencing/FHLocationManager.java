package calritec.geofencing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import calritec.MyLog;

import java.util.ArrayList;

/**
 *  Registers the geolocations to watch as geofences with the GeofencingClient.
 *  When a geofence triggers, FHGeofenceService is started.
 */

class FHLocationManager {

    // Cached application context
    final private Context mApplicationContext;

    // GeofencingClient to handle geofences
    final private GeofencingClient mGeofencingClient;

    // This is the intent object which will be called when a geofence triggers
    private PendingIntent mGeofenceUpdatePendingIntent = null;


    // Constructor
    FHLocationManager(Context context) {
        // The application context is kept rather than the passed one, because the client and the
        // PendingIntent outlive the caller, which may be a short-lived Activity or Service.
        MyLog.d("Initializing geofencing client");

        // We want to use the applicationContext for the geofencingClient
        mApplicationContext = context.getApplicationContext();

        // Initialize geofencing client
        mGeofencingClient = LocationServices.getGeofencingClient(mApplicationContext);
    }


    /**
     * Create a PendingIntent that triggers FHGeofenceService when a geofence transition happens.
     * Only create this once, after that return the same again.
     *
     * @param context Android context object
     * @return PendingIntent object to be passed to the geofence manager for calling it later
     */
    private PendingIntent makeGeofenceUpdatePendingIntent(Context context) {
        // The PendingIntent is built once and reused. removeGeofences() only matches geofences
        // that were added with an equal PendingIntent (same service, action and request code 0),
        // so every call must use this one object.
        if (mGeofenceUpdatePendingIntent == null) {
            // Create an explicit intent for FHGeofenceService.java
            Intent intent = new Intent(context, FHGeofenceService.class);
            // The action is part of PendingIntent equality, so changing it breaks removal of
            // geofences that were registered earlier.
            intent.setAction(FHGeofenceService.GEOFENCE_UPDATE_ACTION);

            // FLAG_MUTABLE is added on Android 12 and later
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // Android 12 requires a mutability flag. It has to be mutable so location services can
            // fill in the transition data.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                flags |= PendingIntent.FLAG_MUTABLE;
            }

            // Android 8 and later restrict starting services from the background. A
            // foreground-service PendingIntent allows the start, and the service then has to call
            // startForeground().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mGeofenceUpdatePendingIntent = PendingIntent.getForegroundService(context, 0, intent, flags);
            } else {
                mGeofenceUpdatePendingIntent = PendingIntent.getService(context, 0, intent, flags);
            }
        }

        return mGeofenceUpdatePendingIntent;
    }


    /**
     * Called when the list of geolocations is modified, i.e. the one we want to watch as geofences
     *
     * @param locations   Array of geolocations with the locations to watch
     * @param finishedCallback Called after adding the geofences has succeeded or failed, may be null
     *
     * @return false if there are no geolocations, else true
     */
    boolean locationsModified(final FHGeoLocation[] locations, final Runnable finishedCallback) throws FHGeofenceManager.PermissionError {

        // Checked before anything is removed or added. When permission is missing the exception is
        // thrown and finishedCallback never runs.
        if (!FHGeofenceHelper.hasLocationPermissions(mApplicationContext)) {
            // Without location permission geofences cannot be used,
            // report the geofencing permission error instead.

            MyLog.i("FHLocationManager.locationsModified(): Have no permission for ACCESS_FINE_LOCATION, cannot use geofences.");

            throw new FHGeofenceManager.PermissionError();
        }

        MyLog.d("FHLocationManager.locationsModified(), new count=" + locations.length);

        CalritecJNI.geoFencingLog("locationsModified, new count=" + locations.length);

        // Create a list with all geofence events
        final ArrayList<Geofence> geofenceList = new ArrayList<>();
        // Sized for the worst case. Skipped entries only leave capacity unused.
        geofenceList.ensureCapacity(locations.length);

        for (int i = 0; i < locations.length; i++) {
            FHGeoLocation loc = locations[i];
            // Null entries are skipped and never registered, so they are not in the geofence list.
            if (loc == null) {
                MyLog.e("FHLocationManager: Have null location at index " + i);
                continue;
            }

            MyLog.d("Have GeoLocation uid=" + loc.mUid + ", displayName=" + loc.mDisplayName);
            CalritecJNI.geoFencingLog("Have GeoLocation uid=" + loc.mUid + ", displayName=" + loc.mDisplayName);

            // Only exactly 0.0 is rejected here. Any other value goes to the builder unchanged,
            // cast to float.
            if (loc.mRadius == 0.0) {
                // A zero radius is invalid, skip this location
                MyLog.e("Invalid GeoLocation radius 0.0 for uid=" + loc + loc.mUid + ", displayName=" + loc.mDisplayName + ". Ignoring this location.");
                CalritecJNI.geoFencingLog("Invalid GeoLocation radius 0.0 for uid=" + loc + loc.mUid + ", displayName=" + loc.mDisplayName + ". Ignoring this location.");
                continue;
            }

            // Add the geofence object to the list
            geofenceList.add(
                    new Geofence.Builder()
                            // Set the request ID of the geofence. This is a string to identify this
                            // geofence.
                            .setRequestId(loc.mUid)
                            // Set the circular region of this geofence.
                            .setCircularRegion(loc.mLatitude, loc.mLongitude, (float) loc.mRadius)
                            // Set the transition types of interest. Alerts are only generated for these
                            // transitions. We track both entry and exit transitions.
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                            // The geofence never expires
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            // Create the geofence.
                            .build());
        }


        // Remove all old geofences
        PendingIntent intent = makeGeofenceUpdatePendingIntent(mApplicationContext);

        // This removes every geofence registered with this PendingIntent, which is all geofences
        // from earlier calls. Removal and the add below are both asynchronous. The add is not
        // chained to the removal's result.
        mGeofencingClient.removeGeofences(mGeofenceUpdatePendingIntent)
                // Removing geofences from the geofencing service was successful
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void _void) {
                        MyLog.d("Old geofences have been successfully removed from the geofencing client");
                        CalritecJNI.geoFencingLog("Old geofences have been successfully removed from the geofencing client");
                    }
                })
                // There was an error with removing geofences from the geofencing service
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Failed to remove old geofences
                        MyLog.e("Removing old geofences from the geofencing client failed, exception: " + e);

                        CalritecJNI.geoFencingLog("Removing old geofences from the geofencing client failed, exception: " + e);
                    }
                })

                ;

        // With no valid geofence (an empty array, or only skipped entries) only the removal
        // happens, and finishedCallback is never called.
        if (!geofenceList.isEmpty()) {
            // Add the geofence events. With INITIAL_TRIGGER_ENTER and INITIAL_TRIGGER_EXIT
            // the events are also triggered for the current position when adding.
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT)
                    .addGeofences(geofenceList)
                    .build();

            // Same PendingIntent as the removal, so the next call can remove these geofences
            // again.
            mGeofencingClient.addGeofences(request, intent)
                    // Adding geofences to the geofencing service was successful
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void _void) {
                            // The count is the input array length and includes skipped null or
                            // zero-radius entries.
                            MyLog.d(locations.length + " geofences added successfully to the geofencing client");
                            CalritecJNI.geoFencingLog(locations.length + " geofences added successfully to the geofencing client");
                            if (finishedCallback != null) {
                                finishedCallback.run();
                            }
                        }
                    })
                    // There was an error with adding geofences to the geofencing service
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Failed to add requested geofences
                            MyLog.e("Adding " + locations.length + " geofences to geofencing client failed, exception: " + e);

                            CalritecJNI.geoFencingLog("Adding " + locations.length + " geofences to geofencing client failed, exception: " + e);

                            if (e instanceof ApiException) {
                                ApiException ae = (ApiException) e;
                                MyLog.e("Adding " + locations.length + " geofences to geofencing client failed, ApiException StatusCode: " + ae.getStatusCode() + ", Message: " + ae.getMessage());

                                CalritecJNI.geoFencingLog("Adding " + locations.length + " geofences to geofencing client failed, ApiException StatusCode: " + ae.getStatusCode() + ", Message: " + ae.getMessage());

                                // GEOFENCE_NOT_AVAILABLE is singled out in the log because it can
                                // be reported when location access is not available.
                                if (ae.getStatusCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
                                    MyLog.e("StatusCode is GEOFENCE_NOT_AVAILABLE. Maybe permission for location missing?");
                                    CalritecJNI.geoFencingLog("StatusCode is GEOFENCE_NOT_AVAILABLE. Maybe permission for location missing?");
                                }
                            }

                            // The callback also runs on failure, so a caller waiting for
                            // completion is released either way.
                            if (finishedCallback != null) {
                                finishedCallback.run();
                            }
                        }
                    });

            // true only means the add was requested. Success or failure is reported later through
            // finishedCallback.
            return true;
        }

        return false;
    }
}
