/*
 * Schedules local notifications for future wall-clock times and posts them when the alarm fires.
 * scheduleLocalNotification builds a notification whose tap opens ExtendedQtActivity with the
 * serialized user data. It wraps that notification in a broadcast back to this receiver and sets
 * an alarm for it. onReceive then posts it under a tag derived from the uuid. The static map from
 * uuid to alarm PendingIntent is what removeLocalNotification uses to cancel alarms, and it lasts
 * only as long as the process.
 */
package com.zenrevo.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zenrevo.freeathomeflex.R;

import calritec.MyLog;

import java.util.HashMap;

public class ScheduledNotifications extends BroadcastReceiver
{
    /**
     * All notifications share this id, and the per-uuid tag tells them apart, so notify and cancel
     * must use the same tag and id.
     */
    private static final int NOTIFICATION_ID = 42; // any constant
    /**
     * Starts at 1 in each process and grows by two per scheduled notification: one code for the
     * tap intent and one for the alarm.
     */
    private static int mRequestCodeCounter = 1;
    private static HashMap<String, PendingIntent> mPendingAlarms = new HashMap<>();

    /**
     * The same string serves as intent action and notification tag, so one uuid maps to one string
     * everywhere.
     */
    private static String notificationUuid(String uuid) {
        return "calritec.scheduled_notification." + uuid;
    }

    /**
     * Runs when an alarm fires. It drops the uuid from the pending map before posting, since that
     * alarm is spent. A new post with the same tag and id replaces a notification already shown.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (context == null) {
            MyLog.e("onReceive: null context");
            return;
        }
        if (intent == null) {
            MyLog.e("onReceive: null intent");
            return;
        }

        Notification notification = intent.getParcelableExtra("notification");
        String uuid = intent.getStringExtra("uuid");

        if (notification == null || uuid == null) {
            MyLog.e("onReceive: intent is missing some extras");
            return;
        }

        mPendingAlarms.remove(uuid);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationUuid(uuid), NOTIFICATION_ID, notification);
    }

    /**
     * Does nothing below Android 8.0, where notification channels do not exist.
     */
    public static void registerNotificationChannel(Context context, String channelId, String channelName, String channelDescription)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;

        // silent channel: no sound, lights or vibration
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(channelDescription);
        channel.setSound(null, null);
        channel.enableLights(false);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
    }

    // Schedule an on-device local notification.
    public static void scheduleLocalNotification(Context context,
                                                 long timestamp, String uuid,
                                                 String channelId,
                                                 String title, String message,
                                                 byte[] userdataSerialized)
    {
        // The per-uuid action makes the intents of different uuids distinct for PendingIntent
        // matching, because extras do not count in that comparison.
        Intent intent = new Intent(context, ExtendedQtActivity.class);
        intent.putExtra("userdata", userdataSerialized);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(notificationUuid(uuid));

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with this
        // intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, mRequestCodeCounter,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        mRequestCodeCounter++;

        // Create a notification.
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(Utils.isAbbVariant(context) ? R.mipmap.iconabb : R.mipmap.iconbje)
                .setDefaults(0)
                .setSound(null)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        // Create a pending intent which is passed to the alarm manager.
        // The per-uuid action keeps alarms of different uuids apart even when a restarted process
        // hands out request codes again.
        Intent notificationIntent = new Intent(context, ScheduledNotifications.class);
        notificationIntent.setAction(notificationUuid(uuid));
        notificationIntent.putExtra("uuid", uuid);
        notificationIntent.putExtra("notification", notification);

        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent before creating this one.
        PendingIntent pendingNotification = PendingIntent.getBroadcast(
                context,
                mRequestCodeCounter,
                notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        mRequestCodeCounter++;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With RTC, the timestamp is milliseconds since the epoch and the alarm does not wake a
        // sleeping device; the system may also deliver it late.
        alarmManager.set(AlarmManager.RTC, timestamp, pendingNotification);
        // Scheduling the same uuid again overwrites its map entry.
        mPendingAlarms.put(uuid, pendingNotification);
    }

    /**
     * Always cancels a shown notification with this uuid. Only alarms recorded in this process's
     * map can be cancelled here.
     */
    public static void removeLocalNotification(Context context, String uuid)
    {
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationUuid(uuid), NOTIFICATION_ID);

        if (!mPendingAlarms.containsKey(uuid))
            return;
        PendingIntent pendingIntent = mPendingAlarms.get(uuid);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        mPendingAlarms.remove(uuid);
    }
}
