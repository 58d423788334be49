/*
 * Static bridge between native Qt code and Android services: device naming, build and manifest
 * values, network monitoring, root checks, vibration, one-shot location, store and settings
 * screens, and Bluetooth and permission queries. Strings meant for native code are returned as
 * byte arrays through Utils. Asynchronous results go back through native methods: the location
 * callback calls requestCurrentLocationResult, and NetworkChangeCallback calls
 * updateConnectivityStatus. registerNetworkCallback pushes the initial state before it registers,
 * so native code has a value before any change occurs.
 */
package com.zenrevo.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenrevo.freeathomeflex.BuildConfig;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import calritec.MyLog;

import java.io.File;
import java.util.List;

import org.qtproject.qt5.android.bindings.QtActivity;

public class PlatformUtils
{
	public static native void requestBluetoothPermissionNative();
	protected static native void requestCurrentLocationResult(boolean ok, double latitude, double longitude);

	/**
	 * Shared by every requestCurrentLocation call. It reports the last, most recent location of a
	 * batch to native code, or reports failure when the batch is empty.
	 */
	static protected LocationCallback m_currentLocationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {

			List<Location> locations = locationResult.getLocations();
			if (locations.size() > 0)
			{
				Location l = locations.get((locations.size() - 1));
				requestCurrentLocationResult(true, l.getLatitude(), l.getLongitude());
			}
			else
			{
				requestCurrentLocationResult(false, 0.0, -1);
			}

		}
	};


	/**
	 * Avoids repeating the manufacturer. Manufacturer "Acme" with model "Acme X1" gives "Acme X1",
	 * and with model "X1" gives "Acme X1". The check is case-sensitive, so "acme" with "Acme X1"
	 * gives "acme Acme X1".
	 */
	public static byte[] getModelName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;

		if (model.startsWith(manufacturer))
			return Utils.stringToByteArray(model);

		return Utils.stringToByteArray(manufacturer + " " + model);
	}

	/**
	 * Prefers the user-set device name from global settings. When that name is missing, blank or
	 * equal to the model, it falls back to the same manufacturer-plus-model rule as getModelName.
	 */
	public static byte[] getDeviceFriendlyName(Context context)
	{
		// e.g. "Galaxy A52 5G"
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;

		// e.g. "Samsung Galaxy A52 5G"
		String androidDeviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
		if (androidDeviceName == null)
		{
			androidDeviceName = "";
		}
		// Trimming first makes a name made only of spaces count as empty.
		androidDeviceName = androidDeviceName.trim();


		String friendlyName = "";
		if (!androidDeviceName.isEmpty() && !androidDeviceName.equals(model))
		{
			friendlyName = androidDeviceName;
		}
		else
		{
			friendlyName = model;
			if (!model.startsWith(manufacturer))
				friendlyName = manufacturer + " " + model;
		}

		return Utils.stringToByteArray(friendlyName);
	}

	public static byte[] getApplicationId()
	{
		return Utils.stringToByteArray(BuildConfig.APPLICATION_ID);
	}

	/**
	 * Reads a value from the application's manifest meta-data. Returns null if the package lookup
	 * fails, or if the key is absent or does not hold a CharSequence.
	 */
	public static byte[] getDeploymentConfigValue(Context context, String name)
	{
		ApplicationInfo ai;
		try {
			ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		CharSequence value = ai.metaData.getCharSequence(name);
		if (value == null)
			return null;
		return Utils.stringToByteArray(value.toString());
	}

	/**
	 * Registers a callback for each of two requests, one with and one without validation (the
	 * platform takes a callback for one request only). Together they fire both when a network
	 * appears and when it gains or loses validation. Removing
	 * NOT_VPN lets VPN networks match.
	 */
	public static void registerNetworkCallback(Context context)
	{
		final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkRequest requestValidated = new NetworkRequest.Builder()
				.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
				.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
				.build();
		final NetworkRequest requestAny = new NetworkRequest.Builder()
				.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
				.build();
		NetworkChangeCallback networkChangeCallback = new NetworkChangeCallback(connectivityManager);
		// The current state is pushed once before registering, so native code does not wait for
		// the first change.
		networkChangeCallback.updateConnectivity();
		connectivityManager.registerNetworkCallback(requestValidated, networkChangeCallback);
		// Each instance rescans all networks, so whichever request fires, the same flags are
		// reported.
		connectivityManager.registerNetworkCallback(requestAny, new NetworkChangeCallback(connectivityManager));
	}


	public static boolean isDarkModeEnabled(Context context)
	{
		// Keeps only the night bits of uiMode; an undefined night mode counts as not dark.
		return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	/**
	 * Scans every launcher activity for one fixed package name and returns true on the first
	 * match.
	 */
	private static boolean isSuperSUInstalled(Context context)
	{
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		final List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo rinfo : pkgAppsList)
		{
			if (rinfo.activityInfo.packageName.equals("eu.chainfire.supersu")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks for a regular file named su in each PATH directory. A missing trailing slash is added,
	 * so "/system/bin" and "/system/bin/" both probe "/system/bin/su". With no PATH set, the
	 * result is false.
	 */
	private static boolean findSUCommand()
	{
		final String path = System.getenv("PATH");
		if(path == null)
			return false;

		final String[] pathDirs = path.split(":");
		for (String pathDir : pathDirs)
		{
			if (!pathDir.endsWith("/"))
				pathDir +="/";
			if (new File(pathDir + "su").isFile())
				return true;
		}
		return false;
	}

	/**
	 * True if either check succeeds; the PATH scan runs first and, on a hit, skips the package
	 * query.
	 */
	public static boolean checkRooted(Context context)
	{
		if (findSUCommand())
			return true;

		if (isSuperSUInstalled(context))
			return true;

		return false;
	}


	public static native void onResumePause(boolean isPaused);

	/**
	 * The int duration is passed to vibrate(long) as milliseconds.
	 */
	public static void vibrate(Context context, int milliseconds)
	{
		Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(milliseconds);
	}

	/**
	 * Asks for a single balanced-accuracy fix that expires after 5 seconds. The result arrives
	 * later in m_currentLocationCallback on the calling thread's Looper, not as a return value.
	 */
	public static void requestCurrentLocation(QtActivity qtActivity)
	{
		FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(qtActivity);
		if (fusedLocationClient == null)
		{
			requestCurrentLocationResult(false, 0, 0);
			return;
		}

		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		// One update only, so the shared callback reports once per request.
		locationRequest.setNumUpdates(1);
		locationRequest.setExpirationDuration(5 * 1000); // ms

		fusedLocationClient.requestLocationUpdates(locationRequest, m_currentLocationCallback, Looper.myLooper());
	}

	/**
	 * Opens this application's page in the store app, whose package the intent is restricted to.
	 */
	public static void openAppInStore(QtActivity activity)
	{
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        String uriString = "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID;
        intent.setData(Uri.parse(uriString));
        intent.setPackage("com.android.vending");
        activity.startActivity(intent);
    }

	/**
	 * A known screen is launched only if some activity can handle the intent; otherwise the
	 * failure is logged. Unknown types are only logged and open nothing.
	 */
	public static void openOsAppSettings(QtActivity activity, int settingsType)
	{
		Intent intent = null;

		switch (settingsType)
		{
			case 0: // open app settings
				intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
				break;
			case 1: // open bluetooth settings
				intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
				break;
			case 2: // open gps settings
				intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				break;
			default:
				MyLog.e("Unknown settings requested: " + settingsType);
		}
		if (intent != null) {
			// With a new task, no history and exclusion from recents, the settings screen stays
			// out of the app's back stack and the recents list.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			if (intent.resolveActivityInfo(activity.getPackageManager(), 0) != null) {
				activity.startActivity(intent);
			} else {
				MyLog.e("Cannot resolve activity for intent: " + intent.getAction());
			}
		}
	}

	/**
	 * Returns at once if Bluetooth is already on. Otherwise it shows the system prompt to enable
	 * Bluetooth and does not wait for the answer.
	 */
	public static void requestEnableBluetooth(QtActivity activity)
	{
		BluetoothAdapter adapter = ((BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		boolean enabled = adapter.isEnabled();
        if (enabled)
            return;
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		activity.startActivity(intent);
    }

	/**
	 * Either fine or coarse location permission is enough.
	 */
	public static boolean hasAnyLocationPermission(QtActivity activity)
	{
		int finePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ;
		int coarsePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ;
		return finePermission == PackageManager.PERMISSION_GRANTED || coarsePermission == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The permission request itself runs in native code; this only forwards the call.
	 */
	public static void requestBluetoothPermission()
	{
		requestBluetoothPermissionNative();
	}

	/**
	 * Lets native code ask whether a rationale should be shown for the given permission.
	 */
	public static boolean shouldShowRequestPermissionRationale(QtActivity activity, String permission)
	{
		return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
	}


	public static boolean isOfficialApp(Context context)
	{
		return true;
	}

	native public static void updateConnectivityStatus(boolean wifi, boolean cellular);

}
