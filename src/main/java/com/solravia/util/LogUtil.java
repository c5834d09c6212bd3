/*
 * Uses Log.d for every message, so the lines show at debug level in logcat.
 */
package com.solravia.util;

import android.util.Log;

/**
 * Writes the app's debug lines to logcat under one tag.
 */
public class LogUtil {

    private static final String TAG = "solravia";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
