/*
 * Robolectric shadow that stands in for the static native methods of CalritecJNI in widget tests.
 * Each call appends a readable line to the static calls list, and widgetBubbleClicked answers with
 * sendOk. Nothing here resets either field, so tests must clear or set them themselves.
 */
package calritec.widget;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records the native calls of the core that the widget tests observe. */
@Implements(CalritecJNI.class)
public class ShadowCalritecJNI {
	static final List<String> calls = new ArrayList<>();
	/**
	 * Return value of widgetBubbleClicked; it starts as true and keeps whatever a test last set.
	 */
	static boolean sendOk = true;

	@Implementation
	protected static void RunEventsOnMainThread(long objectPtr) {
		calls.add("RunEvents " + objectPtr);
	}

	@Implementation
	protected static void WidgetController_SetWidgetEnabledForPlatform(boolean value) {
		calls.add("Enabled " + value);
	}

	@Implementation
	protected static void setConnectivityInfo(boolean mobile, boolean wifi, byte[] ssid, byte[] bssid, boolean vpn) {
		calls.add("Wifi " + wifi);
	}

	@Implementation
	protected static boolean widgetBubbleClicked(byte[] bubbleId) {
		// The bubble id is decoded as UTF-8 so the recorded line reads as text.
		calls.add("Clicked " + new String(bubbleId, StandardCharsets.UTF_8));
		return sendOk;
	}

	@Implementation
	protected static void widgetTimerTimeout(int timerId, long timerObjectPtr) {
		calls.add("Timeout " + timerId + " " + timerObjectPtr);
	}
}
