package calritec.widget

import android.content.Context
import calritec.MyLog
import java.io.File

/**
 * Reads the widget's settings from the app's settings file, "settings.ini" in the app's files
 * folder, which the native side writes. Each "key=value" line sets one value; other lines, such
 * as "[General]" section headers, are skipped. A missing file or key gives the default.
 *
 * Keys:
 *  - controlFrameSize: Normal, Small or VerySmall (default Normal)
 *  - debugMode: true or false (default false)
 *
 * The values are read once and kept; loadConfig reads the file again.
 */
class ConfigReader {
    companion object {
        private const val SETTINGS_FILE_NAME = "settings.ini"
        private const val KEY_CONTROL_FRAME_SIZE = "controlFrameSize"
        private const val KEY_DEBUG_MODE = "debugMode"

        private var mValues: Map<String, String>? = null

        fun loadConfig(context: Context) {
            val values = HashMap<String, String>()
            val file = File(context.filesDir, SETTINGS_FILE_NAME)
            if (file.exists()) {
                file.forEachLine { line ->
                    val separator = line.indexOf('=')
                    if (separator > 0) {
                        values[line.substring(0, separator).trim()] = line.substring(separator + 1).trim()
                    }
                }
            }
            MyLog.d("ConfigReader.loadConfig(): $values")
            mValues = values
        }

        fun controlFrameSize(context: Context): AppWidgetUpdater.ControlFrameSizeConfig {
            val value = values(context)[KEY_CONTROL_FRAME_SIZE]
            return AppWidgetUpdater.ControlFrameSizeConfig.values().firstOrNull { it.name == value }
                ?: AppWidgetUpdater.ControlFrameSizeConfig.Normal
        }

        fun isDebugMode(context: Context): Boolean {
            return values(context)[KEY_DEBUG_MODE] == "true"
        }

        // Loads the file on first use, so the values are there even before any loadConfig call.
        private fun values(context: Context): Map<String, String> {
            return mValues ?: run {
                loadConfig(context)
                mValues!!
            }
        }
    }
}
