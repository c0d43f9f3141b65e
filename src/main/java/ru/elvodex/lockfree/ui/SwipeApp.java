/*
 * Stores the application context in onCreate, which runs before the app's activities and services,
 * for static access.
 */
package ru.elvodex.lockfree.ui;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the many classes that have none of their own.
 */
public class SwipeApp extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        // Null until onCreate has run.
        return context;
    }

    public static String getLocString(int id) {
        return context.getResources().getString(id);
    }
}
