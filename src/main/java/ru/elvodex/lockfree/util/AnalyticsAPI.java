/*
 * Sends app events and exceptions as Google Analytics hits through an EasyTracker bound to the
 * application context. Each method builds the hit with MapBuilder and hands it to the tracker;
 * sendEvent also logs it first.
 */
package ru.elvodex.lockfree.util;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;

import ru.elvodex.lockfree.ui.SwipeApp;

public class AnalyticsAPI {
    public static void sendEvent(String category, String action, String value, Long duration) {
        // A null value is left out of the log text only; it is still passed to createEvent.
        if (value != null)
            L.d("myLogs", "send event: " + category + " " + action + " " + value + " " + duration);
        else
            L.d("myLogs", "send event: " + category + " " + action + " " + duration);
        EasyTracker easyTracker = EasyTracker.getInstance(SwipeApp.getAppContext());
        easyTracker.send(MapBuilder.createEvent(category, action, value, duration).build());
    }

    public static void sendFail(String what, String message) {
        EasyTracker easyTracker = EasyTracker.getInstance(SwipeApp.getAppContext());
        // The category is fixed to "Fail event", with what as the action and message as the label.
        easyTracker.send(MapBuilder.createEvent("Fail event", what, message, null).build());
    }

    public static void sendFail(String what, String message, long id) {
        EasyTracker easyTracker = EasyTracker.getInstance(SwipeApp.getAppContext());
        // Uses what as the category, message as the action and id as the numeric value, with no
        // label.
        easyTracker.send(MapBuilder.createEvent(what, message, null, id).build());
    }

    public static void sendException(Exception e) {
        EasyTracker easyTracker = EasyTracker.getInstance(SwipeApp.getAppContext());
        StandardExceptionParser parser = new StandardExceptionParser(SwipeApp.getAppContext(), null);
        // Describes the exception along with the current thread's name. false marks the hit as
        // non-fatal.
        easyTracker.send(MapBuilder.createException(parser.getDescription(Thread.currentThread().getName(), e), false).build());
    }
}
