/*
 * Runs timers for native code on an Android Handler. createTimer posts a delayed message whose
 * what field is a new id and whose obj holds the interval, the repeat flag and a native pointer.
 * MyHandler posts a repeating timer again before it calls CalritecJNI.widgetTimerTimeout.
 * stopTimer removes every pending message that has that id.
 */
package calritec.widget

import android.os.Handler
import android.os.Message
import calritec.MyLog

class Timer {
	data class TimerData(
			val intervalMs: Long,
			val singleShot: Boolean,
			val timerObjectPtr: Long
	)

	class MyHandler : Handler() {
		override fun handleMessage(msg: Message) {
			// Ids start at 1, so 0 is never issued and what == 0 counts as invalid.
			val timerId = msg.what
			val timerData = msg.obj as? TimerData
			if ((timerData != null) && (timerId != 0)) {
				if (!timerData.singleShot) {
					// repeating timer, restart.
					val message = obtainMessage(timerId, 0, 0, timerData)
					// The next run is queued before the callback, so a stopTimer call made inside
					// the timeout still cancels it. For example, a 500 ms timer fires again 500 ms
					// after this run.
					sendMessageDelayed(message, timerData.intervalMs)
				}
				// trigger timeout.
				CalritecJNI.widgetTimerTimeout(timerId, timerData.timerObjectPtr)
			}
			else {
				MyLog.w("invalid timer, timerId=$timerId, timerData is null=${timerData == null}")
			}
		}
	}
	companion object {
		private val mHandler = MyHandler()
		/**
		 * Each new timer increments this value, and ids are never reused.
		 */
		private var mNextTimerId = 1

		@Suppress("UNUSED BUT CALLED FROM JNI")
		fun createTimer(intervalMs: Long, singleShot: Boolean, timerObjectPtr: Long): Int {
			val timerId = mNextTimerId++
			val timerData = TimerData(intervalMs, singleShot, timerObjectPtr)
			val message = mHandler.obtainMessage(timerId, 0, 0, timerData)
			mHandler.sendMessageDelayed(message, intervalMs)
			MyLog.d("Created timer with timerId=$timerId, interval=${timerData.intervalMs}, singleshot=${timerData.singleShot}")
			return timerId
		}

		@Suppress("UNUSED BUT CALLED FROM JNI")
		fun stopTimer(timerId: Int) {
			MyLog.d("Stopping timer with timerId=$timerId")
			// Pending runs are dropped, which stops repeating timers, but a timeout that is
			// already executing still finishes.
			mHandler.removeMessages(timerId)
		}
	}
}
