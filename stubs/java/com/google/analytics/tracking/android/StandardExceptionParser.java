/*
 * Stand-in for Google Analytics v3's StandardExceptionParser: describes an exception for a hit.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    /**
     * Both arguments are ignored, while the real parser uses them to choose the reported frame.
     */
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        StackTraceElement[] trace = t.getStackTrace();
        return t.getClass().getSimpleName() + (trace.length > 0 ? " (@" + trace[0] + ")" : "")
                + " {" + threadName + "}";
    }
}
