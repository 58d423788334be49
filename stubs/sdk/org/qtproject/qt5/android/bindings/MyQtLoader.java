// Stand-in for org.qtproject.qt5.android.bindings.MyQtLoader, the loader that starts the Qt
// application from a service (used by calritec.geofencing.QtStartHelper). The Qt libraries are
// not loaded here: onCreate() only hands the service to QtNative, as the started Qt core would.
package org.qtproject.qt5.android.bindings;

import android.app.Service;
import android.content.pm.ServiceInfo;

import org.qtproject.qt5.android.QtNative;

public class MyQtLoader {
    private final Service mService;

    public MyQtLoader(Service service, ServiceInfo serviceInfo) {
        mService = service;
    }

    public void onCreate() {
        QtNative.setService(mService, null);
    }
}
