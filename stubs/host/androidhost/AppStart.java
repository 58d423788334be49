/*
 * The start: runs the app under Robolectric, which stands in for the Android device. It does the
 * host's part and no more: starts the app's process, launches the activity of the manifest's
 * launcher intent, places one CalritecAppWidget, starts the services that the app asked Android to
 * start, and prints what the widget then shows. The Qt core is not here; its native calls are
 * Robolectric's no-ops.
 */
package androidhost;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppStart.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws ClassNotFoundException {
		AndroidHost.startProcess();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> activityClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
		System.out.println("Launched: " + activity.getClass().getName());

		int appWidgetId = AndroidHost.placeWidget();
		for (Service service : AndroidHost.startRequestedServices()) {
			System.out.println("Started: " + service.getClass().getName());
		}
		System.out.println("Widget " + appWidgetId + " shows: " + AndroidHost.widgetTexts(appWidgetId));
	}
}
