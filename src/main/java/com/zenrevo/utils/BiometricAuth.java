/*
 * Checks whether biometric authentication can be used and shows a system biometric prompt,
 * reporting the outcome to native code through authenticationResult together with the caller's
 * native object handle. Only one prompt is tracked at a time: each new request cancels the
 * previous prompt's signal and replaces the shared static signal, which is cleared again when that
 * prompt finishes or cancelAuthentication is called. Below Android P every request fails at once
 * without showing anything.
 */
package com.zenrevo.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

public class BiometricAuth {
	private static final String LOG_TAG = "free@home";
	/**
	 * Signal of the most recent prompt; null when no tracked prompt is pending.
	 */
	private static CancellationSignal g_latestCancelSignal = null;

	/**
	 * Any status other than BIOMETRIC_SUCCESS, such as no hardware or nothing enrolled, counts as
	 * unavailable.
	 */
	private static boolean checkBiometricAuthAvailableQ(Context context) {
		BiometricManager biometricManager = (BiometricManager) context.getSystemService(Context.BIOMETRIC_SERVICE);
		if (biometricManager == null)
			return false;

		int availability = biometricManager.canAuthenticate();
		if (availability != BiometricManager.BIOMETRIC_SUCCESS)
			return false;
		else
			return true;
	}

	/**
	 * Only checks the fingerprint feature flag, so a device without enrolled fingerprints still
	 * reports true.
	 */
	private static boolean checkBiometricAuthAvailableP(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
	}
	
	public static boolean biometricAuthAvailable(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
			return false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			return checkBiometricAuthAvailableP(context);

		return checkBiometricAuthAvailableQ(context);
	}

	public static native void authenticationResult(long cppObject, boolean success);

	/**
	 * Keeps the prompt's own signal so it can tell whether it is still the latest prompt before
	 * clearing the shared field.
	 */
	public static class BPAuthCallback extends BiometricPrompt.AuthenticationCallback {
		private long m_cppObject;
		private CancellationSignal m_cancelSignal;

		BPAuthCallback(CancellationSignal cancelSignal, long cppObject)
		{
			m_cppObject = cppObject;
			m_cancelSignal = cancelSignal;
		}

		/**
		 * Cancelling through the signal also ends here, so a prompt superseded by a newer request
		 * reports failure for its own handle; the shared field is cleared only if no newer prompt
		 * replaced it.
		 */
		@Override
		public void onAuthenticationError(int code, CharSequence string) {
			Log.d(LOG_TAG, "onAuthenticationError code " + code + " string " + string);
			if (m_cancelSignal == g_latestCancelSignal)
				g_latestCancelSignal = null;
			authenticationResult(m_cppObject, false);
		}

		@Override
		public void onAuthenticationFailed() {
			Log.d(LOG_TAG, "onAuthenticationFailed");
		}

		@Override
		public void onAuthenticationHelp(int code, CharSequence string) {
			Log.d(LOG_TAG, "onAuthenticationHelp code " + code + " string " + string);
		}

		@Override
		public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
			Log.d(LOG_TAG, "onAuthenticationSucceeded");
			if (m_cancelSignal == g_latestCancelSignal)
				g_latestCancelSignal = null;
			authenticationResult(m_cppObject, true);
		}
	}

	private static void realDoAuthentication(
			Context context, final long cppObject, String title,
			String text, String buttonText) {

		BiometricPrompt bp = new BiometricPrompt.Builder(context)
				.setTitle(title)
				.setDescription(text)
				.setNegativeButton(buttonText, context.getMainExecutor(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The negative button reports failure directly and leaves the shared
						// signal untouched.
						authenticationResult(cppObject, false);
					}
				})
				.build();

		// Cancelling first makes the earlier prompt's callback report failure before the new
		// prompt takes over the shared field.
		if (null != g_latestCancelSignal) {
			g_latestCancelSignal.cancel();
		}

		g_latestCancelSignal = new CancellationSignal();
		bp.authenticate(g_latestCancelSignal, context.getMainExecutor(),
				new BPAuthCallback(g_latestCancelSignal, cppObject));
	}

	public static void doAuthentication(
			Context context, final long cppObject, String title,
			String text, String buttonText)
	{
		// Reports failure synchronously, so the caller gets a result on every path.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			authenticationResult(cppObject, false);
			return;
		}

		realDoAuthentication(context, cppObject, title, text, buttonText);
	}

	/**
	 * Does nothing when no tracked prompt is pending.
	 */
	public static void cancelAuthentication() {
		if (null == g_latestCancelSignal)
			return;
		g_latestCancelSignal.cancel();
		g_latestCancelSignal = null;
	}

}
