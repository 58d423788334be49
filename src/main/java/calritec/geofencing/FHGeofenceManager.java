package calritec.geofencing;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.zenrevo.utils.NetworkInfo;
import com.zenrevo.utils.Utils;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import calritec.FHBootReceiver;
import calritec.MyLog;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Handles geofencing: receives geofence entering/exiting events, propagates them to the JNI layer
 * via CalritecJNI.setLocationState(...), starts fetchAndUpdate of the locations and registers
 * modified locations to the system through the FHLocationManager.
 * Only one shared instance should exist.
 *
 * Finished asynchronous operations are reported to the registered OperationFinishedListeners.
 */
public class FHGeofenceManager {
    /**
     * Caught around FHLocationManager.locationsModified and reported to the listeners as
     * onLocationsModifiedFinished(id, true).
     */
    static class PermissionError extends Exception {
    }

    /**
     * The manager holds listeners only through weak references, so a caller must keep its own
     * strong reference for as long as it wants callbacks.
     */
    interface OperationFinishedListener {
        /**
         * Receives the operation id of a finished fetchAndUpdate operation and whether it was started.
         */
        void onFetchAndUpdateDirtyLocationsAsyncFinished(int operationId, boolean wasStarted);

        /**
         * Receives the operation id of a finished locationsModified operation. The flag is true
         * when registering the locations to the system failed with a permission error.
         */
        void onLocationsModifiedFinished(int operationId, boolean permissionError);
    }

    /**
     * Constant data update period used for background fetching (fetchAndUpdate locations).
     */
    public static final long BACKGROUND_FETCHING_INTERVAL_MS = 30L * 60 * 1000; // every 30 mins

    /**
     * This is assigned only in createInstance and never cleared, so it is null only before the
     * first creation.
     */
    private static FHGeofenceManager mInstance;

    private FHLocationManager mLocationManager;

    /**
     * Ids start at 1 and count up, so -1 stays free to mean "no operation started" until the int
     * counter wraps.
     */
    private int mNextOperationId = 1;

    /**
     * Cleared references are purged lazily by removeListener and by each callback round.
     */
    private LinkedList<WeakReference<OperationFinishedListener>> mListeners = new LinkedList<>();
    /**
     * True while FHLocationManager finishes a registration asynchronously. FHGeofenceService will
     * not stop while this is set.
     */
    private boolean mIsRegisteringGeofencesToSystem = false;
    /**
     * Ids are added by startOperation and removed only by finishOperation, which runs when a
     * fetchAndUpdate finishes.
     */
    private final HashSet<Integer> mPendingOperations = new HashSet<>();

    /**
     * The handler is bound to the looper of the thread that constructs the manager, so posted
     * messages and runnables all run on that one thread.
     */
    private final MyHandler mHandler = new MyHandler(this);

    private FHGeofenceManager(Context context) {
        // The singleton keeps only the application context, never the service or activity context
        // that was passed in.
        final Context applicationContext = context.getApplicationContext();

        CalritecJNI.setDnsServerList(NetworkInfo.getDnsServerList(applicationContext));
        MyLog.setDebugFromFlags(applicationContext);
        // The JNI debug flag can only switch logging on. Flags set by setDebugFromFlags are never
        // switched off here.
        readIsDebugVersionFromConfig();
        MyLog.i("FHGeofenceManager pid: " + android.os.Process.myPid());

        mLocationManager = new FHLocationManager(applicationContext);

        // log uncaught exceptions before killing the process
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
    }

    /**
     * This is a no-op once an instance exists; the context of later calls is ignored.
     */
    static void createInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FHGeofenceManager(context);
        }
    }

    /**
     * Returns current instance without creating any if it does not exist yet.
     * Used by FHGeofenceService.
     */
    static FHGeofenceManager getInstanceNoCreate() {
        return mInstance;
    }

    /**
     * Returns current instance or creates one if null.
     */
    static FHGeofenceManager getOrCreateInstance(Context context) {
        createInstance(context);
        if (mInstance == null) {
            throw new RuntimeException("Internal error: null FHGeofenceManager instance after createInstance");
        }

        return mInstance;
    }

    /**
     * Adding the same listener twice stores two entries, and it is then called twice per event.
     * removeListener drops both.
     */
    void addListener(OperationFinishedListener listener) {
        mListeners.add(new WeakReference<>(listener));
    }

    /**
     * Removes the given listener or all null ref listeners
     */
    void removeListener(OperationFinishedListener listener) {
        // Entries are collected first and removed afterwards, because removing from mListeners
        // inside its for-each loop would throw ConcurrentModificationException.
        LinkedList<WeakReference> listenersToRemove = new LinkedList<>();

        for (WeakReference<OperationFinishedListener> listenerRef : mListeners) {
            OperationFinishedListener l = listenerRef.get();

            if (l == null || l == listener) {
                listenersToRemove.add(listenerRef);
            }
        }

        // remove marked to remove listeners
        for (WeakReference<OperationFinishedListener> listenerRef : listenersToRemove) {
            // WeakReference does not override equals, so this removes exactly the collected
            // reference object.
            mListeners.remove(listenerRef);
        }
    }

    private void readIsDebugVersionFromConfig() {
        if (CalritecJNI.isDebugMode()) {
            MyLog.i("FHGeofenceManager: DebugMode activated in settings, enable logging.");
            MyLog.m_EnableDebug = true;
        }
    }

    /**
     * Receives geofencing event, handles it (propagates to JNI) and start fetchAndUpdate.
     */
    private int handleGeofencingEvent(GeofencingEvent geofencingEvent) {
        // A return of -1 means no operation was started, and the service then tries to stop.
        if (geofencingEvent.hasError()) {
            MyLog.e("FHGeofenceManager: GeofencingEvent has error, code: " + geofencingEvent.getErrorCode());
            return -1;
        }

        // The default of false covers EXIT. Any other transition returns before the JNI state is
        // touched.
        boolean entering = false;
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        MyLog.i("FHGeofenceManager: Have geofenceTransition of type=" + geofenceTransition);
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            entering = true;
            MyLog.d("FHGeofenceManager: ENTER transition event");
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            MyLog.d("FHGeofenceManager: EXIT transition event");
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            MyLog.e("FHGeofenceManager: DWELL transition event - invalid, we do not use it currently!");
            return -1;
        } else {
            MyLog.e("FHGeofenceManager: Have unknown geofence transition type " + geofenceTransition);
            return -1;
        }

        // Get the geofence(s) that were triggered.
        List<Geofence> triggeredGeofences = geofencingEvent.getTriggeringGeofences();

        // Update all geofence locations entering/exiting
        for (Geofence geofence : triggeredGeofences) {
            // Every triggering geofence gets the same entering flag, keyed by its request id.
            CalritecJNI.setLocationState(Utils.stringToByteArray(geofence.getRequestId()), entering);
        }

        // One fetchAndUpdate covers all triggered geofences. It starts only after their states are
        // set.
        return startFetchAndUpdateDirtyLocationsAsync(false);
    }

    /**
     * Called from FHGeofenceService when the FHGeofenceManager is used from within that service.
     */
    int onGeofenceUpdateAction(GeofencingEvent geofencingEvent) {
        // This handles the whole geofencing event and triggers the fetch and update operation.
        return handleGeofencingEvent(geofencingEvent);
    }

    int onBackgroundFetchAction() {
        return startFetchAndUpdateDirtyLocationsAsync(false);
    }

    int onFetchAndUpdateActionTriggeredByApp() {
        return startFetchAndUpdateDirtyLocationsAsync(true);
    }

    /**
     * Triggers locationsModified request to JNI and returns the id of the started operation.
     */
    int triggerLocationsModifiedRequest() {
        int operationId = startOperation();
        CalritecJNI.requestLocationsModifiedCall(operationId);
        return operationId;
    }

    /**
     * Starts async fetchAndUpdate of the dirty locations.
     */
    private int startFetchAndUpdateDirtyLocationsAsync(boolean triggeredByApp) {
        MyLog.d("FHGeofenceManager.startFetchAndUpdateDirtyLocationsAsync(), triggeredByApp=" + triggeredByApp);
        // The id is marked pending before the JNI call, so isOperationPending is already true
        // while the operation runs.
        int operationId = startOperation();
        MyLog.d("FHGeofenceManager.startFetchAndUpdateDirtyLocationsAsync(): Starting fetchAndUpdateDirtyLocationsAsync, id=" + operationId);
        CalritecJNI.fetchAndUpdateDirtyLocationsAsync(operationId, triggeredByApp);
        return operationId;
    }

    /**
     * Called when an async fetchAndUpdate operation has finished; the handling is posted to the
     * handler's event loop.
     */
    static void notifyFetchAndUpdateDirtyLocationsAsyncFinished(int operationId, boolean wasStarted) {
        // The static field is read once into a local. Before any instance exists, the notification
        // is dropped.
        FHGeofenceManager instance = mInstance;
        if (instance == null) {
            return;
        }

        MyLog.i("FHGeofenceManager: Received notifyFetchAndUpdateDirtyLocationsAsyncFinished call, requesting to handle on main event loop");
        // This may be called from any thread. The flag travels as arg2 (1 or 0), and handleMessage
        // decodes it with arg2 == 1.
        instance.mHandler.sendMessage(instance.mHandler.obtainMessage(MyHandler.MSG_FETCH_AND_UPDATE_DIRTY_LOCATIONS_ASYNC_FINISHED, operationId, wasStarted ? 1 : 0));
    }

    /**
     * Called on main Java event thread via message.
     */
    private void notifyFetchAndUpdateDirtyLocationsAsyncFinishedMainThread(int operationId, boolean wasStarted) {
        // The operation is finished before the callbacks run, so a listener that asks
        // isOperationPending already sees it as done.
        finishOperation(operationId);
        callOnFetchAndUpdateDirtyLocationsAsyncFinishedCallbacks(operationId, wasStarted);
    }

    private void callOnFetchAndUpdateDirtyLocationsAsyncFinishedCallbacks(int operationId, boolean wasStarted) {
        MyLog.d("FHGeofenceManager: callOnFetchAndUpdateDirtyLocationsAsyncFinishedCallbacks(), operationId=" + operationId + ", wasStarted=" + wasStarted);

        // This is null when no live listener is left.
        LinkedList<OperationFinishedListener> listeners = createListenersToCallListAndRemoveNullReferences();

        if (listeners != null) {
            for (OperationFinishedListener listener : listeners) {
                listener.onFetchAndUpdateDirtyLocationsAsyncFinished(operationId, wasStarted);
            }
        }
    }

    private void callLocationsModifiedFinishedCallbacks(int operationId, boolean permissionError) {
        MyLog.d("FHGeofenceManager: callLocationsModifiedFinishedCallbacks()");
        finishOperation(operationId);

        LinkedList<OperationFinishedListener> listeners = createListenersToCallListAndRemoveNullReferences();

        if (listeners != null) {
            for (OperationFinishedListener listener : listeners) {
                listener.onLocationsModifiedFinished(operationId, permissionError);
            }
        }
    }

    /**
     * Returns a snapshot of strong references, so listeners may add or remove themselves during
     * the callbacks. It returns null when none are alive, and it also drops cleared references.
     */
    private LinkedList<OperationFinishedListener> createListenersToCallListAndRemoveNullReferences() {
        LinkedList<WeakReference> null_listeners = null;
        LinkedList<OperationFinishedListener> listeners = null;

        for (WeakReference<OperationFinishedListener> listenerRef : mListeners) {
            OperationFinishedListener l = listenerRef.get();

            if (l == null) {
                // ref is null, we later remove the WeakReference from listeners
                if (null_listeners == null) {
                    null_listeners = new LinkedList<>();
                }
                null_listeners.add(listenerRef);
            } else {
                // ref is valid
                if (listeners == null) {
                    listeners = new LinkedList<>();
                }
                listeners.add(l);
            }
        }

        if (null_listeners != null) {
            for (WeakReference<OperationFinishedListener> listener : null_listeners) {
                mListeners.remove(listener);
            }
        }

        return listeners;
    }

    private static class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            // Logging is guarded so that a throwing logger cannot skip killing the process.
            try {
                MyLog.e("FHGeofenceManager: Uncaught exception occurred in geofencing service: " + error);
            } catch (Throwable ignore) {
                // nothing more we can do here, the process is killed anyway
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    /**
     * Receives updated locations and hands them to locationsModified on the handler's thread.
     */
    void locationsModifiedNotAndroidMainThread(final int operationId, final FHGeoLocation[] locations) {
        // Posting moves the work onto the handler thread, where the other listener callbacks and
        // flag updates also run.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                locationsModified(operationId, locations);
            }
        });
    }

    /**
     * Registers the modified locations to the system via the FHLocationManager, asynchronously
     * if needed, and notifies the listeners when done.
     */
    void locationsModified(final int operationId, FHGeoLocation[] locations) {
        // Each path notifies the listeners exactly once, either right away or from the completion
        // runnable. The flag is true only on PermissionError.
        MyLog.d("FHGeofenceManager.locationsModified()");
        if (locations == null) {
            MyLog.w("FHGeofenceManager.locationsModified(): Have invalid null locations array");
            callLocationsModifiedFinishedCallbacks(operationId, false);
            return;
        }

        if (mLocationManager == null) {
            MyLog.d("FHGeofenceManager.locationsModified(): NULL location manager");
            callLocationsModifiedFinishedCallbacks(operationId, false);
            return;
        }

        try {
            // A true return means FHLocationManager will finish later and run the runnable. The
            // flag stays set until then.
            mIsRegisteringGeofencesToSystem = mLocationManager.locationsModified(locations, new Runnable() {
                @Override
                public void run() {
                    mIsRegisteringGeofencesToSystem = false;
                    callLocationsModifiedFinishedCallbacks(operationId, false);
                }
            });
            if (!mIsRegisteringGeofencesToSystem) {
                callLocationsModifiedFinishedCallbacks(operationId, false);
            }
            // else: finished by async callback
        } catch (PermissionError error) {
            // The flag is reset so that a failed registration cannot keep the service alive.
            mIsRegisteringGeofencesToSystem = false;
            callLocationsModifiedFinishedCallbacks(operationId, true);
        }
    }

    private int startOperation() {
        int operationId = mNextOperationId;
        mNextOperationId++;
        mPendingOperations.add(operationId);
        return operationId;
    }

    private void finishOperation(int operationId) {
        mPendingOperations.remove(operationId);
    }

    boolean isOperationPending(int operationId) {
        return mPendingOperations.contains(operationId);
    }

    boolean isRegisteringGeofencesToSystem() {
        return mIsRegisteringGeofencesToSystem;
    }

    private static class MyHandler extends Handler {
        /**
         * This is the only message type handled; other what values are ignored.
         */
        final static int MSG_FETCH_AND_UPDATE_DIRTY_LOCATIONS_ASYNC_FINISHED = 2;
        // weak reference to avoid memory leak
        private final WeakReference<FHGeofenceManager> mManager;

        MyHandler(FHGeofenceManager manager) {
            mManager = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            FHGeofenceManager manager = mManager.get();
            // If the manager is gone, the message is dropped without notifying anyone.
            if (manager == null) {
                return;
            }

            switch (msg.what) {
                case MSG_FETCH_AND_UPDATE_DIRTY_LOCATIONS_ASYNC_FINISHED:
                    MyLog.d("FHGeofenceManager.MyHandler: MSG_FETCH_AND_UPDATE_DIRTY_LOCATIONS_ASYNC_FINISHED");
                    manager.notifyFetchAndUpdateDirtyLocationsAsyncFinishedMainThread(msg.arg1, msg.arg2 == 1);
                    break;
            }
        }
    }

    /**
     * A fixed id makes a repeated schedule replace the existing job, and lets the stop method
     * cancel it.
     */
    private static final int BACKGROUND_FETCHING_JOB_ID = 50001;

    /**
     * Sets up the job for background fetching and enables boot receiver if not already done.
     */
    public static void setupGeofencingBackgroundFetchingAlarmForService(Context serviceContext) {
        MyLog.d("FHGeofenceManager.setupGeofencingBackgroundFetchingAlarmForService()");

        JobScheduler scheduler = (JobScheduler) serviceContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            // The job runs periodically every 30 minutes (1,800,000 ms) and only while some
            // network is connected.
            scheduler.schedule(new JobInfo.Builder(BACKGROUND_FETCHING_JOB_ID,
                    new ComponentName(serviceContext, FHGeofenceBackgroundFetchJob.class))
                    .setPeriodic(BACKGROUND_FETCHING_INTERVAL_MS)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build());
        }

        PackageManager pm = serviceContext.getPackageManager();

        ComponentName receiver = new ComponentName(serviceContext, FHBootReceiver.class);
        // The setting is written only when it differs. DONT_KILL_APP keeps the running process
        // alive across the change.
        if (pm.getComponentEnabledSetting(receiver) !=
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            // Enable receiver to restart background fetching after reboot
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Stops background fetching job and disables boot receiver.
     */
    public static void stopGeofencingBackgroundFetchingAlarmForService(Context context) {
        MyLog.d("FHGeofenceManager.stopGeofencingBackgroundFetchingAlarmForService()");

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.cancel(BACKGROUND_FETCHING_JOB_ID);
        }

        PackageManager pm = context.getPackageManager();

        ComponentName receiver = new ComponentName(context, FHBootReceiver.class);
        // The receiver is disabled here so that no restart happens after a reboot once fetching
        // has stopped.
        if (pm.getComponentEnabledSetting(receiver) !=
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            // Disable receiver as soon as we're not planning to receive anything, avoid wasting resources
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Starts the geofencing service with a forced fetch and update request.
     */
    public static void forceFetchAndUpdateGeofencingLocations(final Context context) {
        MyLog.d("FHGeofenceManager.forceFetchAndUpdateGeofencingLocations()");

        Intent geofenceIntent = new Intent(context, FHGeofenceService.class);
        geofenceIntent.setAction(FHGeofenceService.GEOFENCE_FORCE_FETCH_AND_UPDATE);

        try {
            // From O on, the service must be started as a foreground service, and it calls
            // startForeground in onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(geofenceIntent);
            } else {
                context.startService(geofenceIntent);
            }
        } catch (IllegalStateException e) {
            // A refused start is only logged, and no fetch is started.
            MyLog.e("Failed starting geofencing service, exception: " + e);
        }
    }

}
