/*
 * Runs geofencing work that arrives as start intents. onCreate brings up the Qt application, each
 * start command promotes the service to the foreground on Android O and later, and handleIntent
 * maps the intent action to a call on the shared FHGeofenceManager, keeping the returned operation
 * id in mPendingOperations. The manager reports finished operations to mFinishedListener, which
 * drops the id and tries to stop the service. maybeStopGeofenceService stops only when none of the
 * kept ids is still pending in the manager and the manager is not registering geofences to the
 * system.
 */
package calritec.geofencing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.zenrevo.freeathomeflex.R;
import com.zenrevo.utils.Utils;
import com.google.android.gms.location.GeofencingEvent;

import calritec.MyLog;

import java.util.HashSet;
import java.util.LinkedList;

public class FHGeofenceService extends Service {
    /**
     * Action strings matched in handleIntent;
     * FHGeofenceManager.forceFetchAndUpdateGeofencingLocations sends
     * GEOFENCE_FORCE_FETCH_AND_UPDATE.
     */
    public static final String GEOFENCE_UPDATE_ACTION = "geofence_update";
    public static final String GEOFENCE_FORCE_FETCH_AND_UPDATE = "geofence_force_fetch_and_update";
    public static final String GEOFENCE_LOCATIONS_MODIFIED = "geofence_locations_modified";

    private final Handler mHandler = new Handler();

    /**
     * Operation ids this service waits for before it may stop. The set can go stale, so
     * checkAndUpdateHasPendingOperation prunes it against the manager's own pending set.
     */
    private final HashSet<Integer> mPendingOperations = new HashSet<>();
    /**
     * Kept in a field because the manager holds its listeners only through WeakReferences; this
     * field keeps the listener alive as long as the service lives.
     */
    private final FHGeofenceManager.OperationFinishedListener mFinishedListener = new FHGeofenceManager.OperationFinishedListener() {
        @Override
        public void onFetchAndUpdateDirtyLocationsAsyncFinished(int operationId, boolean wasStarted) {
            // The manager notifies every registered listener of every finished operation, so the
            // id may belong to another caller; removing an id that is not in the set does nothing.
            mPendingOperations.remove(operationId);
            MyLog.d("FHGeofenceService: onFetchAndUpdateDirtyLocationsAsyncFinished: operationId=" + operationId + " finished (wasStarted=" + wasStarted + "), mPendingOperations.size()=" + mPendingOperations.size());

            // An empty set is only the first check; maybeStopGeofenceService also waits while
            // geofences are being registered to the system.
            if (mPendingOperations.isEmpty()) {
                // No more pending operations, the service may no longer be needed.
                MyLog.d("FHGeofenceService: Have no more pending operations.");
                maybeStopGeofenceService();
            } else {
                MyLog.d("FHGeofenceService: onFetchAndUpdateDirtyLocationsAsyncFinished(): operationId=" + operationId + " finished (wasStarted=" + wasStarted + "), but more operations pending. Not yet quitting service.");
            }
        }

        @Override
        public void onLocationsModifiedFinished(int operationId, boolean permissionError) {
            // Same handling as a finished fetchAndUpdate: drop the id, then stop only once nothing
            // is left.
            mPendingOperations.remove(operationId);
            MyLog.d("FHGeofenceService: onLocationsModifiedFinished: operationId=" + operationId + " finished, mPendingOperations.size()=" + mPendingOperations.size());

            if (mPendingOperations.isEmpty()) {
                // No more pending operations, the service may no longer be needed.
                MyLog.d("FHGeofenceService: Have no more pending operations.");
                maybeStopGeofenceService();
            } else {
                MyLog.d("FHGeofenceService: onLocationsModifiedFinished(): operationId=" + operationId + " finished, but more operations pending. Not yet quitting service.");
            }
        }
    };
    /**
     * handleIntent runs for every start command and addListener appends without checking for
     * duplicates, so this flag keeps the listener from being added twice.
     */
    private boolean mFinishedListenerIsRegistered = false;


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started through startService or
        // startForegroundService.
        return null;
    }

    @Override
    public void onCreate() {
        // Changes the log tag for the whole process, so later log lines from any class carry the
        // service tag.
        MyLog.LOG_TAG = "f@h2_geo";
        MyLog.setDebugFromFlags(this);

        MyLog.d("FHGeofenceService.onCreate()");
        super.onCreate();

        MyLog.d("FHGeofenceService.onCreate(): starting QtLoader");
        // If Qt cannot be started the service stops itself and returns early, skipping the success
        // log.
        if (!QtStartHelper.startQtApplication(this)) {
            stopSelf();
            MyLog.e("FHGeofenceService.onCreate(): Starting Qt application failed. Cannot start service.");
            return;
        }

        MyLog.d("FHGeofenceService.onCreate(): starting QtLoader done");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.d("FHGeofenceService.onDestroy()");

        // The listener is removed only when this instance added it; the flag is reset after
        // removal.
        if (mFinishedListenerIsRegistered) {
            FHGeofenceManager instance = FHGeofenceManager.getInstanceNoCreate();
            if (instance != null) {
                instance.removeListener(mFinishedListener);
                mFinishedListenerIsRegistered = false;
            }
        }

        // Clears the ids so a later instance of the service does not inherit them.
        mPendingOperations.clear();

        // Service no longer needed, also removes notification
        stopForeground(true);

        // Qt is released last, after the listener is detached from the manager.
        QtStartHelper.releaseQtApplication(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        MyLog.d("FHGeofenceService.onStartCommand: intent=" + intent + ", flags=" + flags + ", startId=" + startId);

        // startForeground is attempted before the intent is handled, including the null-intent
        // path, because a service started with startForegroundService must call startForeground
        // promptly.
        try {
            // Have a foreground notification running, equals higher priority service (requires to call startForeground)
            callStartForegroundIfNeeded();
            handleIntent(intent);
            // START_NOT_STICKY: after the process is killed, the system does not recreate the
            // service unless new start intents arrive.
            return START_NOT_STICKY;
        } catch (Exception e) {
            // Just in case we do have an unexpected exception here, stop the service gracefully,
            // to prevent crash loops.
            MyLog.e("Caught unexpected exception " + e + " while trying to handle geofencing service intent " + intent + ", intent action: " + (intent == null ? "(null)" : intent.getAction()));
            // Any exception from foregrounding or handling leads to a stop attempt instead of a
            // crash.
            maybeStopGeofenceService();
            return START_NOT_STICKY;
        }
    }

    private void callStartForegroundIfNeeded() {
        NotificationManager notificationManager = null;

        // Notification channels exist only from API 26; creating a channel with an existing id
        // updates it rather than adding a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                String channelName = getString(R.string.geofencing_notification_channel_name);
                String channelDescription = getString(R.string.geofencing_notification_channel_description);
                // This channel id must equal the literal passed to the NotificationCompat.Builder
                // below.
                String notificationChannelId = "f@h2_geofencing_low";
                // Low importance = no sound
                NotificationChannel channel = new NotificationChannel(notificationChannelId, channelName, NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(channelDescription);
                channel.setSound(null, null);
                channel.enableLights(false);
                channel.enableVibration(false); // redundant if importance anyway low or lower
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Below Android O no foreground notification is posted; there the service is started with
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "f@h2_geofencing_low")
                    .setContentTitle(getString(R.string.geofencing_foreground_notification_title))
                    .setContentText(getString(R.string.geofencing_foreground_notification_text))
                    .setSmallIcon(Utils.isAbbVariant(this) ? R.mipmap.iconabb : R.mipmap.iconbje)
                    .setDefaults(0)
                    .setSound(null)
                    .setOngoing(true);
            Notification notification = notificationBuilder.build();
            MyLog.d("FHGeofenceService.onStartCommand: Starting foreground.");
            // Notification id 40002; startForeground requires a non-zero id.
            startForeground(40002, notification);
        }
    }

    private void handleIntent(final Intent intent) {
        // A null intent starts no operation, so the only work left is checking whether the service
        // may stop.
        if (intent == null) {
            MyLog.d("FHGeofenceService.handleIntent(): null intent, nothing to do");
            // No intent given, stop the service if nothing else is pending.
            maybeStopGeofenceService();
            return;
        }

        MyLog.d("FHGeofenceService.onStartCommand, intent action: " + intent.getAction() + ", package=" + intent.getPackage() + ", type=" + intent.getType() + ", dataString=" + intent.getDataString() + ", extras=" + intent.getExtras());

        // The manager is created here if needed, and the listener is registered before any
        // operation starts, so no finish callback can be missed.
        final FHGeofenceManager instance = FHGeofenceManager.getOrCreateInstance(getApplication());
        if (!mFinishedListenerIsRegistered) {
            instance.addListener(mFinishedListener);
            mFinishedListenerIsRegistered = true;
        }

        if (GEOFENCE_UPDATE_ACTION.equals(intent.getAction())) {
            MyLog.d("FHGeofenceService.onStartCommand: Have GEOFENCE_UPDATE_ACTION intent, received a geofencing event from the system - starting to handle it.");

            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            int operationId;
            // GeofencingEvent reports a transition of -1 when the intent carries no geofence
            // transition.
            if (geofencingEvent.getGeofenceTransition() == -1) {
                MyLog.e("FHGeofenceService.onStartCommand(): Intent is not a GeofencingEvent");
                operationId = -1;
            } else {

                MyLog.d("FHGeofenceService.onStartCommand(): Have geofencingEvent");
                // Returns -1 when the event has an error or its transition is DWELL or unknown;
                // otherwise the JNI location states are updated and the id of the started
                // fetchAndUpdate is returned.
                operationId = instance.onGeofenceUpdateAction(geofencingEvent);
            }
            // Example: an ENTER event yields id 5, which is kept; when the manager reports 5 as
            // finished, the listener removes it and calls maybeStopGeofenceService.
            if (operationId != -1) {
                MyLog.d("FHGeofenceService.onStartCommand(): Have operationId=" + operationId + " for geofencingEvent");
                // Wait for the fetch and update operation to finish before stopping the service.
                mPendingOperations.add(operationId);
            } else {
                maybeStopGeofenceService();
            }

        } else if (GEOFENCE_FORCE_FETCH_AND_UPDATE.equals(intent.getAction())) {

            MyLog.d("FHGeofenceService.onStartCommand: Have GEOFENCE_FORCE_FETCH_AND_UPDATE intent, starting fetch and update in force mode.");
            // Runs fetchAndUpdate with triggeredByApp set to true.
            int operationId = instance.onFetchAndUpdateActionTriggeredByApp();

            if (operationId != -1) {
                MyLog.d("FHGeofenceService.onStartCommand(): Have operationId=" + operationId + " for fetch and update");
                mPendingOperations.add(operationId);
            } else {
                MyLog.d("FHGeofenceService.onStartCommand(): No async operation was started for fetch and update.");
                maybeStopGeofenceService();
            }

        } else if (GEOFENCE_LOCATIONS_MODIFIED.equals(intent.getAction())) {

            MyLog.d("FHGeofenceService.onStartCommand: Have GEOFENCE_LOCATIONS_MODIFIED intent.");
            // Only requests the locationsModified call from JNI; it finishes later, once the
            // manager has registered the locations, and then reaches onLocationsModifiedFinished.
            int operationId = instance.triggerLocationsModifiedRequest();

            if (operationId != -1) {
                MyLog.d("FHGeofenceService.onStartCommand(): Have operationId=" + operationId + " for locationsModified request");
                mPendingOperations.add(operationId);
            } else {
                MyLog.w("FHGeofenceService.onStartCommand: Failed to trigger locationsModified request");
                maybeStopGeofenceService();
            }

        } else {
            // Unknown actions start nothing and fall through to the stop check.
            MyLog.w("FHGeofenceService.onStartCommand(): Unexpected start command " + intent.getAction() + ", not doing anything. Checking if we can stop the service.");
            maybeStopGeofenceService();
        }
    }

    /**
     * stopForeground(true) also removes the notification; stopSelf without a start id stops the
     * service regardless of how many start commands arrived.
     */
    public void stopGeofenceService() {
        stopForeground(true);
        stopSelf();
    }

    void maybeStopGeofenceService() {
        MyLog.d("FHGeofenceService.maybeStopGeofenceService()");
        if (checkAndUpdateHasPendingOperation()) {
            MyLog.d("FHGeofenceService.maybeStopGeofenceService(): Still have " + mPendingOperations.size() + " pending operations");
            // Have pending operation, don't quit.
            return;
        }

        FHGeofenceManager instance = FHGeofenceManager.getInstanceNoCreate();
        // The manager sets this flag while FHLocationManager registers geofences asynchronously;
        // its completion callback clears the flag and reports the finished operation, which runs
        // this stop check again.
        if (instance != null && instance.isRegisteringGeofencesToSystem()) {
            // Geofences are still being registered to the system
            MyLog.d("FHGeofenceService.maybeStopGeofenceService(): is registering to system still busy");
            return;
        }

        MyLog.d("Stopping geofencing service.");
        stopGeofenceService();
    }

    /**
     * Checks pending operation ids and removes already non-pending ids from them set.
     *
     * Returns whether we have pending ones at all.
     */
    private boolean checkAndUpdateHasPendingOperation() {
        // With no kept ids there is nothing to check against the manager.
        if (mPendingOperations.isEmpty()) {
            return false;
        }

        final FHGeofenceManager instance = FHGeofenceManager.getInstanceNoCreate();
        // Without a manager instance no operation can still be pending.
        if (instance == null) {
            // Without a manager instance no operation can still be pending.
            mPendingOperations.clear();
            return false;
        }

        // Ids are collected first and removed after the loop, because removing from a HashSet
        // while iterating over it throws ConcurrentModificationException.
        LinkedList<Integer> operationIdsToRemove = null;

        for (int operationId : mPendingOperations) {
            if (!instance.isOperationPending(operationId)) {
                if (operationIdsToRemove == null) {
                    operationIdsToRemove = new LinkedList<>();
                }
                MyLog.d("FHGeofenceService: Have pending operationId=" + operationId + ", which is no longer pending in the FHGeofenceManager. Removing pending operation.");
                operationIdsToRemove.add(operationId);
            }
        }

        if (operationIdsToRemove != null) {
            for (int idToRemove : operationIdsToRemove) {
                mPendingOperations.remove(idToRemove);
            }
        }

        // Example: the service keeps {3, 4} and the manager still has only 4 pending; 3 is dropped
        // and the method returns true.
        return !mPendingOperations.isEmpty();
    }
}
