/*
 * Checks that the cloud-messaging service turns push data into grouped notifications, turns a call
 * push into an app start, and hands tokens to the core and to local listeners. A shadow replaces
 * the static CloudTokenRequester.setPushId, so each push id meant for the core is appended to a
 * static list instead; that list is emptied before every test. Each test feeds pushes built by
 * push() straight into onMessageReceived on one created service. It then reads the shadow
 * notification manager, the started activities or a local broadcast receiver. If a test leaves an
 * activity open, it is torn down afterwards and the main looper is run on, so delayed work from
 * its destruction ends before the next test.
 */
package calritec.cloudmessaging;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.zenrevo.utils.ExtendedQtActivity;

import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudMessagingTest.ShadowCloudTokenRequester.class)
public class CloudMessagingTest {
	@Implements(CloudTokenRequester.class)
	public static class ShadowCloudTokenRequester {
		/**
		 * Static because the shadowed method is static; it holds the raw bytes in call order, so
		 * index 0 is the first id the core would have received.
		 */
		static final List<byte[]> pushIds = new ArrayList<>();

		@Implementation
		protected static void setPushId(byte[] pushId) {
			pushIds.add(pushId);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A new test instance is built for each test, so every test gets a freshly created service;
	 * create() has already run onCreate.
	 */
	private final CloudMessagingService service = Robolectric.buildService(CloudMessagingService.class).create().get();
	/**
	 * Stays null unless a test opens the activity; a test that destroys the activity itself sets
	 * this back to null so it is not torn down twice.
	 */
	private ActivityController<ExtendedQtActivity> activity;

	@Before
	public void clearPushIds() {
		ShadowCloudTokenRequester.pushIds.clear();
	}

	@After
	public void closeActivity() {
		if (activity != null) {
			activity.pause().stop().destroy();
			// One second of looper time lets tasks posted with a delay during destroy run here,
			// not in a later test.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	/**
	 * Takes alternating keys and values, e.g. push("a", "1", "b", "2") adds a=1 and b=2; an odd
	 * count throws at data[i + 1], and no arguments gives a push with empty data.
	 */
	private static RemoteMessage push(String... data) {
		RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com");
		for (int i = 0; i < data.length; i += 2) {
			b.addData(data[i], data[i + 1]);
		}
		return b.build();
	}

	@Test
	public void sysapMessagePostsGroupedNotificationThatOpensTheSysap() {
		ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
		service.onMessageReceived(push());
		// A push without any data keys posts nothing at all.
		assertEquals(0, nm.size());

		service.onMessageReceived(push("sysap-uuid", "abc", "message", "Window open", "type", "message"));
		// The summary is posted under the tag "fhgcm_group-" plus the group and id 0, while the
		// message itself uses the tag "fhgcm" and the first running id, 1; both share the group
		// built from the uuid "abc".
		Notification summary = nm.getNotification("fhgcm_group-free@home_sysapuuid_abc", 0);
		Notification n = nm.getNotification("fhgcm", 1);
		assertEquals("free@home_sysapuuid_abc", summary.getGroup());
		assertEquals(Notification.FLAG_GROUP_SUMMARY, summary.flags & Notification.FLAG_GROUP_SUMMARY);
		assertEquals("free@home_sysapuuid_abc", n.getGroup());
		assertEquals("f@h_sysap_notifications", n.getChannelId());
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()));
		assertEquals("Window open", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The saved intent of the tap PendingIntent carries the data key name as scheme and the
		// uuid as last path segment; a set targetActivity means it resolves through an alias that
		// points at ExtendedQtActivity.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("QtActivity.INTENT_ACTION_OPEN_SYSAP", tap.getAction());
		assertEquals("sysap-uuid", tap.getScheme());
		assertEquals("abc", tap.getData().getLastPathSegment());
		assertEquals(ExtendedQtActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.targetActivity);

		// A push keyed "uuid" instead of "sysap-uuid" gets id 2 and a plain tap intent with
		// neither action nor data.
		service.onMessageReceived(push("uuid", "def", "message", "Alarm"));
		tap = shadowOf(nm.getNotification("fhgcm", 2).contentIntent).getSavedIntent();
		assertNull(tap.getAction());
		assertNull(tap.getData());

		// The running id lives in the "fh_gcm_service" preferences; commit() writes at once, so
		// the next push reads 39999 and the test expects it to post under 50000, not 40000.
		app.getSharedPreferences("fh_gcm_service", Context.MODE_PRIVATE).edit().putInt("last_gcm_notification_id", 39999).commit();
		service.onMessageReceived(push("uuid", "def", "message", "Alarm"));
		assertNotNull(nm.getNotification("fhgcm", 50000));
	}

	@Test
	public void callPushOpensTheAppForTheCallUnlessItIsActive() {
		service.onMessageReceived(push("call-id", "c1"));
		// With no activity alive, the call push starts ExtendedQtActivity directly with the
		// welcome action and the call id as extra.
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(ExtendedQtActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("calritec.welcome_push", call.getAction());
		assertEquals("c1", call.getStringExtra("call-id"));

		activity = Robolectric.buildActivity(ExtendedQtActivity.class).setup();
		// Drops starts recorded by setup(), so the null check below only sees a start that push
		// "c2" might cause.
		shadowOf(app).clearNextStartedActivities();
		service.onMessageReceived(push("call-id", "c2"));
		assertNull(shadowOf(app).getNextStartedActivity());

		// left with Back: destroyed at once, the process pauses about 700 ms later
		activity.pause().stop().destroy();
		activity = null;
		// Two seconds covers that delayed pause, after which the app no longer counts as active
		// and the next call push opens it again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		service.onMessageReceived(push("call-id", "call-5150", "caller", "Front door"));
		call = shadowOf(app).getNextStartedActivity();
		assertEquals("calritec.welcome_push", call.getAction());
		assertEquals("call-5150", call.getStringExtra("call-id"));
	}

	@Test
	public void tokenReachesTheCoreAndNewTokensAreBroadcast() {
		CloudTokenRequester.requestToken(app);
		// The token is delivered by an asynchronous Firebase task, so the main looper must run
		// before setPushId has been called.
		shadowOf(Looper.getMainLooper()).idle();
		String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
		assertEquals(1, ShadowCloudTokenRequester.pushIds.size());
		// The core receives the token as its UTF-8 bytes, exactly once.
		assertArrayEquals(token.getBytes(UTF_8), ShadowCloudTokenRequester.pushIds.get(0));

		List<String> broadcast = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcast.add(intent.getStringExtra("token"));
			}
		}, new IntentFilter("com.zenrevo.calritec.intent.newPushId"));
		service.onNewToken("new-token");
		// Local broadcasts are delivered through the main looper, so the receiver only sees the
		// new token after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("new-token"), broadcast);
	}
}
