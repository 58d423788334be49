/*
 * Stand-in for Android's process start, under Robolectric: Android creates the content providers
 * that the manifest declares when the app's process starts (androidx.startup's
 * InitializationProvider among them, which starts ProcessLifecycleOwner); Robolectric creates
 * them only when they are first queried. Each Robolectric test is a new process, but Robolectric
 * keeps static fields from earlier tests, so the process-wide androidx.startup and process
 * lifecycle state begin afresh first. Set as the application in robolectric.properties.
 */
package androidhost;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

public class DeviceApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
		LifecycleOwner owner = ProcessLifecycleOwner.get();
		ReflectionHelpers.setField(owner, "registry", new LifecycleRegistry(owner));
		ReflectionHelpers.setField(owner, "startedCounter", 0);
		ReflectionHelpers.setField(owner, "resumedCounter", 0);
		ReflectionHelpers.setField(owner, "pauseSent", true);
		ReflectionHelpers.setField(owner, "stopSent", true);
		ProviderInfo[] providers;
		try {
			providers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("App package not installed", e);
		}
		for (ProviderInfo provider : providers) {
			ShadowContentResolver.getProvider(Uri.parse("content://" + provider.authority));
		}
	}
}
