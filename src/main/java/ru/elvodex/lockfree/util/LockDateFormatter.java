/*
 * Formats the current moment with a Russian-locale SimpleDateFormat: full weekday name, day
 * without a leading zero, and month name.
 */
package ru.elvodex.lockfree.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The date line under the lock screen's clock.
 */
public class LockDateFormatter {

    /**
     * Today in Russian, e.g. "понедельник, 14 декабря".
     */
    public static String getDateString() {
        return new SimpleDateFormat("EEEE, d MMMM", new Locale("ru")).format(new Date());
    }
}
