// Stand-in for org.qtproject.qt5.android.QtNative, the Java half of the Qt 5 core's Android
// integration (not served by any registry). Only the members the app code calls, plus the
// setActivity() hook the QtActivity stand-in uses to record itself.
package org.qtproject.qt5.android;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;

public class QtNative {
    private static final Object sLock = new Object();
    private static Activity sActivity;
    private static Service sService;

    /** The activity that currently hosts the Qt application, or null if none is running. */
    public static Activity activity() {
        synchronized (sLock) {
            return sActivity;
        }
    }

    /** Records (or, with null, clears) the hosting activity. The delegate is not kept here. */
    public static void setActivity(Activity activity, Object activityDelegate) {
        synchronized (sLock) {
            sActivity = activity;
        }
    }

    /** Records (or, with null, clears) the hosting service. The delegate is not kept here. */
    public static void setService(Service service, Object serviceDelegate) {
        synchronized (sLock) {
            sService = service;
        }
    }

    /**
     * Checks a permission against the context the Qt application runs in: the activity if there
     * is one, else the service. Without either the permission counts as denied.
     */
    public static int checkSelfPermission(String permission) {
        Context context;
        synchronized (sLock) {
            context = sActivity != null ? sActivity : sService;
        }
        if (context == null || permission == null) {
            return PackageManager.PERMISSION_DENIED;
        }
        return context.checkSelfPermission(permission);
    }

    /** Implemented by the Qt core (C++): asks QCoreApplication to quit. */
    public static native void quitQtCoreApplication();

    /** Implemented by the Qt core (C++): waits for the Qt thread to finish. */
    public static native void terminateQt();
}
