/*
 * Checks the home-screen widget: placing it starts FHAppWidgetService, whose views are then driven
 * by static CalritecJNI entry points that act as the core. ShadowCalritecJNI records what the
 * widget sends back to the core in its calls list. Its sendOk flag changes what a tap leads to,
 * and both are reset before each test. Tests read the rendered views through the shadow
 * AppWidgetManager and AndroidHost.widgetTexts, and tap with performClick followed by idling the
 * main looper. After each test the running service is destroyed and LocalizationTable's
 * mInitialized flag is cleared, so the next test loads its texts again.
 */
package calritec.widget;

import static android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT;
import static android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH;
import static android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT;
import static android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidhost.AndroidHost;

import com.zenrevo.freeathomeflex.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCalritecJNI.class)
public class AppWidgetTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Points at the shadow's static list itself, so clearing it here clears what the shadow
	 * appends to.
	 */
	private final List<String> calls = ShadowCalritecJNI.calls;
	/**
	 * Resolved once per test instance from the resources of the configured locale.
	 */
	private final String header = app.getString(R.string.appwidget_header);

	@Before
	public void resetCore() {
		calls.clear();
		ShadowCalritecJNI.sendOk = true;
	}

	@After
	public void stopService() {
		FHAppWidgetService service = FHAppWidgetService.Companion.getInstance();
		// getInstance is null when no service is running, e.g. after a test stopped it.
		if (service != null) {
			service.onDestroy();
		}
		// Without this reset the texts of one locale would stay loaded for the next test.
		ReflectionHelpers.setStaticField(LocalizationTable.class, "mInitialized", false);
	}

	@Test
	public void placingTheWidgetStartsTheServiceWhichShowsTheInitializingView() {
		int appWidgetId = AndroidHost.placeWidget();
		Set<Service> started = AndroidHost.startRequestedServices();

		assertEquals(Set.of(FHAppWidgetService.Companion.getInstance()), started);
		String header = RuntimeEnvironment.getApplication().getString(R.string.appwidget_header);
		// Right after start the widget shows only the header and the initializing text.
		assertEquals(List.of(header, "Initialization..."), AndroidHost.widgetTexts(appWidgetId));
	}

	@Test
	public void coreStatesShowOneBubbleEachInTheGridThatWidgetSizeAndConfigGive() throws Exception {
		// Written before the widget starts, so the service already reads the small control frame
		// size when it first builds the grid.
		Files.write(new File(app.getFilesDir(), "settings.ini").toPath(), "controlFrameSize=Small\n".getBytes());
		int id = startWidget();
		CalritecJNI.showBubblesView();
		// The null state is skipped; at the default widget size only the first bubble, "Light",
		// fits.
		CalritecJNI.updateFromModel(new ControlState[] {state("s1", "Light", true, "widget_13_003_info"), null, state("s2", "Blind", false, null)});
		assertEquals(List.of(header, "Light"), AndroidHost.widgetTexts(id));

		Bundle options = new Bundle();
		options.putInt(OPTION_APPWIDGET_MIN_WIDTH, 130);
		options.putInt(OPTION_APPWIDGET_MAX_WIDTH, 300);
		options.putInt(OPTION_APPWIDGET_MIN_HEIGHT, 100);
		options.putInt(OPTION_APPWIDGET_MAX_HEIGHT, 200);
		AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
		// With widths of 130 to 300 and heights of 100 to 200, both bubbles show: two rows, the
		// first holding two cells.
		assertEquals(List.of(header, "Light", "Blind"), AndroidHost.widgetTexts(id));
		ViewGroup grid = view(id).findViewById(R.id.mainContentLayout);
		ViewGroup row = (ViewGroup) grid.getChildAt(0);
		assertEquals(2, grid.getChildCount());
		assertEquals(2, row.getChildCount());

		View light = ((ViewGroup) row.getChildAt(0)).getChildAt(0);
		ImageView icon = light.findViewById(R.id.icon);
		ImageView overlay = light.findViewById(R.id.overlayIcon);
		assertEquals(R.drawable.widget_13_002_warning, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// An enabled bubble gets the icon named in its state, tinted with its colour 0xFF00FF00 in
		// SRC_ATOP mode, at full alpha 255.
		assertEquals(new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
		assertEquals(255, icon.getImageAlpha());
		assertEquals(R.drawable.widget_13_003_info, shadowOf(overlay.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertTrue(light.hasOnClickListeners());

		View blind = ((ViewGroup) row.getChildAt(1)).getChildAt(0);
		// A disabled bubble is drawn at alpha 38, hides its overlay because none was given, and
		// takes no taps.
		assertEquals(38, ((ImageView) blind.findViewById(R.id.icon)).getImageAlpha());
		assertEquals(View.INVISIBLE, blind.findViewById(R.id.overlayIcon).getVisibility());
		assertFalse(blind.hasOnClickListeners());
	}

	@Test
	public void tappingABubbleHandsItsChannelSerialToTheCore() {
		int id = startWidget();
		CalritecJNI.showBubblesView();
		CalritecJNI.updateFromModel(new ControlState[] {state("s1", "Bell", true, null)});
		tap(view(id).findViewById(R.id.button));
		assertEquals(List.of("Clicked s1"), calls);
		// A tap sends the serial to the core and marks it as sending; 2500 ms of looper time
		// clears that mark again.
		assertTrue(isSending("s1"));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertFalse(isSending("s1"));

		ShadowCalritecJNI.sendOk = false;
		tap(view(id).findViewById(R.id.button));
		// With sendOk false the tap is still sent, and then "Enabled true" follows.
		assertEquals(List.of("Clicked s1", "Clicked s1", "Enabled true"), calls);

		FHAppWidgetService.Companion.getInstance().onDestroy();
		tap(view(id).findViewById(R.id.button));
		// With the service gone, a tap requests a new service start.
		assertEquals(FHAppWidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		FHAppWidgetService.Companion.saveManualDisconnectedStateToPreferences(app, true);
		tap(view(id).findViewById(R.id.button));
		// Once the manual-disconnect state is saved, a tap no longer starts the service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void messagesShowTheOverlayAndATapOpensTheAppOrReconnects() {
		int id = startWidget();
		CalritecJNI.showMessage(1, b("Connected"), b("Details"), null);
		assertEquals(List.of(header, "Connected", "Details"), AndroidHost.widgetTexts(id));
		// Message kind 1 shows the info icon and kind 0 the warning icon; a tap on the top layout
		// then sends "Enabled true".
		assertEquals(R.drawable.widget_13_003_info, shadowOf(((ImageView) view(id).findViewById(R.id.messageTextIcon)).getDrawable()).getCreatedFromResId());
		CalritecJNI.showMessage(0, b("No connection"), b("Check the network"), null);
		assertEquals(List.of(header, "No connection", "Check the network"), AndroidHost.widgetTexts(id));
		assertEquals(R.drawable.widget_13_002_warning, shadowOf(((ImageView) view(id).findViewById(R.id.messageTextIcon)).getDrawable()).getCreatedFromResId());
		tap(view(id).findViewById(R.id.appwidgetTopLayout));
		assertEquals(List.of("Enabled true"), calls);

		CalritecJNI.showMessage(2, b("Connecting"), null, b("page=devices"));
		// Kind 2 shows the busy indicator instead of the icon; the detail text may be null.
		assertEquals(View.VISIBLE, view(id).findViewById(R.id.messageBusyIndicator).getVisibility());
		assertEquals(View.GONE, view(id).findViewById(R.id.messageTextIcon).getVisibility());
		tap(view(id).findViewById(R.id.appwidgetTopLayout));
		// The tap opens the app and passes the message's parameter as the "appParam" extra.
		assertEquals("page=devices", shadowOf(app).getNextStartedActivity().getStringExtra("appParam"));
	}

	@Test
	public void stopInTheNotificationDisconnectsUntilConnectIsTapped() throws Exception {
		FHAppWidgetService.Companion.saveManualDisconnectedStateToPreferences(app, true);
		int id = startWidget();
		FHAppWidgetService service = FHAppWidgetService.Companion.getInstance();
		stopFromNotification();
		// The notification's stop action makes the service stop itself and shows the disconnected
		// view with its Connect button.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(List.of(header, "Widget is disconnected", "Connect"), AndroidHost.widgetTexts(id));

		service.onDestroy();
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, CalritecAppWidget.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		// An update broadcast to the provider while disconnected starts no service and keeps the
		// grid hidden.
		idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(View.INVISIBLE, view(id).findViewById(R.id.mainContentLayout).getVisibility());
		assertEquals(List.of(header, "Widget is disconnected", "Connect"), AndroidHost.widgetTexts(id));

		tap(view(id).findViewById(R.id.connectButton));
		Set<Service> started = AndroidHost.startRequestedServices();
		assertEquals(Set.of(FHAppWidgetService.Companion.getInstance()), started);
		// Connect starts a new service instance and the widget returns to the initializing view.
		assertNotSame(service, FHAppWidgetService.Companion.getInstance());
		assertEquals(List.of(header, "Initialization..."), AndroidHost.widgetTexts(id));
		// After Connect, startAppWidgetService called with false returns true.
		assertTrue(FHAppWidgetService.Companion.startAppWidgetService(app, false));
	}

	@Test
	public void coreTimersCallBackUntilStopped() {
		int repeating = CalritecJNI.createTimer(1000, true, 7);
		int single = CalritecJNI.createTimer(1500, false, 8);
		CalritecJNI.stopTimer(CalritecJNI.createTimer(500, false, 9));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
		// Within 2000 ms the repeating timer fires at 1000 and 2000 and the single one at 1500,
		// giving this order; the 500 ms timer was stopped before firing.
		assertEquals(List.of("Timeout " + repeating + " 7", "Timeout " + single + " 8", "Timeout " + repeating + " 7"), calls);
		CalritecJNI.stopTimer(repeating);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
		// Once the repeating timer is stopped, three more seconds add no entries.
		assertEquals(3, calls.size());
	}

	@Test
	public void runEventsRequestsCollapseIntoOneAndCanBeCancelled() {
		startWidget();
		CalritecJNI.requestRunEventsOnMainThread(5);
		// Two requests made before idling collapse into one RunEvents call.
		CalritecJNI.requestRunEventsOnMainThread(5);
		idle();
		CalritecJNI.requestRunEventsOnMainThread(6);
		// A request cancelled before the looper runs never reaches the core.
		CalritecJNI.cancelRunEventsOnMainThread();
		idle();
		assertEquals(List.of("RunEvents 5"), calls);
	}

	@Test
	public void connectivityScreenAndLocaleBroadcastsReachTheCore() {
		startWidget();
		shadowOf(app.getSystemService(ConnectivityManager.class)).addNetwork(ShadowNetwork.newInstance(9),
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// A connected Wi-Fi network plus the connectivity broadcast reaches the core as "Wifi
		// true".
		assertEquals(List.of("Wifi true"), calls);

		calls.clear();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Screen-on within 4 s of screen-off sends only "Enabled true", so the disable that
		// follows screen-off is not sent within those 4 s.
		assertEquals(List.of("Enabled true"), calls);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Left off for 5 s, the screen-off does send "Enabled false".
		assertEquals(List.of("Enabled true", "Enabled false"), calls);

		app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		idle();
		assertEquals(FHAppWidgetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// A locale change stops the service and then starts it again.
		assertEquals(FHAppWidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void sysApNameAssetsAndReloadedConfigReachTheWidget() throws Exception {
		int id = startWidget();
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		FHAppWidgetService.Companion.setSysAPName("Garden");
		idle();
		Notification notification = shadowOf(manager).getNotification(40001);
		assertEquals("Garden", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The SysAP name becomes the title of the service notification, id 40001.
		assertEquals("Widget service is running", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/lang/widgets_en.fhm")), CalritecJNI.loadAssetsFile(b("lang/widgets_en.fhm")));
		assertNull(CalritecJNI.loadAssetsFile(b("lang/missing.fhm")));
		// An asset path that does not exist and a null name both give null rather than throwing.
		assertNull(CalritecJNI.loadAssetsFile(null));

		Files.write(new File(app.getFilesDir(), "settings.ini").toPath(), "debugMode=true\n".getBytes());
		CalritecJNI.reloadAppConfig();
		CalritecJNI.showBubblesView();
		// With debugMode set and the config reloaded, the header gains build details in
		// parentheses.
		assertEquals(header + " (Google Play, Acme, vv2.2.1-14)", AndroidHost.widgetTexts(id).get(0));
	}

	@Test
	@Config(qualifiers = "de")
	public void underAGermanLocaleTheWidgetShowsItsTextsInGerman() throws Exception {
		ReflectionHelpers.setStaticField(LocalizationTable.class, "mInitialized", false);
		int id = startWidget();
		assertEquals(List.of(header, "Initialisierung..."), AndroidHost.widgetTexts(id));
		stopFromNotification();
		assertEquals(List.of(header, "Widget ist getrennt", "Verbinden"), AndroidHost.widgetTexts(id));
	}

	/**
	 * Places a widget, runs the service and idles, then clears calls so tests only see what
	 * happens after startup.
	 */
	private int startWidget() {
		int id = AndroidHost.placeWidget();
		AndroidHost.startRequestedServices();
		idle();
		calls.clear();
		return id;
	}

	private void stopFromNotification() throws Exception {
		// Sends the notification's first action and then runs the service start that this action
		// requests.
		shadowOf(app.getSystemService(NotificationManager.class)).getNotification(40001).actions[0].actionIntent.send();
		AndroidHost.startRequestedServices();
	}

	private View view(int id) {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
	}

	private static void tap(View view) {
		assertTrue(view.performClick());
		idle();
	}

	private static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	private static boolean isSending(String serial) {
		// Reads the private updater field; a false result from resetSendingDataAfterTimeout with a
		// 60000 timeout is taken to mean the serial is still sending.
		AppWidgetUpdater updater = ReflectionHelpers.getField(FHAppWidgetService.Companion.getInstance(), "mAppWidgetUpdater");
		return !updater.resetSendingDataAfterTimeout(serial, 60000);
	}

	private static ControlState state(String serial, String name, boolean enabled, String overlay) {
		// The icon name "widget_13_002_warning" and colour 0xFF00FF00 are the values the grid test
		// checks; enabled and overlay come from the arguments.
		return new ControlState(enabled, b(serial), true, b(name), b("widget_13_002_warning"), 0xFF00FF00, b(overlay), 0xFFFF0000, 0, 0f, b("dp"), b("1"));
	}

	private static byte[] b(String s) {
		// Strings are converted with Utils.stringToByteArray because the CalritecJNI entry points
		// take byte arrays.
		return Utils.stringToByteArray(s);
	}
}
