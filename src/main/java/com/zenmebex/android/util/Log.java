/*
 * Sends error messages to the Android system log under a tag.
 */
package com.zenmebex.android.util;

/**
 * Logs through android.util.Log.
 */
public class Log {

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

}
