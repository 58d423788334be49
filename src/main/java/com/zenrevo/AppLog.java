/*
 * Routes Bluetooth log messages to native code: each public bt method picks one of four severity
 * levels, tags the message with the Bluetooth category and passes it, converted to bytes, to the
 * native nlog.
 */
package com.zenrevo;

import com.zenrevo.utils.Utils;

public class AppLog {

    static final int CATEGORY_BLUETOOTH = 0;

    /**
     * Severity codes rise with importance, from 0 for debug to 3 for error.
     */
    static final int LEVEL_DEBUG = 0;
    static final int LEVEL_INFO = 1;
    static final int LEVEL_WARNING = 2;
    static final int LEVEL_ERROR = 3;

    private static void log(int level, int category, String message) {
        nlog(level, category, Utils.stringToByteArray(message));
    }

    public static void btDebug(String message) {
        log(LEVEL_DEBUG, CATEGORY_BLUETOOTH, message);
    }

    public static void btInfo(String message) {
        log(LEVEL_INFO, CATEGORY_BLUETOOTH, message);
    }

    public static void btWarning(String message) {
        log(LEVEL_WARNING, CATEGORY_BLUETOOTH, message);
    }

    public static void btError(String message) {
        log(LEVEL_ERROR, CATEGORY_BLUETOOTH, message);
    }

    private static native void nlog(int level, int category, byte[] message);

}
