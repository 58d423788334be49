package calritec.geofencing;

import android.app.Service;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import calritec.MyLog;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.bindings.MyQtLoader;

/*
 * QtStartHelper
 *
 * Helper class to start the Qt application from a service and to
 * quit it again once no tracked service is left.
 */

class QtStartHelper {
    /**
     * Process-wide state shared by all services. mStarted is set before the start is attempted, so
     * a failed start is never retried in this process.
     */
    private static boolean mStarted = false;
    private static boolean mStartSuccess = false;
    private static LinkedList<WeakReference<Service>> mTrackedServices = new LinkedList<>();


    /**
     * Method needs to be called from onCreate() of each service class that is used.
     * This will be called many times if there are multiple services, that is ok.
     *
     * This will call MyQtLoader onCreate() to start the Qt application.
     * The start is done only once in this process.
     *
     * @param service Service object the caller uses
     * @return true if the startup was successful
     */
    static boolean startQtApplication(Service service) {
        addTrackedService(service);

        // Later callers get the result of the first attempt, including a failure from the
        // meta-data lookup.
        if (mStarted) {
            MyLog.d("Qt application already started in current process. Not starting again, success was=" + mStartSuccess);
            return mStartSuccess;
        }

        mStarted = true;

        // Find the meta-data tag in the Manifest for the service
        ServiceInfo si;
        try {
            // The meta-data of FHGeofenceService is looked up no matter which service class
            // called.
            si = service.getPackageManager().getServiceInfo(new ComponentName(service, FHGeofenceService.class), PackageManager.GET_META_DATA);
        } catch (Exception e) {
            MyLog.e("Failed to get meta-data for service tag from manifest.");
            return false;
        }

        // The loader receives the calling service together with FHGeofenceService's ServiceInfo.
        new MyQtLoader(service, si).onCreate();

        mStartSuccess = true;

        return true;
    }


    /**
     * Method needs to be called from onDestroy() of each service class that is used.
     * This will call System.exit(0) if there are no more services tracked.
     *
     * @param service Service object that is being destroyed
     */
    static void releaseQtApplication(Service service) {
        removeTrackedService(service);

        // This removes stale references to services that have been garbage collected
        cleanTrackedServices();

        MyLog.d("QtStartHelper.releaseQtApplication: Have " + mTrackedServices.size() + " services left.");

        // The process stays alive while any tracked service remains. Only the last release quits.
        if (!mTrackedServices.isEmpty()) {
            // There are still some services up, do not quit yet
            return;
        }

        MyLog.d("QtStartHelper.releaseQtApplication(): Trigger quitting the Qt application");
        // quitApplication() ends with System.exit(0), so normally nothing after this call runs.
        quitApplication();

        MyLog.e("QtStartHelper.quitApplication() has returned, this should not happen");
    }


    /**
     * Quits and terminates Qt, then ends the process.
     */
    private static void quitApplication() {
        MyLog.d("QtStartHelper: Calling QtNative.quitQtCoreApplication()");

        // Order matters: first ask the Qt core application to quit, then wait for the Qt thread to
        // terminate, then detach the service, and only then exit the process.
        QtNative.quitQtCoreApplication();

        MyLog.d("QtStartHelper: Calling QtNative.terminateQt()");
        QtNative.terminateQt();

        MyLog.d("QtStartHelper: Calling QtNative.terminateQt() finished, Qt thread has finished.");

        QtNative.setService(null, null);

        MyLog.d("QtStartHelper: Calling System.exit(0).");
        // End the whole process
        System.exit(0);
    }


    private static void addTrackedService(Service service) {
        boolean foundOldEntry = false;
        // Compared by identity. Each service is stored at most once, so a single release removes
        // it.
        for (WeakReference<Service> stored : mTrackedServices) {
            Service s = stored.get();
            if (s == service) {
                foundOldEntry = true;
                break;
            }
        }
        if (foundOldEntry) {
            return;
        }

        // Using the WeakReference should avoid keeping deleted services alive
        mTrackedServices.add(new WeakReference<Service>(service));
    }

    private static void removeTrackedService(Service service) {
        WeakReference<Service> foundEntry = null;
        // Only the first match is removed. This is enough because addTrackedService() never stores
        // duplicates.
        for (WeakReference<Service> stored : mTrackedServices) {
            Service s = stored.get();
            if (s == service) {
                foundEntry = stored;
                break;
            }
        }
        if (foundEntry != null) {
            mTrackedServices.remove(foundEntry);
        }
    }

    private static void cleanTrackedServices() {
        LinkedList<WeakReference<Service>> entriesToRemove = null;
        // Stale entries are collected first and removed after the loop. Removing from a LinkedList
        // while iterating it with for-each throws ConcurrentModificationException.
        for (WeakReference<Service> stored : mTrackedServices) {
            Service s = stored.get();
            if (s == null) {
                // A stale reference, to be removed
                if (entriesToRemove == null) {
                    entriesToRemove = new LinkedList<>();
                }
                entriesToRemove.add(stored);
            }
        }
        if (entriesToRemove != null) {
            // Remove the stale references from our main list
            for (WeakReference<Service> stored : entriesToRemove) {
                mTrackedServices.remove(stored);
            }
        }
    }

}
