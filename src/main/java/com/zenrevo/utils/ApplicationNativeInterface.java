/*
 * Declares one static native method, implemented outside Java, that is given a files directory
 * path.
 */
package com.zenrevo.utils;

class ApplicationNativeInterface {
    public static native void setupNativeCrashesListener(String filesPath);
}
