/*
 * Stand-in for the Flurry analytics SDK (an outside service, not rebuilt here): it only logs
 * what the app reports. Called members only.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    /**
     * apiKey is ignored here, while the real Flurry SDK uses it to pick the project that the
     * session reports to.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "start session " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "end session " + context.getClass().getSimpleName());
    }

    public static void logEvent(String event) {
        Log.d(TAG, "event " + event);
    }

    public static void logEvent(String event, boolean timed) {
        Log.d(TAG, "event " + event + (timed ? " (timed)" : ""));
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.d(TAG, "event " + event + " " + params);
    }

    public static void endTimedEvent(String event) {
        Log.d(TAG, "end timed event " + event);
    }

    public static void setAge(int age) {
        Log.d(TAG, "age " + age);
    }

    public static void setGender(byte gender) {
        Log.d(TAG, "gender " + gender);
    }
}
