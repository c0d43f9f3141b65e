/*
 * Stand-in for Google Analytics v3's MapBuilder: builds the hit that EasyTracker logs.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> map = new HashMap<String, String>();

    private MapBuilder set(String key, Object value) {
        if (value != null) map.put(key, value.toString());
        return this;
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        // Keys here are plain words, while the real MapBuilder uses Google Analytics field keys
        // such as &t and &ec.
        return new MapBuilder().set("hitType", "event").set("category", category)
                .set("action", action).set("label", label).set("value", value);
    }

    public static MapBuilder createException(String description, Boolean fatal) {
        return new MapBuilder().set("hitType", "exception").set("description", description)
                .set("fatal", fatal);
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
