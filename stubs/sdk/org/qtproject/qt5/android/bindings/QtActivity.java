// Stand-in for org.qtproject.qt5.android.bindings.QtActivity, the Qt 5 activity that hosts the
// Qt application (ExtendedQtActivity extends it). It records itself with QtNative while alive;
// the Qt core's native libraries are not loaded here.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt5.android.QtNative;

public class QtActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QtNative.setActivity(this, null);
    }

    @Override
    protected void onDestroy() {
        if (QtNative.activity() == this) {
            QtNative.setActivity(null, null);
        }
        super.onDestroy();
    }
}
