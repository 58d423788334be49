/*
 * Builds the home-screen widget's RemoteViews from a list of ControlState bubbles and a display
 * mode, and pushes them to AppWidgetManager. Callers feed data through updateBubbleStates and pick
 * a mode with showMessage, showManualDisconnect or showBubblesView. updateAppWidget then builds a
 * landscape and a portrait variant: calculateGridSize sizes each one,
 * makeRemoteViewsForLandscapeOrPortrait decides the overlay, and updateViewWithControls fills the
 * grid. setSendingData and resetSendingDataAfterTimeout toggle per-bubble sending flags held in an
 * array that runs parallel to mStates. Every PendingIntent takes its request code from one counter
 * in the companion object, which all instances share.
 */
package calritec.widget

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews

import com.zenrevo.freeathomeflex.R

import calritec.MyLog

import org.qtproject.qt5.android.bindings.QtActivity

import kotlin.math.max
import kotlin.math.roundToInt

class AppWidgetUpdater(private val mContext: Context) {
    init {
        // Runs during construction, before any of the ConfigReader lookups made while building
        // views; each of those lookups passes this same context.
        ConfigReader.loadConfig(mContext)
    }

    // Current state of each bubble button, in display order. Replaced whenever the data points
    // get updated.
    private var mStates = arrayOf<ControlState>()

    // Keeps animation status of all controls. Tracked by index in the mStates array
    private class BubbleAnimationState {
        // Set by setSendingData, and cleared by updateBubbleStates when the pending write changes
        // or by resetSendingDataAfterTimeout once the timeout has passed.
        var mIsSending = false
        // SystemClock.uptimeMillis() of the last setSendingData call, or 0 after
        // updateBubbleStates stops the animation. resetSendingDataAfterTimeout compares this value
        // plus the timeout against the current uptime.
        var mIsSendingTimestamp = 0L
        var mSendingFrame = 0 // Reset to 0 whenever mIsSending changes from false -> true
    }

    /**
     * Index i here describes mStates[i]. updateBubbleStates keeps both arrays the same length, and
     * setSendingData and resetSendingDataAfterTimeout rely on that when they index this array by a
     * position found in mStates.
     */
    private var mAnimationStates = arrayOf<BubbleAnimationState>()

    /**
     * Replaces the bubble list and decides whether the per-bubble animation objects can be kept.
     * It keeps them only when the old and new lists have the same serials in the same order.
     * Example: the current list is [A, B] and the new one is [A, C]; index 1 mismatches and every
     * bubble gets a fresh, non-sending animation state. If the new list is [A, B] and only B's
     * mNextValueToWrite changed, A keeps animating while B's sending flag is cleared.
     */
    fun updateBubbleStates(states: Array<ControlState>) {
        // First, if the new data points we got contain the same channel serials, we can update
        // them, but still display the animation. Otherwise, we create new bubbles.
        var createNewStates = false
        // On the first call mStates is empty, so no comparison happens and createNewStates stays
        // false. The length check at the end still allocates the animation array.
        if (mStates.isNotEmpty()) {
            if (mStates.size != states.size) {
                createNewStates = true
            } else {
                // The loop does not stop at the first mismatch, so every differing index is
                // logged.
                for (i in mStates.indices) {
                    if (mStates[i].mChannelSerial != states[i].mChannelSerial) {
                        MyLog.i("AppWidgetUpdater.updateBubbleStates(): new states array contents mismatch: Have serial ${states[i].mChannelSerial} at index $i, expected ${mStates[i].mChannelSerial}")
                        createNewStates = true
                    }
                }
            }
        }

        // Stop animation of individual controls that are currently in animation
        if (!createNewStates && mAnimationStates.size == states.size) {
            // Comparing old and new entries by index is only meaningful here because the guard
            // guarantees equal serial order and equal lengths.
            for (i in mAnimationStates.indices) {
                // Stop a control's animation if the data point or value it is about to write
                // has changed.
                if (mAnimationStates[i].mIsSending) {
                    // A change in either the target data point or the value counts as a new write,
                    // so the running animation no longer reflects it.
                    if (mStates[i].mNextDataPointToWriteTo != states[i].mNextDataPointToWriteTo
                        || mStates[i].mNextValueToWrite != states[i].mNextValueToWrite
                    ) {
                        MyLog.d("Control $i was updated, stopping animation.")
                        // mSendingFrame is left alone; setSendingData resets it to 0 the next time
                        // this bubble starts sending.
                        mAnimationStates[i].mIsSending = false
                        mAnimationStates[i].mIsSendingTimestamp = 0L
                    }
                }
            }
        }

        // Assigned only after the comparisons above, which still need the old array.
        mStates = states

        // New objects start with mIsSending false and timestamp 0. When serials and length are
        // unchanged, the existing objects survive, so animations running on untouched bubbles
        // continue.
        if (createNewStates || mAnimationStates.size != states.size) {
            mAnimationStates = Array(states.size) { BubbleAnimationState() }
        }
    }

    /**
     * Recomputes both orientation layouts on every call from the size range the host reports, then
     * hands both to the manager in one RemoteViews. The system picks the variant that matches the
     * current orientation.
     */
    fun updateAppWidget(
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
    ) {
        // Read the size range of the widget; max width / min height is used for landscape,
        // min width / max height for portrait
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        // The host reports sizes in dp. Bundle.getInt yields 0 for a missing key, and
        // calculateGridSize still clamps the result to at least one row and one column.
        val widthMinDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val widthMaxDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
        val heightMinDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        val heightMaxDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)

        // Landscape pairs the widest reported width with the smallest height; portrait below uses
        // the opposite pair.
        val landscapeRemoteViews =
            makeRemoteViewsForLandscapeOrPortrait(
                calculateGridSize(widthMaxDp, heightMinDp, ConfigReader.controlFrameSize(mContext)),
            )
        val portraitRemoteViews =
            makeRemoteViewsForLandscapeOrPortrait(
                calculateGridSize(widthMinDp, heightMaxDp, ConfigReader.controlFrameSize(mContext)),
            )

        // Landscape display -> landscapeRemoteViews
        // Portrait display -> portraitRemoteViews
        val views = RemoteViews(landscapeRemoteViews, portraitRemoteViews)

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Works out how many bubble cells fit into the area left after the header and margins. Example
     * with density 1: the widget is 250×180 dp, the side margins total 10, the header is 40 and
     * the top/bottom margins total 10. The grid is then 240×130 dp. With 60×60 dp frames there are
     * 240/55 = 4 columns and 130/55 = 2 rows, and the corrected cell size is 60×65 dp.
     */
    private fun calculateGridSize(
        widgetWidthDp: Int,
        widgetHeightDp: Int,
        controlFrameSize: ControlFrameSizeConfig,
    ): GridSize {
        // getDimension returns pixels. Dividing by density converts to dp and toInt truncates, so
        // 53 px at density 1.5 gives 35 dp.
        val headerWithMarginsHeightDp =
            (
                mContext.resources.getDimension(R.dimen.appwidget_header_height_with_margins)
                    / mContext.resources.displayMetrics.density
            ).toInt()
        // The resource holds half a margin; doubling it covers both edges. The same holds for the
        // left/right value below.
        val topBottomMarginDp =
            (
                mContext.resources.getDimension(R.dimen.appwidget_controlframe_topbottom_half_margin) * 2
                    / mContext.resources.displayMetrics.density
            ).toInt()
        val leftRightMarginDp =
            (
                mContext.resources.getDimension(R.dimen.appwidget_controlframe_leftright_half_margin) * 2
                    / mContext.resources.displayMetrics.density
            ).toInt()

        // Width loses only the side margins, while height also loses the header.
        val gridWidthDp = widgetWidthDp - leftRightMarginDp
        val gridHeightDp = widgetHeightDp - headerWithMarginsHeightDp - topBottomMarginDp

        // The configured tier selects the frame height here and the width below; the same tier
        // later picks the bubble background in updateViewWithControls.
        val controlFrameHeight =
            when (controlFrameSize) {
                ControlFrameSizeConfig.VerySmall -> {
                    mContext.resources.getDimension(R.dimen.appwidget_controlframe_height_very_small)
                }

                ControlFrameSizeConfig.Small -> {
                    mContext.resources.getDimension(R.dimen.appwidget_controlframe_height_small)
                }

                ControlFrameSizeConfig.Normal -> {
                    mContext.resources.getDimension(R.dimen.appwidget_controlframe_height_normal)
                }
            }

        val controlFrameWidth =
            when (controlFrameSize) {
                ControlFrameSizeConfig.VerySmall -> {
                    mContext.resources.getDimension(R.dimen.appwidget_controlframe_width_very_small)
                }

                ControlFrameSizeConfig.Small -> {
                    mContext.resources.getDimension(R.dimen.appwidget_controlframe_width_small)
                }

                ControlFrameSizeConfig.Normal -> {
                    mContext.resources.getDimension(R.dimen.appwidget_controlframe_width_normal)
                }
            }

        val cellHeightDp =
            (controlFrameHeight / mContext.resources.displayMetrics.density).toInt()
        val cellWidthDp =
            (controlFrameWidth / mContext.resources.displayMetrics.density).toInt()

        // Integer division floors the count, and max keeps at least one cell even when the grid is
        // narrower than a frame or its size came out as 0 or negative.
        val columns = max(gridWidthDp / (cellWidthDp - 5), 1)
        val rows = max(gridHeightDp / (cellHeightDp - 5), 1)

        // The corrected sizes spread the whole grid evenly across the chosen count. They are
        // logged and stored in GridSize, but view building only reads rows, columns and
        // sizeConfig.
        val cellWidthDpCorrected = gridWidthDp / columns
        val cellHeightDpCorrected = gridHeightDp / rows

        MyLog.d(
            "Have controlFrameWidthSizeDp=($cellWidthDp, $cellHeightDp), widgetSizeDp=($widgetWidthDp, $widgetHeightDp), headerWithMarginsHeightDp=$headerWithMarginsHeightDp, topBottomMarginDp=$topBottomMarginDp, leftRightMarginDp=$leftRightMarginDp, cellSizeDp=($cellWidthDpCorrected, $cellHeightDpCorrected), rows=$rows, columns=$columns",
        )

        return GridSize(
            widgetWidthDp,
            widgetHeightDp,
            gridWidthDp,
            gridHeightDp,
            cellWidthDpCorrected,
            cellHeightDpCorrected,
            rows,
            columns,
            controlFrameSize,
        )
    }

    /**
     * Result of calculateGridSize; every size field is in dp.
     */
    internal data class GridSize(
        val widgetWidthDp: Int,
        val widgetHeightDp: Int,
        val gridWidthDp: Int,
        val gridHeightDp: Int,
        val cellWidthDp: Int,
        val cellHeightDp: Int,
        val rows: Int,
        val columns: Int,
        val sizeConfig: ControlFrameSizeConfig,
    )

    /**
     * Size tiers for control frames. Each tier selects a height and width dimension in
     * calculateGridSize and a background drawable in updateViewWithControls;
     * ConfigReader.controlFrameSize supplies the active tier.
     */
    enum class ControlFrameSizeConfig {
        VerySmall,
        Small,
        Normal,
    }

    /**
     * Builds one orientation's tree from the shared display state. NotInitialized returns a
     * throbber only. Every other state first adds the bubble grid, then a when over mDisplayState
     * fills MessageOverlayVisibility, and the final block applies it to the overlay views.
     * gridSize is dereferenced with !! after the NotInitialized early return, so callers must pass
     * a non-null size in every other state.
     */
    private fun makeRemoteViewsForLandscapeOrPortrait(gridSize: GridSize?): RemoteViews {
        val topRemoteViews = RemoteViews(mContext.packageName, R.layout.calritec_appwidget)

        // Queued before anything is added, so any children the layout already has in
        // mainContentLayout are cleared before the throbber or the rows go in.
        topRemoteViews.removeAllViews(R.id.mainContentLayout)

        // In debug mode the header text is replaced with a longer label; otherwise the layout's
        // own header text stays.
        if (ConfigReader.isDebugMode(mContext)) {
            val sbWidgetHeader =
                mContext.getString(R.string.appwidget_header) + " (Google Play, Acme, vv2.2.1-14)"
            topRemoteViews.setTextViewText(R.id.header, sbWidgetHeader)
        }

        // The early return skips the grid, the overlay settings and all click intents; the message
        // overlay is simply made invisible.
        if (mDisplayState == DisplayState.NotInitialized) {
            // If widget has not been initialized, display the initializing throbber
            MyLog.d("Widget is still initializing")
            topRemoteViews.setViewVisibility(R.id.messageOverlay, View.INVISIBLE)

            val throbberView =
                RemoteViews(mContext.packageName, R.layout.appwidget_initializing)
            throbberView.setTextViewText(R.id.initializingText, Utils.tr("Initialization..."))
            topRemoteViews.addView(R.id.mainContentLayout, throbberView)
            topRemoteViews.setViewVisibility(R.id.mainContentLayout, View.VISIBLE)

            return topRemoteViews
        }

        // Always show bubble grid.
        topRemoteViews.setViewVisibility(R.id.mainContentLayout, View.VISIBLE)
        // Rows are added before the mode switch, so the grid exists even when a later branch hides
        // or disables it. Bubble clicks are wired only in ShowBubbles, because the last argument
        // is false in every other state.
        updateViewWithControls(
            gridSize!!.rows,
            gridSize.columns,
            topRemoteViews,
            mDisplayState == DisplayState.ShowBubbles,
            gridSize.sizeConfig,
        )

        // In some cases, show a message on top of a dark overlay. The user can click on the message
        // to take an action (connect, configure, ...).

        data class MessageOverlayVisibility(
            var showOverlay: Boolean = false,
            var showConnectButton: Boolean = false,
            var icon: Int = 0,
            var showBusyIndicator: Boolean = false,
            var messageText: String = "",
            var detailsText: String? = null,
            var connectButtonText: String? = null,
            var connectButtonIntent: PendingIntent? = null,
            var widgetIntent: PendingIntent? = null,
        )

        // Each branch below fills only the fields it needs; the rest keep their defaults, such as
        // a null connect button and a null widget intent.
        val msgVis = MessageOverlayVisibility()
        val showBubbleGrid: Boolean
        var enableBubbleGrid: Boolean

        // The when covers every DisplayState, so showBubbleGrid, a val, is assigned exactly once
        // on every path.
        when (mDisplayState) {
            DisplayState.NotInitialized, DisplayState.ShowBubbles -> {
                showBubbleGrid = true
                enableBubbleGrid = true
                // No overlay is configured in this branch, and the connect button is hidden
                // explicitly.
                topRemoteViews.setViewVisibility(R.id.connectButton, View.GONE)
                topRemoteViews.setBoolean(R.id.mainContentLayout, "setEnabled", true)
            }

            DisplayState.ShowMessage -> {
                // The grid stays visible under the overlay only when there are bubbles to show;
                // with an empty list the area is made invisible.
                showBubbleGrid = mStates.isNotEmpty()
                enableBubbleGrid = false
                msgVis.showOverlay = true
                // Throbber maps to 0. The overlay code below reads 0 as no image, while
                // showBusyIndicator shows the spinner instead.
                msgVis.icon =
                    when (mIconType) {
                        CalritecJNI.IconType.Info -> {
                            R.drawable.widget_13_003_info
                        }

                        CalritecJNI.IconType.Error -> {
                            R.drawable.widget_13_002_warning
                        }

                        CalritecJNI.IconType.Throbber -> {
                            0
                        }
                    }
                msgVis.showBusyIndicator = (mIconType == CalritecJNI.IconType.Throbber)
                msgVis.messageText = mMessage
                msgVis.detailsText = mMessageDetails
                // A non-empty URL parameter makes a tap on the widget open the app with that
                // parameter; otherwise a tap sends the reconnect broadcast to CalritecAppWidget.
                msgVis.widgetIntent =
                    if (!mAppIntentUrlParam.isEmpty()) {
                        makeLaunchIntent(mAppIntentUrlParam)
                    } else {
                        makeReconnectIntent()
                    }
            }

            // The grid stays visible but disabled behind the overlay, with a connect button that
            // starts the widget service. No widget-wide click intent and no details text are set
            // here.
            DisplayState.ManualDisconnect -> {
                MyLog.d("Displaying state ManualDisconnect")
                showBubbleGrid = true
                enableBubbleGrid = false
                msgVis.showOverlay = true
                msgVis.icon = R.drawable.widget_13_003_info
                msgVis.messageText = Utils.tr("Widget is disconnected")
                msgVis.connectButtonText =
                    Utils.tr("Connect", "Button displayed when widget is disconnected")
                msgVis.connectButtonIntent = makeConnectIntent(mContext)
            }
        }

        // Apply configuration (hide/show grid and wait overlay)
        topRemoteViews.setBoolean(R.id.mainContentLayout, "setEnabled", enableBubbleGrid)
        // This visibility overrides the VISIBLE set before updateViewWithControls, because
        // RemoteViews applies its actions in the order they were queued.
        topRemoteViews.setViewVisibility(
            R.id.mainContentLayout,
            if (showBubbleGrid) View.VISIBLE else View.INVISIBLE,
        )

        // Each overlay child receives an explicit visibility on every path, so the outcome does
        // not depend on the layout's defaults.
        if (msgVis.showOverlay) {
            topRemoteViews.setViewVisibility(R.id.messageOverlay, View.VISIBLE)
            topRemoteViews.setTextViewText(R.id.messageText, msgVis.messageText)
            topRemoteViews.setViewVisibility(R.id.messageText, View.VISIBLE)

            // The busy indicator takes priority over any icon; the two are never shown together.
            if (msgVis.showBusyIndicator) {
                MyLog.d("showing busy indicator")
                topRemoteViews.setViewVisibility(R.id.messageTextIcon, View.GONE)
                topRemoteViews.setViewVisibility(R.id.messageBusyIndicator, View.VISIBLE)
            } else if (msgVis.icon != 0) {
                topRemoteViews.setImageViewResource(R.id.messageTextIcon, msgVis.icon)
                topRemoteViews.setViewVisibility(R.id.messageTextIcon, View.VISIBLE)
                topRemoteViews.setViewVisibility(R.id.messageBusyIndicator, View.GONE)
            } else {
                topRemoteViews.setViewVisibility(R.id.messageTextIcon, View.GONE)
                topRemoteViews.setViewVisibility(R.id.messageBusyIndicator, View.GONE)
            }

            // ShowMessage always passes the stored details string, so only ManualDisconnect, which
            // leaves this null, reaches the hidden branch.
            if (msgVis.detailsText != null) {
                topRemoteViews.setTextViewText(R.id.messageTextDetails, msgVis.detailsText)
                topRemoteViews.setViewVisibility(R.id.messageTextDetails, View.VISIBLE)
            } else {
                topRemoteViews.setViewVisibility(R.id.messageTextDetails, View.GONE)
            }

            // Both the text and the intent are required; of the branches above, only
            // ManualDisconnect sets them.
            if (msgVis.connectButtonText != null && msgVis.connectButtonIntent != null) {
                topRemoteViews.setTextViewText(R.id.connectButton, msgVis.connectButtonText)
                topRemoteViews.setOnClickPendingIntent(
                    R.id.connectButton,
                    msgVis.connectButtonIntent,
                )
                topRemoteViews.setViewVisibility(R.id.connectButton, View.VISIBLE)
            } else {
                topRemoteViews.setViewVisibility(R.id.connectButton, View.GONE)
            }

            // The click goes on the top layout, so the whole widget acts as one button. When no
            // intent was set, no click handler is added.
            if (msgVis.widgetIntent != null) {
                topRemoteViews.setOnClickPendingIntent(R.id.appwidgetTopLayout, msgVis.widgetIntent)
            }
        } else {
            topRemoteViews.setViewVisibility(R.id.messageOverlay, View.GONE)
        }

        return topRemoteViews
    }

    /**
     * Fills rows × columns cells in row-major order and takes states in sequence. States beyond
     * rows × columns are not drawn, and cells beyond the state count stay as empty containers.
     * Example: 5 states in a 2×3 grid give row 0 states 0–2, and row 1 states 3–4 plus one empty
     * cell.
     */
    private fun updateViewWithControls(
        rows: Int,
        columns: Int,
        topRemoteViews: RemoteViews,
        enableControlFrames: Boolean,
        controlFrameSize: ControlFrameSizeConfig,
    ) {
        var stateIdx = 0
        for (rowIdx in 0 until rows) {
            // Get a handle for every row of buttons
            val rowsRemoteViews = RemoteViews(mContext.packageName, R.layout.appwidget_row)

            for (colIdx in 0 until columns) {
                // Create a new view of type "appwidget_cf_container.xml" for every column
                val containerRemoteViews =
                    RemoteViews(mContext.packageName, R.layout.appwidget_cf_container)
                // The container joins the row before it is filled, so a cell is kept even when no
                // button is added. This preserves column alignment.
                rowsRemoteViews.addView(R.id.rowLayout, containerRemoteViews)

                // And then fill with a control, when there is a control for this position
                if (stateIdx < mStates.size) {
                    // stateIdx advances before the null check, so a state without a serial still
                    // uses up its cell and leaves it empty.
                    val currentState = mStates[stateIdx++]
                    if (currentState.mChannelSerial == null) {
                        MyLog.e("Invalid null channel serial for state ${stateIdx - 1}")
                        continue
                    }
                    val cfButtonRemoteViews =
                        RemoteViews(mContext.packageName, R.layout.appwidget_cf_button)

                    // Register onClick listeners for every button. The broadcast intent carries
                    // the channel serial of the clicked control.
                    val actionIntent =
                        Intent(mContext, CalritecAppWidget::class.java)
                    // CalritecAppWidget receives this action with the channelSerial extra. Android
                    // ignores extras when matching PendingIntents, so the distinct request code is
                    // what keeps each bubble's serial from being replaced by another's.
                    actionIntent.action = CalritecAppWidget.INTENT_ACTION_BUBBLE_CLICKED
                    actionIntent.putExtra("channelSerial", currentState.mChannelSerial)

                    // Only enable the control frame when the grid should be displayed in
                    // interactive mode
                    if (enableControlFrames && currentState.mIsEnabled) {
                        // Set grid button functionality
                        cfButtonRemoteViews.setOnClickPendingIntent(
                            R.id.button,
                            PendingIntent.getBroadcast(
                                mContext,
                                mRequestCodeCounter,
                                actionIntent,
                                PendingIntent.FLAG_IMMUTABLE,
                            ),
                        )
                    }
                    // The counter advances for every drawn control, whether or not a click intent
                    // was created for it.
                    mRequestCodeCounter++

                    cfButtonRemoteViews.setTextViewText(
                        R.id.textView,
                        currentState.mDisplayName,
                    )

                    // Disabled controls are drawn mostly transparent
                    val colorFactor = if (currentState.mIsEnabled) 1.0f else 0.15f
                    // The mask keeps the top byte of the ARGB color and ushr moves it down to the
                    // 0–255 range. Example: alpha 128 on a disabled control gives 128 × 0.15 =
                    // 19.2, which rounds to 19.
                    val iconAlphaMixedIn =
                        ((currentState.mIconColor and -0x1000000 ushr 24) * colorFactor).roundToInt()
                    // 255 for enabled controls; 255 × 0.15 = 38.25 rounds to 38 for disabled ones.
                    val overlayAlphaMixedIn = (255.0f * colorFactor).roundToInt()

                    // Update icon with icon from config
                    if (currentState.mIconName != null) {
                        // getIdentifier returns 0 when no drawable has this name, and then the
                        // icon is made fully transparent instead of being set.
                        val fullIconResourceId =
                            mContext.resources.getIdentifier(
                                currentState.mIconName,
                                "drawable",
                                mContext.packageName,
                            )
                        if (fullIconResourceId != 0) {
                            cfButtonRemoteViews.setImageViewResource(
                                R.id.icon,
                                fullIconResourceId,
                            )
                            // The full ARGB color goes to setColorFilter, and its alpha, scaled
                            // for disabled controls, goes to setImageAlpha.
                            cfButtonRemoteViews.setInt(
                                R.id.icon,
                                "setColorFilter",
                                currentState.mIconColor,
                            )
                            cfButtonRemoteViews.setInt(
                                R.id.icon,
                                "setImageAlpha",
                                iconAlphaMixedIn,
                            )
                        } else {
                            MyLog.w("Did not find resource with name ${currentState.mIconName}")
                            cfButtonRemoteViews.setInt(R.id.icon, "setImageAlpha", 0)
                        }
                    } else {
                        // Without a configured name the icon's image source is left unchanged and
                        // only the scaled alpha is applied.
                        cfButtonRemoteViews.setInt(R.id.icon, "setImageAlpha", iconAlphaMixedIn)
                    }

                    // Update overlay icon
                    cfButtonRemoteViews.setInt(
                        R.id.overlayIcon,
                        "setImageAlpha",
                        overlayAlphaMixedIn,
                    )
                    // The overlay is drawn only with a non-empty name and a non-zero alpha. When
                    // it is drawn, the setImageAlpha with this unscaled value is queued after the
                    // scaled one above, so this value is the one applied.
                    val overlayAlpha = currentState.mOverlayColor and -0x1000000 ushr 24
                    if (currentState.mOverlayName != null && currentState.mOverlayName.isNotEmpty() && overlayAlpha > 0) {
                        val fullIconResourceId =
                            mContext.resources.getIdentifier(
                                currentState.mOverlayName,
                                "drawable",
                                mContext.packageName,
                            )
                        if (fullIconResourceId != 0) {
                            cfButtonRemoteViews.setViewVisibility(
                                R.id.overlayIcon,
                                View.VISIBLE,
                            )
                            cfButtonRemoteViews.setImageViewResource(
                                R.id.overlayIcon,
                                fullIconResourceId,
                            )
                            cfButtonRemoteViews.setInt(
                                R.id.overlayIcon,
                                "setColorFilter",
                                currentState.mOverlayColor,
                            )
                            cfButtonRemoteViews.setInt(
                                R.id.overlayIcon,
                                "setImageAlpha",
                                overlayAlpha,
                            )
                        } else {
                            // If the icon resource was not found, don't show the overlay icon
                            cfButtonRemoteViews.setViewVisibility(
                                R.id.overlayIcon,
                                View.INVISIBLE,
                            )
                            MyLog.w("Did not find resource with name ${currentState.mOverlayName}")
                        }
                    } else {
                        // If no icon configured, don't show the overlay icon
                        cfButtonRemoteViews.setViewVisibility(R.id.overlayIcon, View.INVISIBLE)
                    }

                    // Set background drawable resource based on user selection for size config.
                    val bubbleBackgroundDrawableId =
                        when (controlFrameSize) {
                            // The background tier follows the same setting that sized the grid
                            // cells in calculateGridSize.
                            ControlFrameSizeConfig.VerySmall -> {
                                R.drawable.appwidget_bubble_background_very_small
                            }

                            ControlFrameSizeConfig.Small -> {
                                R.drawable.appwidget_bubble_background_small
                            }

                            ControlFrameSizeConfig.Normal -> {
                                R.drawable.appwidget_bubble_background_normal
                            }
                        }
                    cfButtonRemoteViews.setInt(
                        R.id.bubble,
                        "setBackgroundResource",
                        bubbleBackgroundDrawableId,
                    )
                    // Only cells with a state that has a serial receive a button; the others keep
                    // their empty container.
                    containerRemoteViews.addView(R.id.cfContainer, cfButtonRemoteViews)
                }
            }

            // Add row layout into content
            topRemoteViews.addView(R.id.mainContentLayout, rowsRemoteViews)
        }
    }

    /**
     * Builds a tap target that starts QtActivity with appParam as an extra, and uses up one shared
     * request code so it cannot match an earlier PendingIntent.
     */
    private fun makeLaunchIntent(appParam: String): PendingIntent {
        val qtActivityIntent = Intent(mContext, QtActivity::class.java)
        qtActivityIntent.putExtra("appParam", appParam)
        qtActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val qtActivityPendingIntent =
            PendingIntent.getActivity(
                mContext,
                mRequestCodeCounter,
                qtActivityIntent,
                PendingIntent.FLAG_IMMUTABLE,
            )
        mRequestCodeCounter++

        return qtActivityPendingIntent
    }

    /**
     * Builds the broadcast sent to CalritecAppWidget when the message overlay is tapped and no URL
     * parameter is set. Like the other builders, it takes the next shared request code.
     */
    private fun makeReconnectIntent(): PendingIntent {
        // Intent with the "reconnect" action for the widget
        val actionIntent =
            Intent(mContext, CalritecAppWidget::class.java)
        actionIntent.action = CalritecAppWidget.INTENT_ACTION_RECONNECT

        val pendingIntent =
            PendingIntent.getBroadcast(
                mContext,
                mRequestCodeCounter,
                actionIntent,
                PendingIntent.FLAG_IMMUTABLE,
            )
        mRequestCodeCounter++

        return pendingIntent
    }

    private enum class DisplayState {
        NotInitialized, // Widget is displaying an "Initializing..." message
        ShowBubbles, // A list of configuration bubbles is displayed
        ShowMessage, // A full screen message over a dark overlay is displayed
        ManualDisconnect, // The user has manually disconnected, nothing should be displayed
        //  except for a way to manually reconnect
    }

    /**
     * Starts as NotInitialized. The three show methods below switch to the other states, and none
     * of them sets NotInitialized again.
     */
    private var mDisplayState = DisplayState.NotInitialized

    /**
     * These message fields are read only while drawing ShowMessage.
     */
    private var mIconType: CalritecJNI.IconType = CalritecJNI.IconType.Info
    private var mMessage: String = ""
    private var mMessageDetails: String = ""
    private var mAppIntentUrlParam: String = ""

    /**
     * Only records the mode and the message; nothing is drawn until the next updateAppWidget call.
     */
    fun showMessage(
        iconType: CalritecJNI.IconType,
        message: String,
        details: String,
        appIntentUrlParam: String,
    ) {
        MyLog.d("showMessage: $message")
        mDisplayState = DisplayState.ShowMessage
        mIconType = iconType
        mMessage = message
        mMessageDetails = details
        mAppIntentUrlParam = appIntentUrlParam
    }

    /**
     * Clears the message fields so text from an earlier ShowMessage is not carried into a later
     * state.
     */
    fun showManualDisconnect() {
        MyLog.d("showManualDisconnect")
        mDisplayState = DisplayState.ManualDisconnect
        mIconType = CalritecJNI.IconType.Info
        mMessage = ""
        mMessageDetails = ""
        mAppIntentUrlParam = ""
    }

    /**
     * The message fields keep their old values; they are only read again after another
     * showMessage, which overwrites them.
     */
    fun showBubblesView() {
        MyLog.d("showBubblesView")
        mDisplayState = DisplayState.ShowBubbles
    }

    /**
     * Marks the first bubble whose serial matches and returns that bubble's mIsStateless, or false
     * when no serial matches. It depends on updateBubbleStates having sized mAnimationStates to
     * match mStates.
     */
    fun setSendingData(
        channelSerial: String,
        isSending: Boolean,
    ): Boolean {
        // Enable the 'sending' animation for the button matching this data point
        for (i in mStates.indices) {
            if (mStates[i].mChannelSerial == channelSerial) {
                // The frame resets whenever the bubble was not already sending, including calls
                // with isSending false.
                if (!mAnimationStates[i].mIsSending) {
                    mAnimationStates[i].mSendingFrame = 0 // Restart animation with first frame
                }
                mAnimationStates[i].mIsSending = isSending
                // The timestamp is refreshed on every call, so each call restarts the timeout
                // window used by resetSendingDataAfterTimeout.
                mAnimationStates[i].mIsSendingTimestamp = SystemClock.uptimeMillis()
                return mStates[i].mIsStateless
            }
        }
        return false
    }

    /**
     * Clears the flag once timeoutMs has passed since the last setSendingData call. Example:
     * timestamp 10000 and timeout 3000 give false at uptime 12500, and at 13000 the flag is
     * cleared and true returned. An unknown serial also returns true.
     */
    fun resetSendingDataAfterTimeout(
        channelSerial: String,
        timeoutMs: Long,
    ): Boolean {
        // Disable the 'sending' animation for the button matching this data point once the
        // timeout has passed. Returns true when no animation is pending anymore for it.
        for (i in mStates.indices) {
            if (mStates[i].mChannelSerial == channelSerial) {
                if (!mAnimationStates[i].mIsSending) {
                    return true
                } else if (mAnimationStates[i].mIsSendingTimestamp + timeoutMs
                    <= SystemClock.uptimeMillis()
                ) {
                    MyLog.d("Stateless animation timeout reached for $channelSerial, resetting isSending flag.")
                    mAnimationStates[i].mIsSending = false
                    return true
                } else {
                    return false
                }
            }
        }
        return true
    }

    companion object {
        /**
         * Runs once when the class is initialized, so the log tag is set before any instance or
         * companion method logs.
         */
        init {
            MyLog.LOG_TAG = FHAppWidgetService.WIDGET_LOG_TAG
        }

        // Shared request code counter so every pending intent is unique
        private var mRequestCodeCounter = 1

        /**
         * Builds the disconnected view without an instance or any loaded config. Unlike
         * ManualDisconnect in makeRemoteViewsForLandscapeOrPortrait, the grid is hidden here.
         */
        @SuppressLint("RemoteViewLayout")
        fun updateAppWidgetWithoutServiceStartupInManualDisconnectState(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
        ) {
            // Uses a fresh layout with no grid rows and no loaded config; only the overlay views
            // are configured.
            val views = RemoteViews(context.packageName, R.layout.calritec_appwidget)

            views.setBoolean(R.id.mainContentLayout, "setEnabled", false)
            views.setViewVisibility(R.id.mainContentLayout, View.INVISIBLE)

            views.setViewVisibility(R.id.messageOverlay, View.VISIBLE)
            views.setTextViewText(R.id.messageText, Utils.tr("Widget is disconnected"))
            views.setViewVisibility(R.id.messageText, View.VISIBLE)
            views.setImageViewResource(R.id.messageTextIcon, R.drawable.widget_13_003_info)
            views.setViewVisibility(R.id.messageTextIcon, View.VISIBLE)
            views.setViewVisibility(R.id.messageBusyIndicator, View.GONE)
            views.setViewVisibility(R.id.messageTextDetails, View.GONE)

            views.setTextViewText(
                R.id.connectButton,
                Utils.tr("Connect", "Button displayed when widget is disconnected"),
            )
            // Takes a request code from the same shared counter that instances use.
            views.setOnClickPendingIntent(R.id.connectButton, makeConnectIntent(context))
            views.setViewVisibility(R.id.connectButton, View.VISIBLE)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Builds a PendingIntent that sends the connect action to FHAppWidgetService. On API 26
         * and later it uses getForegroundService, because background service starts are restricted
         * there; a service started that way has to call startForeground soon after it starts.
         */
        private fun makeConnectIntent(context: Context): PendingIntent {
            MyLog.i("connect intent called")
            val fhWidgetServiceIntent = Intent(context, FHAppWidgetService::class.java)
            fhWidgetServiceIntent.setAction(FHAppWidgetService.INTENT_ACTION_CONNECT)

            val connectIntent =
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    PendingIntent.getForegroundService(
                        context,
                        mRequestCodeCounter,
                        fhWidgetServiceIntent,
                        PendingIntent.FLAG_IMMUTABLE,
                    )
                } else {
                    PendingIntent.getService(
                        context,
                        mRequestCodeCounter,
                        fhWidgetServiceIntent,
                        PendingIntent.FLAG_IMMUTABLE,
                    )
                }
            // The counter advances after each use, so the next PendingIntent from any caller gets
            // a different request code.
            mRequestCodeCounter++
            return connectIntent
        }
    }
}
