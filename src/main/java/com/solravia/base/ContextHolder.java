/*
 * getContext gives null until setContext runs; an application context lives as long as the
 * process, so this static field holds no activity alive.
 */
package com.solravia.base;

import android.content.Context;

/**
 * Holds the application context. BaseApplication sets it in onCreate, before any scene can ask
 * for a load.
 */
public class ContextHolder {

    private static Context context;

    public static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    public static Context getContext() {
        return context;
    }
}
