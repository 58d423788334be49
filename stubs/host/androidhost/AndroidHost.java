/*
 * Stand-in for the Android system and home screen around the app, under Robolectric: it places
 * widgets as a launcher does and starts the services that the app asked Android to start. It is
 * the host's part only; the app's own code does the rest.
 */
package androidhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;

import calritec.widget.CalritecAppWidget;

import com.zenrevo.freeathomeflex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

public final class AndroidHost {
	private static Application sApplication;
	private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();

	private AndroidHost() {
	}

	/**
	 * Starts the app's process as Android does: the process-wide androidx.startup and process
	 * lifecycle state begin afresh (Robolectric keeps static state from earlier tests), then the
	 * content providers that the manifest declares are created, before any activity or service.
	 */
	public static void startProcess() {
		Application app = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
		LifecycleOwner owner = ProcessLifecycleOwner.get();
		ReflectionHelpers.setField(owner, "registry", new LifecycleRegistry(owner));
		ReflectionHelpers.setField(owner, "startedCounter", 0);
		ReflectionHelpers.setField(owner, "resumedCounter", 0);
		ReflectionHelpers.setField(owner, "pauseSent", true);
		ReflectionHelpers.setField(owner, "stopSent", true);
		ProviderInfo[] providers;
		try {
			providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("App package not installed", e);
		}
		for (ProviderInfo provider : providers) {
			ShadowContentResolver.getProvider(Uri.parse("content://" + provider.authority));
		}
	}

	/** Places one CalritecAppWidget on the home screen; the provider gets onEnabled and onUpdate. */
	public static int placeWidget() {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf(AppWidgetManager.getInstance(app)).createWidget(CalritecAppWidget.class, R.layout.appwidget_initializing);
	}

	/** Creates and starts each service that the app asked Android to start, as Android would. */
	public static Set<Service> startRequestedServices() {
		Application app = RuntimeEnvironment.getApplication();
		if (sApplication != app) {
			sApplication = app;
			sServices.clear();
		}
		Set<Service> started = new LinkedHashSet<>();
		Intent intent;
		int startId = 1;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = sServices.get(name);
			if (controller == null || controller.get() == null || shadowOf(controller.get()).isStoppedBySelf()) {
				try {
					controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException("No service class " + name, e);
				}
				sServices.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, startId++);
			started.add(controller.get());
		}
		return started;
	}

	/** The texts that the widget shows now, in layout order. */
	public static List<String> widgetTexts(int appWidgetId) {
		List<String> texts = new ArrayList<>();
		collectTexts(shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(appWidgetId), texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
