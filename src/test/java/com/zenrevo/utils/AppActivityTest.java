/*
 * Robolectric tests for ExtendedQtActivity and ScheduledNotifications, with native entry points
 * replaced by the NativeCalls shadows, which log into the shared calls list. start keeps the
 * activity controller so closeActivity can close it. closeActivity then idles the looper and
 * resets ExtendedQtActivity's static flags and instance by reflection, so the next test starts
 * from a fresh state. The tests feed launch, view, content and welcome intents and a fired alarm,
 * then compare the logged calls and the created files, alarms and notifications.
 */
package com.zenrevo.utils;

import static com.zenrevo.utils.NativeCalls.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.WindowManager.LayoutParams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.ShadowExtendedQtActivity.class, NativeCalls.ShadowPlatformUtils.class})
public class AppActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	// Cache directory passed to checkForIntents; copied content files are expected to land here.
	private final String dir = app.getCacheDir().getPath();
	private ActivityController<ExtendedQtActivity> c;

	@Before
	public void clearCalls() {
		calls.clear();
	}

	@After
	public void closeActivity() {
		c.close();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// These static fields would otherwise keep their values into the next test.
		for (String flag : new String[] {"gIsActive", "haveIntentAvailable", "nativeSideInitialized"})
			ReflectionHelpers.setStaticField(ExtendedQtActivity.class, flag, false);
		ReflectionHelpers.setStaticField(ExtendedQtActivity.class, "mInstance", null);
	}

	private ExtendedQtActivity start(Intent intent) {
		// setup() runs the activity through create, start and resume.
		c = Robolectric.buildActivity(ExtendedQtActivity.class, intent).setup();
		return c.get();
	}

	private static Intent view(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	@Test
	public void launcherStartHandlesIntentsOnceTheCoreIsReadyAndFollowsTheProcess() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(ExtendedQtActivity.class.getName(), launch.getComponent().getClassName());
		ExtendedQtActivity activity = start(launch);
		assertTrue(ExtendedQtActivity.isActive());

		c.newIntent(view("calritec://device/1"));
		// A view intent that arrives before checkForIntents is held back; only the resume is
		// logged.
		assertEquals(List.of("resume true"), calls);
		// checkForIntents delivers the held URI, and later intents are forwarded at once.
		activity.checkForIntents(dir);
		c.newIntent(view("file:///sdcard/plan.fhx"));
		assertEquals(List.of("resume true", "uri calritec://device/1", "uri file:///sdcard/plan.fhx"), calls);

		calls.clear();
		c.pause().stop();
		// The assertion below expects isActive to be cleared within 700 ms of idling after the
		// stop.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertFalse(ExtendedQtActivity.isActive());
		c.start().resume();
		assertTrue(ExtendedQtActivity.isActive());
		// The stop logs "resume false" and the restart "resume true", the same value logged at
		// launch.
		assertEquals(List.of("resume false", "resume true"), calls);
	}

	@Test
	public void welcomeCallLaunchWakesTheScreenAndReportsTheCall() {
		ExtendedQtActivity activity = start(new Intent("calritec.welcome_push"));
		int wake = LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_TURN_SCREEN_ON;
		// Masks the window flags so only the three wake flags are compared.
		assertEquals(wake, activity.getWindow().getAttributes().flags & wake);
		activity.checkForIntents(dir);
		// The resume entry is removed because its place relative to the other two is not asserted.
		calls.remove("resume true");
		assertEquals(List.of("welcome true", "call"), calls);
	}

	/** Names each document by its last path segment; "unnamed" ones have no display name column. */
	public static class Documents extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Uri decodes the segment, so "x%2Fplan.fhx" yields "x/plan.fhx".
			String name = uri.getLastPathSegment();
			// For "unnamed" the only column is "_id", so no display name can be read.
			MatrixCursor cursor = new MatrixCursor(new String[] {name.equals("unnamed") ? "_id" : OpenableColumns.DISPLAY_NAME});
			cursor.addRow(new Object[] {name});
			return cursor;
		}
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void contentIsCopiedIntoTheTempDirUnderItsDisplayNameOrAGeneratedOne() throws Exception {
		// Registers Documents under the authority "docs" used by the URIs below.
		Robolectric.setupContentProvider(Documents.class, "docs");
		// Calling checkForIntents first makes later intents be delivered as they arrive.
		start(new Intent(Intent.ACTION_MAIN)).checkForIntents(dir);
		// Each case pairs a URI with a pattern for the expected file name. The encoded slash must
		// be reduced to "plan.fhx", while the nameless and ".." documents get a generated
		// "content-" name with an optional minus and digits.
		String[][] cases = {{"content://docs/x%2Fplan.fhx", "plan\\.fhx"}, {"content://docs/unnamed", "content--?\\d+"},
				{"content://docs/..", "content--?\\d+"}};
		for (String[] k : cases) {
			// The stream holds the URI's own text, so the file check proves the right stream was
			// copied.
			shadowOf(app.getContentResolver()).registerInputStream(Uri.parse(k[0]), new ByteArrayInputStream(k[0].getBytes()));
			calls.clear();
			c.newIntent(view(k[0]));
			assertEquals(1, calls.size());
			// Strips the "content <dir>/" prefix from the logged call to leave the file name.
			String name = calls.get(0).substring(("content " + dir + "/").length());
			assertTrue(name.matches(k[1]));
			assertEquals(k[0], new String(Files.readAllBytes(new File(dir, name).toPath())));
		}
	}

	@Test
	public void scheduledNotificationIsPostedByItsAlarmAndItsTapOpensTheActivityWithTheUserdata() throws Exception {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ScheduledNotifications.registerNotificationChannel(app, "reminders", "Reminders", "Timer reminders");
		NotificationChannel channel = nm.getNotificationChannel("reminders");
		assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
		assertNull(channel.getSound());

		long at = System.currentTimeMillis() + 60_000;
		ScheduledNotifications.scheduleLocalNotification(app, at, "u1", "reminders", "Timer", "Blinds down", "id=7".getBytes());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm is expected to be RTC at exactly the requested time, not earlier.
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(at, alarm.getTriggerAtMs());
		// Firing the alarm's PendingIntent posts the notification; idle() delivers that broadcast.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The notification is looked up by tag and id 42; its content intent starts the activity.
		shadowOf(nm).getNotification("calritec.scheduled_notification.u1", 42).contentIntent.send();
		start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).checkForIntents(dir);
		// The userdata bytes reach the core as text through the last logged call.
		assertEquals("scheduled id=7", calls.get(calls.size() - 1));

		// Captured before u2 is scheduled, so restoring it makes u3 get the request code that u2
		// already received.
		int restart = ReflectionHelpers.getStaticField(ScheduledNotifications.class, "mRequestCodeCounter");
		ScheduledNotifications.scheduleLocalNotification(app, at, "u2", "reminders", "Timer", "Lights", new byte[0]);
		// A restarted process hands out the same request codes again.
		ReflectionHelpers.setStaticField(ScheduledNotifications.class, "mRequestCodeCounter", restart);
		ScheduledNotifications.scheduleLocalNotification(app, at, "u3", "reminders", "Timer", "Heating", new byte[0]);
		assertEquals(2, alarms.getScheduledAlarms().size());
		ScheduledNotifications.removeLocalNotification(app, "u1");
		ScheduledNotifications.removeLocalNotification(app, "u2");
		ScheduledNotifications.removeLocalNotification(app, "u3");
		// Removing by the three ids must leave no notification and no alarm behind.
		assertEquals(0, shadowOf(nm).size());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
