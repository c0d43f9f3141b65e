/*
 * Appends one line "<millis> <text>" to log.txt in the app's private files directory, opening and
 * closing the file on each call. The method is synchronized, so lines from different threads are
 * written one at a time. An IOException only goes to the debug log.
 */
package ru.elvodex.lockfree.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import ru.elvodex.lockfree.ui.SwipeApp;

/**
 * Debug trace: appends each line to the file "log.txt" in the app's files.
 */
public class Logger {

    public static synchronized void writefile(String text) {
        try {
            FileWriter fw = new FileWriter(new File(SwipeApp.getAppContext().getFilesDir(), "log.txt"), true);
            fw.write(System.currentTimeMillis() + " " + text + "\n");
            fw.close();
        } catch (IOException e) {
            L.d("Logger", e.toString());
        }
    }
}
