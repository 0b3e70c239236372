/*
 * Keeps the application context in a static field as soon as the process starts, so code outside
 * activities can reach it.
 */
package com.syveria.android.worldwebcams.application;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context so that stores, services and widgets can reach resources and
 * preferences without an activity.
 */
public class WorldWebcamsApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this line runs, getContext returns null.
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
