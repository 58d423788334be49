package calritec;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Writes to the Android log under LOG_TAG. Debug lines are only written while m_EnableDebug is
 * set; info, warning and error lines are always written.
 */
public class MyLog {
  /**
   * Shared by the whole process, so setting it changes the tag of every later line.
   */
  public static String LOG_TAG = "f@h2";

  public static boolean m_EnableDebug = false;

  /**
   * Switches debug lines on for a debuggable build. It never switches them off.
   */
  public static void setDebugFromFlags(Context context) {
    if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      m_EnableDebug = true;
    }
  }

  public static void d(String message) {
    if (m_EnableDebug) {
      Log.d(LOG_TAG, message);
    }
  }

  public static void i(String message) {
    Log.i(LOG_TAG, message);
  }

  public static void w(String message) {
    Log.w(LOG_TAG, message);
  }

  public static void e(String message) {
    Log.e(LOG_TAG, message);
  }
}
