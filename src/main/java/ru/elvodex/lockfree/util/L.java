/*
 * Sends a debug log line. String.valueOf lets a null text print as "null".
 */
package ru.elvodex.lockfree.util;

import android.util.Log;

/**
 * Debug log.
 */
public class L {

    public static void d(String tag, String text) {
        Log.d(tag, String.valueOf(text));
    }
}
