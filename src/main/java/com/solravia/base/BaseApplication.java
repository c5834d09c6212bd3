/*
 * Application.onCreate runs once per process before any activity, service or receiver is created,
 * so ContextHolder is filled before such code can read it.
 */
package com.solravia.base;

import android.app.Application;

/**
 * The app's Application, named in the manifest. It only hands the application context to
 * ContextHolder, so that code without a Context of its own can reach one.
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ContextHolder.setContext(getApplicationContext());
    }
}
