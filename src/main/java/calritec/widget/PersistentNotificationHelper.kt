/*
 * Builds the ongoing, silent status notification for the widget service and posts it again
 * whenever the SysAP name or the state changes. On API 26+, createNotificationChannel should run
 * before any posting, because makeNotification always targets the low-importance channel id.
 * setSysAPName and setState ignore unchanged values and otherwise call updateNotification.
 * updateNotification rebuilds the notification and posts it under one fixed id, and does nothing
 * below API 26.
 */
package calritec.widget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.zenrevo.freeathomeflex.R
import calritec.MyLog

class PersistentNotificationHelper(
		/**
		 * The Android context to use.
		 */
		private val mContext: Context
) {
	/**
	 * Last state passed to setState, kept so that repeated identical states cause no repost.
	 */
	private var mState: State = State.NOT_CONNECTED

	/**
	 * Used as the notification title and starts empty, so a title appears only after setSysAPName
	 * is called.
	 */
	private var mSysAPName = ""

	/**
	 * Set SysAP name.
	 */
	fun setSysAPName(name: String) {
		// Unchanged names return early, which avoids rebuilding and reposting an identical
		// notification.
		if (mSysAPName == name) return

		mSysAPName = name
		updateNotification()
	}

	/**
	 * Create a notification to show at the OS control panel.
	 *
	 */
	fun makeNotification(): Notification {
		// On API 26+ this channel id must already exist for the notification to appear, so
		// createNotificationChannel has to have run first.
		val builder = NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID_LOW_IMPORTANCE)
			.setContentTitle(mSysAPName)
			.setContentText("Widget service is running")
			.setSmallIcon(if (com.zenrevo.utils.Utils.isAbbVariant(mContext)) R.mipmap.iconabb else R.mipmap.iconbje)
			.setDefaults(0)
			.setSound(null)
			.setOngoing(true)
			.setLocalOnly(true)
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setShowWhen(false)

		// API-level 26 introduces notification channels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Add an action that sends the "disconnect" intent to the widget service.
			val intentDisconnect = Intent(mContext, FHAppWidgetService::class.java)
			intentDisconnect.action = FHAppWidgetService.INTENT_ACTION_DISCONNECT
			// With request code 0 and FLAG_UPDATE_CURRENT, each rebuild updates the same
			// PendingIntent instead of creating another one, and FLAG_IMMUTABLE stops receivers
			// from changing its intent.
			val pIntentDisconnect = PendingIntent.getService(mContext, 0, intentDisconnect, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
			builder.addAction(0, "Stop", pIntentDisconnect)
		}

		return builder.build()
	}

	/**
	 * Create notification channel.
	 *
	 */
	fun createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				// The as? cast gives null instead of throwing, and in that case channel setup is
				// skipped without a log entry.
				val manager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
				// Android keeps a channel's settings once it has been created, so the channel is
				// deleted and recreated to make the name, description and silent settings below
				// take effect again.
				if (manager != null) {
					// Remove any previous notification channel.
					manager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID_LOW_IMPORTANCE)

					// Create notification channel w/ low importance.
					val name = mContext.getString(R.string.appwidget_notification_channel_name)
					val description = mContext.getString(R.string.appwidget_notification_channel_description)
					val importance = NotificationManager.IMPORTANCE_LOW
					val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID_LOW_IMPORTANCE, name, importance)
					channel.description = description
					// Together with the disabled lights and vibration, this makes the channel
					// fully silent.
					channel.setSound(null, null)
					channel.enableLights(false)
					channel.enableVibration(false)
					manager.createNotificationChannel(channel)
				}
			}
			catch (e: Exception) {
				// A failure is only logged, and later posts still use the channel id.
				MyLog.e("Failed to create notification channel for persistent notification, exception: $e")
			}
		}
	}

	fun setState(state: State) {
		// Same early return as setSysAPName, so setting the same state twice posts nothing.
		if (mState == state) return

		mState = state
		updateNotification()
	}

	/**
	 * Below API 26 the method returns at once, so setSysAPName and setState then only update
	 * fields.
	 */
	fun updateNotification() {
		// API-level 26 introduces notification channels.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

		val notification = makeNotification()
		val manager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
		if (manager != null) {
			// Because the id is fixed, each call replaces the shown notification instead of adding
			// a new one.
			manager.notify(40001, notification)
		}
	}

	enum class State {
		NOT_CONNECTED,
		CONNECTING,
		CONNECTED,
		ERROR
	}
	companion object {
		/**
		 * Shared by the builder and the channel setup, so the two always refer to the same
		 * channel.
		 */
		private const val NOTIFICATION_CHANNEL_ID_LOW_IMPORTANCE = "f@h_widget_low"
	}
}
