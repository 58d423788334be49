/*
 * Robolectric tests for static helpers in PlatformUtils, NetworkInfo and AppLog. PlatformUtils'
 * native reports and AppLog.nlog are redirected to NativeCalls' list. Before each test a bare
 * QtActivity is created (not started) to serve as the context that starts intents. Each test
 * prepares Robolectric's Build, Settings, package manager, Bluetooth, vibrator or connectivity
 * shadows and calls a helper. It then checks the helper's byte-array result as text, the intent it
 * started or the calls it logged.
 */
package com.zenrevo.utils;

import static com.zenrevo.utils.NativeCalls.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.InetAddresses;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import com.zenrevo.AppLog;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.ShadowPlatformUtils.class, NativeCalls.ShadowAppLog.class})
public class PlatformTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<QtActivity> controller;
	private QtActivity activity;

	@Before
	public void createActivity() {
		calls.clear();
		// create() only; none of these tests needs the activity resumed.
		controller = Robolectric.buildActivity(QtActivity.class).create();
		activity = controller.get();
	}

	@After
	public void destroyActivity() {
		controller.destroy();
	}

	private Intent started() {
		// Consumes the next started intent, so repeated calls see each started intent once and
		// then null.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String str(byte[] b) {
		return Utils.byteArrayToString(b);
	}

	@Test
	public void deviceAndAppDetails() {
		ShadowBuild.setManufacturer("Google");
		ShadowBuild.setModel("Pixel 7");
		// Manufacturer and model are joined with a space.
		assertEquals("Google Pixel 7", str(PlatformUtils.getModelName()));
		assertEquals("Google Pixel 7", str(PlatformUtils.getDeviceFriendlyName(app)));
		ShadowBuild.setModel("Google Pixel");
		// A model that already begins with the manufacturer is not prefixed again.
		assertEquals("Google Pixel", str(PlatformUtils.getModelName()));
		Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, " Kitchen tablet ");
		// A device name set in the global settings is preferred and trimmed.
		assertEquals("Kitchen tablet", str(PlatformUtils.getDeviceFriendlyName(app)));
		Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, " Google Pixel");
		ShadowBuild.setManufacturer("Acme");
		// The trimmed device name equals the model, and the result carries the current
		// manufacturer "Acme", as the model name would.
		assertEquals("Acme Google Pixel", str(PlatformUtils.getDeviceFriendlyName(app)));

		assertEquals(app.getPackageName(), str(PlatformUtils.getApplicationId()));
		assertEquals("bje", str(PlatformUtils.getDeploymentConfigValue(app, "deployment.brand")));
		// A key absent from the deployment config gives null, not an empty array.
		assertNull(PlatformUtils.getDeploymentConfigValue(app, "deployment.missing"));

		assertFalse(PlatformUtils.isDarkModeEnabled(app));
		RuntimeEnvironment.setQualifiers("night");
		assertTrue(PlatformUtils.isDarkModeEnabled(app));

		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolveTo("eu.chainfire.supersu"));
		// A launcher entry for the package added here is enough for checkRooted to return true.
		assertTrue(PlatformUtils.checkRooted(app));
	}

	private static ResolveInfo resolveTo(String packageName) {
		// Minimal ResolveInfo that makes the package manager resolve an intent to the given
		// package.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		return info;
	}

	@Test
	public void activityHelpers() {
		PlatformUtils.openAppInStore(activity);
		Intent store = started();
		assertEquals("https://play.google.com/store/apps/details?id=com.zenrevo.freeathomeflex", store.getDataString());
		assertEquals("com.android.vending", store.getPackage());

		PlatformUtils.openOsAppSettings(activity, 1);
		// With nothing registered to handle settings intents, type 1 starts nothing.
		assertNull(started());
		Intent[] settings = {
				new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.getPackageName(), null)),
				new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)};
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// Types 0, 1 and 2 map to app details, Bluetooth and location settings; a resolver is
		// registered first so the intent can be started.
		for (int type = 0; type < settings.length; type++) {
			pm.addResolveInfoForIntent(settings[type], resolveTo("com.android.settings"));
			PlatformUtils.openOsAppSettings(activity, type);
			assertTrue(started().filterEquals(settings[type]));
		}
		PlatformUtils.openOsAppSettings(activity, 3);
		// Type 3 is outside the mapped range and starts nothing.
		assertNull(started());

		BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		PlatformUtils.requestEnableBluetooth(activity);
		// An adapter that is already enabled gets no enable request.
		assertNull(started());
		shadowOf(adapter).setEnabled(false);
		PlatformUtils.requestEnableBluetooth(activity);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started().getAction());

		PlatformUtils.vibrate(app, 300);
		assertEquals(300, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

		assertFalse(PlatformUtils.hasAnyLocationPermission(activity));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		assertTrue(PlatformUtils.hasAnyLocationPermission(activity));

		assertFalse(PlatformUtils.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA));
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		assertTrue(PlatformUtils.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA));
	}

	private static Network addNetwork(ShadowConnectivityManager cm, int type, String... dnsServers) {
		// Registers a connected network of the given type as the active one, with the internet
		// capability and the given DNS servers; the network added last is the active one.
		Network network = ShadowNetwork.newInstance(type);
		android.net.NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, android.net.NetworkInfo.State.CONNECTED);
		cm.addNetwork(network, info);
		cm.setActiveNetworkInfo(info);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		cm.setNetworkCapabilities(network, caps);
		LinkProperties link = new LinkProperties();
		for (String server : dnsServers)
			link.addDnsServer(InetAddresses.parseNumericAddress(server));
		cm.setLinkProperties(network, link);
		return network;
	}

	@Test
	public void connectivityIsReportedAtOnceAndOnChangesAndDnsServersOfTheActiveNetworkComeFirst() {
		ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
		cm.clearAllNetworks();
		Network mobile = addNetwork(cm, ConnectivityManager.TYPE_MOBILE, "198.51.100.53", "192.0.2.53");
		PlatformUtils.registerNetworkCallback(app);
		// Registering adds two callbacks; the test drives the first one.
		assertEquals(2, cm.getNetworkCallbacks().size());
		ConnectivityManager.NetworkCallback callback = cm.getNetworkCallbacks().iterator().next();
		Network wifi = addNetwork(cm, ConnectivityManager.TYPE_WIFI, "192.0.2.53", "203.0.113.53");
		callback.onAvailable(wifi);
		assertEquals("192.0.2.53\0" + "203.0.113.53\0" + "198.51.100.53\0", str(NetworkInfo.getDnsServerList(app)));
		cm.removeNetwork(mobile);
		callback.onLost(mobile);
		NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
		shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		cm.setNetworkCapabilities(wifi, validated);
		callback.onAvailable(wifi);
		// Trace: registering reports mobile only (false true), the new wifi gives true true, and
		// losing mobile gives true false. The validated wifi reports true false again even though
		// nothing changed.
		assertEquals(List.of("connectivity false true", "connectivity true true", "connectivity true false", "connectivity true false"), calls);
	}

	@Test
	public void appLogHandsLevelCategoryAndMessageToTheCore() {
		AppLog.btDebug("scan");
		AppLog.btInfo("found");
		AppLog.btWarning("weak");
		AppLog.btError("lost Küche");
		// Debug to error map to levels 0 to 3, all with category 0, and non-ASCII text survives
		// the byte round trip.
		assertEquals(List.of("nlog 0 0 scan", "nlog 1 0 found", "nlog 2 0 weak", "nlog 3 0 lost Küche"), calls);
	}
}
