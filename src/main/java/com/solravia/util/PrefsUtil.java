/*
 * Each call fetches the file by name again; Android hands back one shared instance per name, so
 * all callers see the same values. Writes use apply, which changes the in-memory values at once
 * and saves to disk in the background, so a get right after a put already sees the new value.
 */
package com.solravia.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's one SharedPreferences file. A missing key reads as the given
 * default.
 */
public class PrefsUtil {

    private static final String PREFS_NAME = "solravia_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }
}
