package calritec.widget

import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Build
import android.os.Build.VERSION
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Process
import calritec.MyLog
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * The actual widget process. Handling of start / connection monitoring / shutdown.
 */
class FHAppWidgetService : Service(), NetworkChangeReceiver.Listener {

    /**
     * Set to true only by handleDisconnectIntent and reset in onStartCommand; while true,
     * updateWidgets, updateFromModel, both receivers, MyHandler and the notify functions skip
     * their work.
     */
    private var mServiceIsStopped: Boolean = false
    /**
     * True from WidgetController_Create in startCalritecConnection until WidgetController_Destroy
     * in onDestroy; it guards JNI calls so none reaches a controller that was never created.
     */
    private var mHasController: Boolean = false
    /**
     * Set in onCreate and nulled in onDestroy, after which updateWidgets returns early.
     */
    private var mAppWidgetManager: AppWidgetManager? = null
    /**
     * Identifies the CalritecAppWidget provider, used to ask the manager for every placed widget
     * id.
     */
    private var mAppWidgetsComponentName: ComponentName? = null
    private var mAppWidgetUpdater: AppWidgetUpdater? = null
    /**
     * Built at construction with this service as context, before onCreate; it is used only from
     * onStartCommand and setSysAPNameOnMainThread, once the service is attached.
     */
    private val mPersistentNotificationHelper: PersistentNotificationHelper = PersistentNotificationHelper(this)
    private var mNetworkChangeReceiver: NetworkChangeReceiver? = null
    /**
     * Holds the most recent ConnectivityInfo passed to onConnectivityUpdated.
     */
    private var mLastConnectivityInfo: NetworkChangeReceiver.ConnectivityInfo? = null
    /**
     * Remembers the channel serial whose click native code reported as failed in
     * notifyBubbleClicked, set just before a reconnect is requested.
     */
    private var mClickedBubbleChannelSerial: String? = null
    private var mScreenIsOff: Boolean = false

    /**
     * Runs once per service object, before onStartCommand. It registers three receivers that
     * onDestroy unregisters, so registration here and removal there must stay paired.
     */
    override fun onCreate() {
        super.onCreate()
        MyLog.LOG_TAG = WIDGET_LOG_TAG
        MyLog.setDebugFromFlags(this)
        MyLog.i("FHAppWidgetService pid: " + Process.myPid().toString())
        ConfigReader.loadConfig(this)
        mAppWidgetUpdater = AppWidgetUpdater(this)
        mAppWidgetManager = AppWidgetManager.getInstance(application)
        mAppWidgetsComponentName = ComponentName(application, CalritecAppWidget::class.java)

        // Registering this service as listener lets the receiver deliver changes to
        // onConnectivityUpdated, which forwards them to native code.
        mNetworkChangeReceiver = NetworkChangeReceiver().apply {
            addListener(this@FHAppWidgetService)
        }
        registerReceiver(mNetworkChangeReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        registerReceiver(mLanguageChangeReceiver, IntentFilter(Intent.ACTION_LOCALE_CHANGED))
        // Both screen actions share one filter, so a single receiver handles screen off and screen
        // on.
        val ifilter = IntentFilter()
        ifilter.addAction(Intent.ACTION_SCREEN_OFF)
        ifilter.addAction(Intent.ACTION_SCREEN_ON)
        registerReceiver(mScreenOnOffReceiver, ifilter)

    }

    /**
     * Receivers are unregistered first, the controller's state is stored before it is destroyed,
     * pending handler messages are dropped, and mInstance is cleared last so companion functions
     * stop finding this service.
     */
    override fun onDestroy() {
        super.onDestroy()
        MyLog.d("FHAppWidgetService.onDestroy()")
        if (mNetworkChangeReceiver != null) {
            unregisterReceiver(mNetworkChangeReceiver)
            mNetworkChangeReceiver?.removeListener(this)
            mNetworkChangeReceiver = null
        }
        unregisterReceiver(mLanguageChangeReceiver)
        unregisterReceiver(mScreenOnOffReceiver)
        // False when the first start was a disconnect intent, because then startCalritecConnection
        // never ran and there is no controller to store or destroy.
        if (mHasController) {
            MyLog.d("FHAppWidgetService.onDestroy(): Destroying WidgetController")
            CalritecJNI.WidgetController_StoreState()
            CalritecJNI.WidgetController_Destroy()
            mHasController = false
        }
        mAppWidgetManager = null
        // A null token removes every callback and message, cancelling a pending delayed
        // disconnect, bubble reset checks and queued native run requests whose pointer refers to
        // the controller destroyed above.
        mHandler.removeCallbacksAndMessages(null)
        mInstance = null
    }

    /**
     * Only started, never bound, so no binder is returned.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * The first call claims mInstance and either stops at once for a disconnect intent or brings
     * up the foreground notification and controller. Later calls on the running instance act only
     * on disconnect or connect actions; for example, a 'connect' intent to a running service just
     * clears the manual-disconnect flag and returns.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        MyLog.d("FHAppWidgetService.onStartCommand()")
        if (mInstance != null) {
            // There can be only one instance of the service.
            if (handleDisconnectIntent(intent)) return START_STICKY
            if (intent?.action == INTENT_ACTION_CONNECT) {
                MyLog.i("Received connect intent when service was already running. Ignoring intent, no need to start service.")
                saveManualDisconnectedStateToPreferences(false)
                return START_STICKY
            }
            MyLog.d("onStartCommand() called although service is already running. Ignoring.")
            // mInstance is cleared only in onDestroy, so a different non-null instance here means
            // two service objects overlap, which is treated as fatal.
            if (mInstance !== this) {
                val descr = "onStartCommand() error: mInstance!=this and mInstance!=null  -  mInstance=" + mInstance + ", this=" + this
                MyLog.e(descr)   // Complain
                throw RuntimeException("Internal error: mInstance!=this in onStartCommand()")
            }
            return START_STICKY     // Nothing to do
        }
        // Claimed before anything else, so any repeated start intent takes the branch above.
        mInstance = this
        // A first start with the disconnect action stops the service without creating the
        // controller or calling startForeground.
        if (handleDisconnectIntent(intent)) return START_STICKY
        if (intent?.action == INTENT_ACTION_CONNECT) {
            MyLog.i("Received connect intent, starting service.")
            saveManualDisconnectedStateToPreferences(false)
        }

        // The channel has to exist before startForeground posts the notification on Android O and
        // later.
        mPersistentNotificationHelper.createNotificationChannel()
        if (VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Matches startAppWidgetService, which uses startForegroundService on the same
            // versions; 40001 is passed as the notification id.
            startForeground(40001, mPersistentNotificationHelper.makeNotification())
        }
        // Reopens the guards checked by updateWidgets, the receivers and MyHandler before the
        // controller starts producing updates.
        mServiceIsStopped = false

        startCalritecConnection()
        updateWidgets()

        // START_STICKY is used for services that are explicitly started and stopped as needed.
        return START_STICKY
    }

    /**
     * Redraws every placed CalritecAppWidget through mAppWidgetUpdater. It returns without work
     * while stopping, after onDestroy has nulled the manager, or when no widget is placed; with
     * ids [3, 7] it calls updateWidget(3) and then updateWidget(7).
     */
    fun updateWidgets() {
        if (mServiceIsStopped) {
            MyLog.d("FHAppWidgetService.updateWidgets: Ignoring call, service is stopping.")
            return
        }
        val appWidgetManager = mAppWidgetManager ?: return
        val widgetIds = appWidgetManager.getAppWidgetIds(mAppWidgetsComponentName)
        if (widgetIds.isEmpty()) {
            return
        }
        for (widgetId in widgetIds) {
            updateWidget(widgetId)
        }
    }

    private fun updateWidget(widgetId: Int) {
        // The !! requires callers to run only while mAppWidgetManager is set, between onCreate and
        // onDestroy.
        mAppWidgetUpdater?.updateAppWidget(mAppWidgetManager!!, widgetId)
    }

    /**
     * Creates the native controller from the files directory path and the default locale's
     * language code (for example 'de'), both as byte arrays, then marks it present and requests
     * its state. The language is read only here, which is why the locale receiver restarts the
     * whole service.
     */
    private fun startCalritecConnection() {
        val language = Utils.stringToByteArray(Locale.getDefault().language)
        CalritecJNI.WidgetController_Create(Utils.stringToByteArray(filesDir.absolutePath), language)
        CalritecJNI.WidgetController_SetWidgetEnabledForPlatform(true)
        mHasController = true
        CalritecJNI.WidgetController_RequestState()
        val receiver = mNetworkChangeReceiver
        if (receiver != null) {
            // Pushes the current connectivity at once, so native code starts with network data
            // even before any connectivity broadcast arrives.
            val info = receiver.calculateConnectivityInfo(this)!!
            onConnectivityUpdated(info)
        }
        CalritecJNI.WidgetController_SetWidgetEnabledForPlatform(true)
    }

    /**
     * This method runs on the service's main (UI) thread because it accesses Android UI elements.
     * Should only be triggered from mHandler
     *
     * @param sysAPName The (non-zoned) name of the connected SysAP
     */
    fun setSysAPNameOnMainThread(sysAPName: String?) {
        // A null name becomes an empty string, so the helper never receives null.
        mPersistentNotificationHelper.setSysAPName(sysAPName ?: "")
    }

    /**
     * Stores the message in the updater, then redraws; while stopping, the updater still keeps the
     * message but updateWidgets draws nothing.
     */
    private fun showMessage(iconType: CalritecJNI.IconType, message: String, details: String, url: String) {
        mAppWidgetUpdater?.showMessage(iconType, message, details, url)
        updateWidgets()
    }

    private fun showBubblesView() {
        mAppWidgetUpdater?.showBubblesView()
        updateWidgets()
    }

    /**
     * Unlike showMessage, the stop check comes before the updater, so bubble states are not even
     * stored while stopping.
     */
    private fun updateFromModel(states: Array<ControlState>) {
        if (mServiceIsStopped) {
            MyLog.d("FHAppWidgetService.updateFromModel: Ignoring call, service is stopping.")
            return
        }
        mAppWidgetUpdater?.updateBubbleStates(states)
        updateWidgets()
    }

    /**
     * Called by the receiver for each change and once from startCalritecConnection; SSID and BSSID
     * are converted to byte arrays for JNI like the other strings here.
     */
    override fun onConnectivityUpdated(info: NetworkChangeReceiver.ConnectivityInfo) {
        mLastConnectivityInfo = info
        CalritecJNI.setConnectivityInfo(info.haveMobile, info.haveWifiOrEthernet, Utils.stringToByteArray(info.SSID), Utils.stringToByteArray(info.BSSID), info.isVPNActive)
    }

    /**
     * Screen off schedules MSG_DELAYED_DISCONNECT after DISCONNECT_DELAY_MS (5000 ms), which
     * disables the widget in native code. Screen on removes that message, so turning the screen
     * back on within 5 s disables nothing, and it re-enables the widget in either case.
     */
    private val mScreenOnOffReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            MyLog.d("ScreenOnOffReceiver.onReceive: $action")
            if (action == null) return
            if (mServiceIsStopped) {
                MyLog.d("ScreenOnOffReceiver.onReceive: Ignoring call, service is stopping.")
                return
            }
            if (Intent.ACTION_SCREEN_OFF == action) {
                mScreenIsOff = true
                mHandler.sendEmptyMessageDelayed(MyHandler.MSG_DELAYED_DISCONNECT, MyHandler.DISCONNECT_DELAY_MS.toLong())
            } else if (Intent.ACTION_SCREEN_ON == action) {
                mScreenIsOff = false
                mHandler.removeMessages(MyHandler.MSG_DELAYED_DISCONNECT)
                CalritecJNI.WidgetController_SetWidgetEnabledForPlatform(true)
            }
        }
    }

    /**
     * Any locale change stops and restarts the service, because the language only reaches native
     * code when the controller is created. Passing false means a stored manual disconnect prevents
     * the restart.
     */
    private val mLanguageChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            MyLog.d("LanguageChangeReceiver.onReceive: $action")
            if (action == null) return
            if (mServiceIsStopped) {
                MyLog.d("LanguageChangeReceiver.onReceive: Ignoring call, service is stopping.")
                return
            }
            if (Intent.ACTION_LOCALE_CHANGED == action) {
                MyLog.i("Received intent $action, restarting service.")
                stopService(Intent(this@FHAppWidgetService, FHAppWidgetService::class.java))
                startAppWidgetService(this@FHAppWidgetService, false)
            }
        }
    }

    /**
     * Handler() binds to the looper of the constructing thread; services are constructed on the
     * main thread, so posted messages run there.
     */
    private val mHandler = MyHandler(this)

    /**
     * Holds the service weakly so queued messages don't keep it reachable, and drops every message
     * once the service is gone or stopping.
     */
    private class MyHandler internal constructor(service: FHAppWidgetService) : Handler() {
        private val mService: WeakReference<FHAppWidgetService> = WeakReference(service)

       override fun handleMessage(msg: Message) {
            val service = mService.get() ?: return
            if (service.mServiceIsStopped) {
                MyLog.d("FHAppWidgetService.MyHandler.handleMessage: Ignoring call, service is stopping. msg.what=" + msg.what)
                return
            }
            when (msg.what) {
                MSG_RUN_EVENTS_ON_MAIN_THREAD -> {
                    MyLog.d("MSG_RUN_EVENTS_ON_MAIN_THREAD")
                    // Removing the other queued copies folds a burst of requests into one native
                    // run with this message's pointer.
                    removeMessages(MSG_RUN_EVENTS_ON_MAIN_THREAD)
                    val ptr = msg.obj
                    // Only a Long is accepted, which is how requestRunEventsOnMainThread boxes the
                    // pointer.
                    if (ptr is Long) {
                        if (service.mHasController) {
                            MyLog.d("calling CalritecJNI.RunEventsOnMainThread")
                            CalritecJNI.RunEventsOnMainThread(ptr)  // call JNI method
                        }
                    }
                }
                // notifyBubbleClicked posts the first check after 2500 ms. The same message is
                // reposted every RESET_SENDING_FLAG_CHECK_INTERVAL_MS (500 ms) while the updater
                // is missing or resetSendingDataAfterTimeout with the 2000 ms timeout returns
                // false.
                MSG_RESET_SENDING_FLAG_OF_STATELESS_CONTROL -> try {
                    val channelSerial = msg.obj as? String
                    // A null or empty serial ends the chain without a repost.
                    if (channelSerial.isNullOrEmpty()) {
                        return
                    }
                    val appWidgetUpdater = service.mAppWidgetUpdater
                    if (appWidgetUpdater == null || !appWidgetUpdater.resetSendingDataAfterTimeout(channelSerial, RESET_SENDING_FLAG_TIMEOUT_MS.toLong())) {
                        sendMessageDelayed(obtainMessage(MSG_RESET_SENDING_FLAG_OF_STATELESS_CONTROL, channelSerial), RESET_SENDING_FLAG_CHECK_INTERVAL_MS.toLong())
                    }
                } catch (e: ClassCastException) {
                    MyLog.e("Internal error in MSG_RESET_SENDING_FLAG_OF_STATELESS_CONTROL, exception: $e")
                }
                MSG_SET_SYSAP_NAME -> {
                    // setSysAPName always posts a non-null String, so the cast holds for messages
                    // sent there.
                    val sysAPName = msg.obj as String
                    service.setSysAPNameOnMainThread(sysAPName)
                }
                MSG_DELAYED_DISCONNECT -> {
                    // Clears queued duplicates, so several screen-off events disable the widget
                    // only once.
                    removeMessages(MSG_DELAYED_DISCONNECT)
                    if (service.mHasController) {
                        CalritecJNI.WidgetController_SetWidgetEnabledForPlatform(false)
                    }
                }
            }
        }

        // Message codes only need to differ from each other within this handler; the timing values
        // are milliseconds and are converted to Long where they are passed to sendMessageDelayed.
        companion object {
            const val MSG_RUN_EVENTS_ON_MAIN_THREAD = 1
            const val MSG_RESET_SENDING_FLAG_OF_STATELESS_CONTROL = 7
            const val RESET_SENDING_FLAG_TIMEOUT_MS = 2000    // 2s timeout
            const val RESET_SENDING_FLAG_CHECK_INTERVAL_MS = 500    // 0.5s check interval
            const val MSG_SET_SYSAP_NAME = 10
            const val MSG_DELAYED_DISCONNECT = 9
            const val DISCONNECT_DELAY_MS = 5000    // disconnect 5s after screen off
        }
    }

    /**
     * Handles the disconnect action on first and repeated starts alike: it persists the flag,
     * draws the disconnected view and stops the service. The redraw has to come before
     * mServiceIsStopped is set, because updateWidgets ignores calls once it is true.
     */
    private fun handleDisconnectIntent(intent: Intent?): Boolean {
        if (intent?.action == INTENT_ACTION_DISCONNECT) {
            MyLog.i("Received disconnect intent, stopping widget.")

            saveManualDisconnectedStateToPreferences(true)

            mAppWidgetUpdater?.showManualDisconnect()
            updateWidgets()

            mServiceIsStopped = true

            stopSelf()
            return true
        }
        return false
    }

    private fun saveManualDisconnectedStateToPreferences(isManualDisconnect: Boolean) {
        saveManualDisconnectedStateToPreferences(this, isManualDisconnect)
    }

    companion object {
        const val WIDGET_LOG_TAG = "f@h_widget"
        private var mInstance: FHAppWidgetService? = null
        /**
         * Non-null from the first onStartCommand until onDestroy, so it doubles as the running
         * check.
         */
        val instance: FHAppWidgetService?
            get() = mInstance
        val isServiceRunning: Boolean
            get() = instance != null
        /**
         * Throws if read while no instance is registered.
         */
        val applicationContextInstance: Context
            get() = mInstance!!.applicationContext

        /**
         * Called from freeathometask through JNI to update our app on main thread.
         * @param objectPtr A void* pointer to the C++ WidgetController object
         */
        fun requestRunEventsOnMainThread(objectPtr: Long) {
            MyLog.d("FHAppWidgetService.requestRunEventsOnMainThread()")
            // Callable from any thread; posting to mHandler moves the work to the main thread, and
            // nothing happens when no service is running.
            val s = instance ?: return
            // The pointer is boxed into msg.obj as a Long; the handler does not read arg1 and
            // arg2.
            s.mHandler.sendMessage(s.mHandler.obtainMessage(MyHandler.MSG_RUN_EVENTS_ON_MAIN_THREAD, 0, 0, objectPtr))
        }

        fun cancelRunEventsOnMainThread() {
            MyLog.d("FHAppWidgetService.cancelRunEventsOnMainThread()")
            val s = instance ?: return
            // Drops only pending run requests; one already executing is not interrupted.
            s.mHandler.removeMessages(MyHandler.MSG_RUN_EVENTS_ON_MAIN_THREAD)
        }

        /**
         * Request widget update from external class.
         */
        fun updateWidgetFromExternal(appWidgetId: Int) {
            val s = instance ?: return
            s.updateWidget(appWidgetId)
        }

        /**
         * The guards run in order (instance, controller, stop flag), and the first that fails
         * aborts. When setSendingData returns true, a reset check is scheduled 2500 ms later, then
         * the widgets redraw before the click reaches native code.
         */
        fun notifyBubbleClicked(channelSerial: String) {
            val service = instance
            if (service == null) {
                MyLog.e("notifyBubbleClicked: null service")
                return
            }
            if (!service.mHasController) {
                MyLog.e("notifyBubbleClicked: have no controller")
                return
            }
            if (service.mServiceIsStopped) {
                MyLog.d("FHAppWidgetService.notifyBubbleClicked: Ignoring call, service is stopping.")
                return
            }
            MyLog.d("notifyBubbleClicked for channelSerial $channelSerial")
            // handle stateless bubbles
            val updater = service.mAppWidgetUpdater
            if (updater != null && updater.setSendingData(channelSerial, true)) {
                service.mHandler.sendMessageDelayed(
                        service.mHandler.obtainMessage(MyHandler.MSG_RESET_SENDING_FLAG_OF_STATELESS_CONTROL, channelSerial),
                        2500L)
            }
            service.updateWidgets()

            // On failure the serial is remembered and the widget is re-enabled for the platform,
            // the same call used on screen on and in notifyWantReconnect.
            val ok = CalritecJNI.widgetBubbleClicked(Utils.stringToByteArray(channelSerial))
            if (!ok) {
                MyLog.i("widgetBubbleClicked() reported failure for channelSerial $channelSerial attempting reconnect")
                service.mClickedBubbleChannelSerial = channelSerial
                CalritecJNI.WidgetController_SetWidgetEnabledForPlatform(true)
            }
        }

        /**
         * Applies the same three guards as notifyBubbleClicked before re-enabling the widget.
         */
        fun notifyWantReconnect() {
            val service = instance
            if (service == null) {
                MyLog.e("notifyWantReconnect: null service")
                return
            }
            if (!service.mHasController) {
                MyLog.e("notifyWantReconnect: have no controller")
                return
            }
            if (service.mServiceIsStopped) {
                MyLog.d("FHAppWidgetService.notifyWantReconnect: Ignoring call, service is stopping.")
                return
            }
            MyLog.d("notifyWantReconnect")
            CalritecJNI.WidgetController_SetWidgetEnabledForPlatform(true)
        }

        /**
         * The name reaches the notification only once the main thread handles MSG_SET_SYSAP_NAME;
         * null is replaced by an empty string before posting.
         */
        fun setSysAPName(sysAPName: String?) {
            val s = instance ?: return
            MyLog.d("FHAppWidgetService.setSysAPName(): $sysAPName")
            s.mHandler.sendMessage(s.mHandler.obtainMessage(MyHandler.MSG_SET_SYSAP_NAME, 0, 0, sysAPName
                    ?: ""))
        }

        /**
         * Called via JNI from freeathometask on platform layer when "msgbox" data is received.
         */
        fun showMessage(iconType: CalritecJNI.IconType, message: String, details: String, url: String) {
            // Forwards to the instance method and is dropped when no service is running.
            val s = instance ?: return
            s.showMessage(iconType, message, details, url)
        }

        /**
         * Called via JNI from freeathometask on platform layer when callback returns in "inactive" state of requesting state from platform object.
         */
        fun showBubblesView() {
            val s = instance ?: return
            s.showBubblesView()
        }

        /**
         * Called via JNI from freeathometask on platform layer when channel data is received.
         */
        fun updateFromModel(states: Array<ControlState>) {
            // Dropped when no service is running; the instance method also drops it while
            // stopping.
            val s = instance ?: return
            s.updateFromModel(states)
        }

        /**
         * Starts the widget service handling the calritec connection. Note that it does not actually
         * start the connection immediately. Instead, the service goes to foreground state and initializes
         * JNI/C++ code. Actual connectivity is initiated through JNI from within native code later on.
         *
         * @param context                       The context from which the service should be started.
         * @param ignoreManualDisconnectState   If set to true, even stored manual disconnect state is
         *                                      ignored and service startup is triggered in any case.
         * @return                              True when service was started, otherwise false.
         */
        fun startAppWidgetService(context: Context, ignoreManualDisconnectState: Boolean): Boolean {
            // Returns false without starting when the stored flag is set and not ignored, or when
            // the start call throws IllegalStateException.
            MyLog.d("startAppWidgetService(), ignoreManualDisconnectState=$ignoreManualDisconnectState")
            // With the flag stored as true, calling with false returns false while calling with
            // true proceeds; the flag is not cleared here, and onStartCommand clears it only for a
            // connect intent.
            if (!ignoreManualDisconnectState && getWidgetSharedPreferences(context).getBoolean(PREFERENCES_IS_MANUAL_DISCONNECT, false)) {
                MyLog.d("Received startAppWidgetService() with ignoreManualDisconnectState=false, but we are in manual disconnected state. Ignoring start request.")
                return false
            }
            val appWidgetServiceIntent = Intent(context, FHAppWidgetService::class.java)
            try {
                // On O and later, a service started this way has to call startForeground, which
                // onStartCommand does.
                if (VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(appWidgetServiceIntent)
                } else {
                    context.startService(appWidgetServiceIntent)
                }
            } catch (exception: IllegalStateException) {
                MyLog.e("Failed starting appwidget service, exception: $exception")
                return false
            }
            return true
        }

        /**
         * Updates app widgets without starting the widget service, i.e. without establishing an
         * active connection to calritec. This way is intended to be used for updating displayed
         * data of *manually disconnected* widgets only. See also method startAppWidgetService().
         *
         * @param context           The context from which this method is called, typically from within
         *                          onUpdate() method of CalritecAppWidget.
         * @param appWidgetManager  The AppWidgetManager object to call update on.
         * @param appWidgetIds      A list of current appWidgetIDs.
         */
        fun updateAppWidgetsWithoutServiceStartupInManualDisconnectState(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
            // Works without a running service by using a fresh AppWidgetUpdater;
            // showManualDisconnect is called on it before each widget id is updated.
            MyLog.i("Triggering update of manually disconnected appwidgets without service startup")
            val appWidgetUpdater = AppWidgetUpdater(context)
            appWidgetUpdater.showManualDisconnect()
            for (appWidgetId in appWidgetIds) {
                AppWidgetUpdater.updateAppWidgetWithoutServiceStartupInManualDisconnectState(context, appWidgetManager, appWidgetId)
            }
        }


        /**
         * The preference file and key holding the manual-disconnect flag; a missing key reads as
         * false, meaning not manually disconnected.
         */
        private const val WIDGET_SHARED_PREFERENCES_NAME = "widgetprefs"
        private const val PREFERENCES_IS_MANUAL_DISCONNECT = "isManualDisconnect"

        fun saveManualDisconnectedStateToPreferences(context: Context, isManualDisconnect: Boolean) {
            MyLog.d("FHAppWidgetService.saveManualDisconnectedStateToPreferences, isManualDisconnect=$isManualDisconnect")
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            val ed = getWidgetSharedPreferences(context).edit()
            ed.putBoolean(PREFERENCES_IS_MANUAL_DISCONNECT, isManualDisconnect)
            ed.apply()
        }

        fun getWidgetSharedPreferences(context: Context): SharedPreferences {
            // MODE_PRIVATE keeps the file readable only by this app.
            return context.getSharedPreferences(WIDGET_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        }

        /**
         * Action strings compared in onStartCommand and handleDisconnectIntent; a start intent
         * with any other action just starts the service normally.
         */
        const val INTENT_ACTION_CONNECT = "connect"
        const val INTENT_ACTION_DISCONNECT = "disconnect"

        init {
            // The companion init runs when the class is first initialized, so the tag and native
            // library are set up before onCreate and before CalritecJNI calls made from here.
            MyLog.LOG_TAG = WIDGET_LOG_TAG
            // SUPPORTED_ABIS lists the preferred ABI first, and the first library that links wins.
            // If none loads, nothing is thrown here and later CalritecJNI calls fail instead.
            for (abi in Build.SUPPORTED_ABIS) {
                try {
                    // Each attempt uses a name built from one ABI, such as
                    // fhwidgetservice_arm64-v8a.
                    System.loadLibrary("fhwidgetservice_$abi")
                    MyLog.d("FHAppWidgetService: using abi $abi")
                    break
                } catch (e: UnsatisfiedLinkError) {
                    MyLog.d("FHAppWidgetService: not using abi $abi")
                }
            }
        }
    }
}
