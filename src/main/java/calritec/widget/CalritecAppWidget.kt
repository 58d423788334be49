/*
 * Keeps FHAppWidgetService running while widgets are on screen and passes widget events to it.
 * onReceive sets the log tag, loads translations, then handles two custom actions: bubble clicks
 * and reconnect requests. For each of these it starts the service if its running flag is false,
 * then notifies it. Every other action goes to AppWidgetProvider, which calls the lifecycle
 * overrides below. Those overrides check the same flag before starting, stopping or updating the
 * service, and onEnabled also clears the manual-disconnect flag in preferences.
 */
package calritec.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process

import calritec.MyLog

/**
 * Implementation of App Widget functionality.
 */
class CalritecAppWidget : AppWidgetProvider() {
    /**
     * MyLog.LOG_TAG is a shared, assignable field, so setting it here covers logging from
     * construction onward. onReceive sets it again so each broadcast logs under the widget tag
     * even if something changed it in between.
     */
    init {
        MyLog.LOG_TAG = FHAppWidgetService.WIDGET_LOG_TAG
    }

    /**
     * First point of entry when intents are received for this widget
     */
    override fun onReceive(context: Context, intent: Intent) {
        MyLog.LOG_TAG = FHAppWidgetService.WIDGET_LOG_TAG
        val action = intent.action
        MyLog.d("CalritecAppWidget.onReceive: $action")
        // LocalizationTable.init returns at once after its first call, so calling it on every
        // broadcast loads the language file only once per process.
        LocalizationTable.init(context)

        when (action) {
            // Check that we are still running, restart if required
            INTENT_ACTION_BUBBLE_CLICKED -> {
                // The service is started, if needed, before the click is passed on, with false as
                // the second argument, the same as onUpdate.
                if (!FHAppWidgetService.isServiceRunning) {
                    MyLog.i("Received intent " + action + ", but service not running. Starting service.")
                    FHAppWidgetService.startAppWidgetService(context, false)
                }

                // Tell the service which channel bubble in the widget view was clicked
                if (!intent.hasExtra("channelSerial")) {
                    MyLog.e("bubbleClicked intent has no channelSerial extra")
                    return
                }
                // hasExtra alone is not enough: the extra can exist yet still give null here, for
                // example when its value is null or not a string.
                val channelSerial = intent.getStringExtra("channelSerial") ?: run {
                    MyLog.e("CalritecAppWidget: Cannot execute bubbleClicked intent, channelSerial extra is null")
                    return
                }
                MyLog.d("CalritecAppWidget: Received bubbleClicked intent for channelSerial $channelSerial")
                FHAppWidgetService.notifyBubbleClicked(channelSerial)
            }
            // already running?
            INTENT_ACTION_RECONNECT -> {
                if (!FHAppWidgetService.isServiceRunning) {
                    MyLog.i("Received intent " + action + ", but service not running. Starting service.")
                    // Unlike the bubble-click path and onUpdate, a reconnect request starts the
                    // service with true.
                    FHAppWidgetService.startAppWidgetService(context, true)
                }
                MyLog.d("CalritecAppWidget: Received reconnect intent")
                FHAppWidgetService.notifyWantReconnect()
            }
            // Handle by super
            else -> {
                MyLog.d("CalritecAppWidget: calling super for intent $action")
                // Standard widget broadcasts such as update, enabled, disabled and options-changed
                // end up in the overrides below through this call.
                super.onReceive(context, intent)
            }
        }
    }

    /**
     * Called when the app widgets are to be updated.
     */
    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        MyLog.d("CalritecAppWidget.onUpdate(), pid: ${Process.myPid()}, app widget ids: ${appWidgetIds.contentToString()}")

        // The context parameter is nullable in this override, so it is checked before the service
        // helpers are given it.
        if (context == null) {
            MyLog.d("CalritecAppWidget.onUpdate(): null context")
            return
        }

        if (appWidgetIds.isEmpty()) {
            MyLog.d("CalritecAppWidget.onUpdate(): Have no appWidgetsIds, nothing to do.")
            return
        }

        if (FHAppWidgetService.isServiceRunning) {
            // Normal case
            MyLog.d("CalritecAppWidget.onUpdate(): Service is already running, no need to do anything.")
            return
        }

        MyLog.d("CalritecAppWidget.onUpdate(): Service not running. Starting service, unless we are manually disconnected.")

        // Start service
        if (!FHAppWidgetService.startAppWidgetService(context, false)) {
            MyLog.d("CalritecAppWidget.onUpdate(): Service has not been started, updating appWidgets for manually disconnected state")
            FHAppWidgetService.updateAppWidgetsWithoutServiceStartupInManualDisconnectState(context, appWidgetManager, appWidgetIds)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        MyLog.d("CalritecAppWidget.onDeleted(), pid: ${Process.myPid()}, app widget ids: ${appWidgetIds.contentToString()}")
    }

    override fun onEnabled(context: Context) {
        MyLog.d("CalritecAppWidget.onEnabled(), pid: ${Process.myPid()}")
        // The manual-disconnect flag is cleared before starting, so placing the first widget
        // always attempts a connection.
        FHAppWidgetService.saveManualDisconnectedStateToPreferences(context, false)
        if (!FHAppWidgetService.isServiceRunning) {
            MyLog.d("Received AppWidgetProvider.onEnabled() call, but service not running. Starting service.")
            FHAppWidgetService.startAppWidgetService(context, true)
        }
    }

    override fun onDisabled(context: Context) {
        MyLog.d("CalritecAppWidget.onDisabled(), pid: ${Process.myPid()}")
        // The last widget has been removed, so the service is no longer needed
        MyLog.d("Stopping FHAppWidgetService.")
        // onDisabled runs when the last widget is removed, so the service is stopped outright
        // rather than told to disconnect.
        context.stopService(Intent(context, FHAppWidgetService::class.java))
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        MyLog.d("CalritecAppWidget.onAppWidgetOptionsChanged(), pid: ${Process.myPid()}, appWidgetId:$appWidgetId")
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // If the service is not running, starting it is left to refresh the widget. Otherwise only
        // the widget whose options changed is refreshed.
        if (!FHAppWidgetService.isServiceRunning) {
            MyLog.d("Received AppWidgetProvider.onAppWidgetOptionsChanged() call, but service not running. Starting service, unless we are manually disconnected.")
            FHAppWidgetService.startAppWidgetService(context, false)
        } else {
            FHAppWidgetService.updateWidgetFromExternal(appWidgetId)
        }
    }

    /**
     * Compared with intent.action in onReceive. Any other action string falls through to the
     * superclass.
     */
    companion object {
        const val INTENT_ACTION_BUBBLE_CLICKED = "bubbleClicked"
        const val INTENT_ACTION_RECONNECT = "reconnect"
    }
}
