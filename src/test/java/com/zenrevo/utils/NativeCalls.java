/*
 * Robolectric shadows for native methods of ExtendedQtActivity, PlatformUtils and AppLog. Each one
 * appends one line to the single static calls list, which AppActivityTest and PlatformTest read
 * and clear. Byte-array arguments are turned into text with Utils.byteArrayToString.
 */
package com.zenrevo.utils;

import com.zenrevo.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Test-only shadows recording the calls the app makes into the Qt core's native methods. */
public class NativeCalls {
	/**
	 * One list for all shadows; it is not reset here, so tests clear it before use.
	 */
	static final List<String> calls = new ArrayList<>();

	private static void add(String call, byte[] data) {
		// For example, userdata "id=7" becomes the entry "scheduled id=7".
		calls.add(call + " " + Utils.byteArrayToString(data));
	}

	@Implements(ExtendedQtActivity.class)
	public static class ShadowExtendedQtActivity extends ShadowActivity {
		@Implementation
		protected static void uriReceived(byte[] uri) { add("uri", uri); }
		@Implementation
		protected static void contentReceived(byte[] data) { add("content", data); }
		@Implementation
		protected static void scheduledNotificationReceived(byte[] userdata) { add("scheduled", userdata); }
		@Implementation
		protected static void callReceived() { calls.add("call"); }
		@Implementation
		protected static void setLaunchedByWelcomeCall(boolean launched) { calls.add("welcome " + launched); }
	}

	@Implements(PlatformUtils.class)
	public static class ShadowPlatformUtils {
		@Implementation
		protected static void onResumePause(boolean isPaused) { calls.add("resume " + isPaused); }
		@Implementation
		protected static void updateConnectivityStatus(boolean wifi, boolean cellular) {
			calls.add("connectivity " + wifi + " " + cellular);
		}
	}

	@Implements(AppLog.class)
	public static class ShadowAppLog {
		@Implementation
		protected static void nlog(int level, int category, byte[] message) {
			// Level and category go into the entry before the decoded message, e.g. "nlog 3 0 lost
			// Küche".
			add("nlog " + level + " " + category, message);
		}
	}
}
