package com.zenrevo.utils;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Helpers shared by the Java and Kotlin code. Strings cross to native code as UTF-8 byte arrays.
 *
 * A string array crosses as one byte array: each string's UTF-8 bytes followed by a 0 byte, in
 * array order. For example {"ab", "c"} becomes 'a' 'b' 0 'c' 0, and an empty array becomes an
 * empty byte array.
 */
public class Utils
{
	/**
	 * The deployment config meta-data key and the value that marks the ABB variant. Any other
	 * value, or none, is the other variant.
	 */
	private static final String DEPLOYMENT_CONFIG_BRAND_KEY = "deployment.brand";
	private static final String DEPLOYMENT_CONFIG_BRAND_ABB = "abb";

	/**
	 * Returns the UTF-8 bytes of s; null stays null.
	 */
	public static byte[] stringToByteArray(String s)
	{
		if (s == null)
			return null;
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Decodes b as UTF-8; null stays null.
	 */
	public static String byteArrayToString(byte[] b)
	{
		if (b == null)
			return null;
		return new String(b, StandardCharsets.UTF_8);
	}

	/**
	 * Packs the strings in the form described in the class comment.
	 */
	public static byte[] stringArrayToByteArray(String[] strings)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String s : strings)
		{
			byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
			out.write(bytes, 0, bytes.length);
			out.write(0);
		}
		return out.toByteArray();
	}

	/**
	 * True when the deployment config value for "deployment.brand" is "abb".
	 */
	public static boolean isAbbVariant(Context context)
	{
		String brand = byteArrayToString(PlatformUtils.getDeploymentConfigValue(context, DEPLOYMENT_CONFIG_BRAND_KEY));
		return DEPLOYMENT_CONFIG_BRAND_ABB.equals(brand);
	}

	/**
	 * Before Android P, location counts as enabled when the GPS or the network provider is.
	 */
	public static boolean areLocationServicesEnabled(Context context)
	{
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			return locationManager.isLocationEnabled();
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Throws IllegalStateException when called from any thread other than the main (UI) thread.
	 */
	public static void assertUiThread()
	{
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("Not called on the UI thread");
	}
}
