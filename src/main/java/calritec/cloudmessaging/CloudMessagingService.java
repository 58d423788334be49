/*
 * Handles Firebase data messages and new push tokens. A message whose data has no usable SysAP
 * uuid counts as an incoming call on Android M and later, and is forwarded to
 * AndroidTelcoInterface only while the Qt activity is not active. Any other message that has a
 * "message" text is shown as a notification in a per-SysAP group with a summary entry.
 * Notification ids come from a counter kept in SharedPreferences. A new token is sent out as an
 * in-app local broadcast.
 */
package calritec.cloudmessaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrevo.freeathomeflex.R;
import com.zenrevo.utils.ExtendedQtActivity;
import com.zenrevo.utils.Utils;
import com.zenrevo.welcome.AndroidTelcoInterface;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import calritec.MyLog;

import java.util.Map;

import org.qtproject.qt5.android.bindings.QtActivity;

public class CloudMessagingService extends FirebaseMessagingService {

  private static final String PUSH_TOKEN_DIRTY_PREFERENCES_KEY = "fcm_token_dirty";
  private static final String LAST_NOTIFICATION_ID_PREFERENCES_KEY = "last_gcm_notification_id";

  @Override
  public void onCreate() {
    MyLog.d("CloudMessagingService.onCreate()");
    super.onCreate();
  }

  @Override
  public void onMessageReceived(final RemoteMessage remoteMessage) {
    MyLog.d("CloudMessagingService.onMessageReceived()");
    // Messages with no data payload are ignored entirely, so notification-only payloads do nothing
    // here.
    if (remoteMessage == null || remoteMessage.getData() == null || remoteMessage.getData().isEmpty()) {
      MyLog.d("Have null or empty message/message data, not doing anything.");
      return;
    }

    MyLog.i("CloudMessagingService.onMessageReceived(), remoteMessage from " + remoteMessage.getFrom() + " id:" + remoteMessage.getMessageId() + " priority:" + readablePriority(remoteMessage.getPriority()) + " originalPriority:" + readablePriority(remoteMessage.getOriginalPriority()) + " sentTime:" + remoteMessage.getSentTime() + " TTL:" + remoteMessage.getTtl());

    Map<String, String> data = remoteMessage.getData();
    String message = data.get("message");
    String sysapUuid = data.get("sysap-uuid");
    String type = data.get("type");
    // fall back to the "uuid" key if "sysap-uuid" is missing
    if (sysapUuid == null || sysapUuid.isEmpty()) {
      sysapUuid = data.get("uuid");
    }

    // Reached only when both "sysap-uuid" and "uuid" are absent; an empty "uuid" value is non-null
    // and goes to the SysAP branch. Below Android M, a message with no uuid also takes the SysAP
    // path.
    if ((sysapUuid == null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
      MyLog.i("message data=" + data);
      if(!ExtendedQtActivity.isActive()) {
          // push notification for an incoming call:
          String callId = data.get("call-id");
          AndroidTelcoInterface.incomingCall(getApplicationContext(), callId);
      } else {
          MyLog.i("not launching app on push message, already active");
      }
    } else {
      // SysAP push notification:
      MyLog.d("CloudMessagingService.onMessageReceived: from=" + remoteMessage.getFrom() + ", data=" + data + ", sysap-uuid=" + sysapUuid + ", type=" + type);
      // notify user about new message for this SysAP:
      if (message != null) {
        showNotification(message, sysapUuid, type, this);
      }
    }
  }

  // readable priority for logging:
  private static String readablePriority(final int priorityCode) {
    // Maps the known priority constants to names for the log line; any other code is printed as,
    // for example, "<int:5>".
    if (priorityCode == RemoteMessage.PRIORITY_UNKNOWN) return "UNKNOWN";
    else if (priorityCode == RemoteMessage.PRIORITY_NORMAL) return "NORMAL";
    else if (priorityCode == RemoteMessage.PRIORITY_HIGH) return "HIGH";
    else return "<int:" + priorityCode + ">";
  }

  private static void showNotification(final String message, final String sysapUuid, final String type, final Context context) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) {
      return;
    }

    Intent intent = new Intent(context, QtActivity.class);
    // Only type "message" with a non-empty uuid gets the open-SysAP action and a data URI with
    // scheme "sysap-uuid" and the uuid as path; every other notification just launches QtActivity.
    if(type != null && type.equals("message") && (sysapUuid != null) && !sysapUuid.isEmpty()) {
      // user has clicked on notification, open app and connect to requested sysap:
      Uri.Builder bld = new Uri.Builder();
      intent.setAction("QtActivity.INTENT_ACTION_OPEN_SYSAP");
      intent.setData(bld.scheme("sysap-uuid").path(sysapUuid).build());
    }
    // Request code 0 is shared, so intents with the same action and data reuse one PendingIntent,
    // and FLAG_UPDATE_CURRENT refreshes it.
    PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String title = context.getString(R.string.app_name);

    final String notificationChannelId = "f@h_sysap_notifications";

    String notificationGroup = "free@home";
    // Groups notifications per SysAP, e.g. uuid "abc" gives group "free@home_sysapuuid_abc"; a
    // null uuid leaves all such messages in the plain "free@home" group.
    if(sysapUuid != null) {
        notificationGroup += "_sysapuuid_" + sysapUuid;
    }

    // Creating a channel that already exists with the same id does not reset user settings, so
    // running this on every message is harmless.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String name = context.getString(R.string.app_notification_channel_name);
      int importance = NotificationManager.IMPORTANCE_DEFAULT;

      NotificationChannel mChannel = new NotificationChannel(notificationChannelId, name, importance);
      mChannel.setDescription(context.getString(R.string.app_notification_channel_name));
      manager.createNotificationChannel(mChannel);
    }

    // GROUP_ALERT_CHILDREN keeps the summary silent so only the individual message alerts.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(context, notificationChannelId);
      // group summary notification:
      summaryBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
      summaryBuilder.setSmallIcon(Utils.isAbbVariant(context) ? R.mipmap.iconabb : R.mipmap.iconbje);
      summaryBuilder.setAutoCancel(true);
      summaryBuilder.setContentTitle(title);
      summaryBuilder.setGroupSummary(true);
      summaryBuilder.setGroup(notificationGroup); // per SysAP
      summaryBuilder.setContentIntent(pi);
      // Tag "fhgcm_group-" plus the group name with id 0 gives one summary per group, replaced on
      // each new message; the tag differs from the child tag "fhgcm", so ids cannot collide.
      manager.notify("fhgcm_group-" + notificationGroup, 0, summaryBuilder.build());
    }

    // Child notification carrying the actual text; BigTextStyle lets long messages expand, and it
    // joins the same group as the summary.
    NotificationCompat.Builder b = new NotificationCompat.Builder(context, notificationChannelId);
    b.setAutoCancel(true);
    b.setDefaults(Notification.DEFAULT_ALL);
    b.setContentTitle(title);
    b.setContentText(message);
    b.setSmallIcon(Utils.isAbbVariant(context) ? R.mipmap.iconabb : R.mipmap.iconbje);
    b.setTicker(message);

    b.setGroup(notificationGroup);

    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
    style.bigText(message);
    b.setStyle(style);
    b.setContentIntent(pi);
    Notification n = b.build();

    //noinspection SpellCheckingInspection
    manager.notify("fhgcm", nextNotificationId(context), n);
  }

  /**
   * Reads the last id from the "fh_gcm_service" preferences, adds one, skips the range
   * 40000..49999 and stores the result. First call: stored default 0 gives 1. Stored 39999 gives
   * 40000, which is inside the range, so 50000 is returned and saved, and the next call yields
   * 50001. After Integer.MAX_VALUE the increment wraps to a negative id.
   */
  private static int nextNotificationId(final Context context) {
    final int notificationIdsRange = 10000;
    final int baseNotificationId = 40000;

    SharedPreferences sharedPref = context.getSharedPreferences("fh_gcm_service", Context.MODE_PRIVATE);
    int nextId = sharedPref.getInt(LAST_NOTIFICATION_ID_PREFERENCES_KEY, 0) + 1;

    // skip the reserved id range 40000..49999:
    if (nextId >= baseNotificationId && nextId <= baseNotificationId + notificationIdsRange - 1) {
      nextId = baseNotificationId + notificationIdsRange;
    }
    // apply() writes asynchronously, but the in-memory preferences already hold the new value for
    // the next call.
    sharedPref.edit().putInt(LAST_NOTIFICATION_ID_PREFERENCES_KEY, nextId).apply();
    return nextId;
  }

  @Override
  public void onNewToken(final String token) {
    MyLog.d("CloudMessagingService.onNewToken");
    // Local broadcasts stay inside the app process; receivers registered for this action get the
    // token under the extra key "token".
    final Intent newPushIdIntent = new Intent("com.zenrevo.calritec.intent.newPushId");
    newPushIdIntent.putExtra("token", token);
    LocalBroadcastManager.getInstance(this).sendBroadcast(newPushIdIntent);
  }
}
