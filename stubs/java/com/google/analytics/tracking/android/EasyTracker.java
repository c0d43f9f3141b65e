/*
 * Stand-in for Google Analytics v3's EasyTracker (an outside service, not rebuilt here): it only
 * logs the hits it is given. Called members only.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

    private static EasyTracker instance;

    /**
     * The context is ignored, while the real EasyTracker reads the app's analytics configuration
     * through it.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) instance = new EasyTracker();
        return instance;
    }

    public void send(Map<String, String> hit) {
        Log.d("EasyTracker", "send " + hit);
    }

    public void activityStart(Activity activity) {
        Log.d("EasyTracker", "start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.d("EasyTracker", "stop " + activity.getClass().getSimpleName());
    }
}
