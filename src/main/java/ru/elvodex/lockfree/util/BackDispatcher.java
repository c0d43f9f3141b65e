/*
 * Keeps an app-wide stack of back-press handlers, each paired with its view. The most recent
 * registration is popped and called by dispatch; removeListener and clear drop entries early.
 */
package ru.elvodex.lockfree.util;

import android.util.Pair;
import android.view.View;

import java.util.LinkedList;

public class BackDispatcher {
    private static LinkedList<Pair<View, BackListener>> listeners;

    /**
     * The popped entry is consumed even if its view has no parent, and in that case no callback
     * runs. An empty or never-created list does nothing.
     */
    public static void dispatch() {
        if (listeners != null && listeners.size() > 0) {
            Pair<View, BackListener> p = listeners.removeLast();
            View v = p.first;
            BackListener l = p.second;
            if (v.getParent() != null) {
                l.onBack();
            }
        }
    }

    public static void addBackListener(View v, BackListener l) {
        if (listeners == null) {
            listeners = new LinkedList<Pair<View, BackListener>>();
        }
        listeners.add(new Pair<View, BackListener>(v, l));
    }

    /**
     * Searches from the newest entry and removes only the most recent one for that exact view
     * reference.
     */
    public static void removeListener(View v) {
        if (listeners == null) {
            return;
        }
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).first == v){
                listeners.remove(i);
                break;
            }
        }
    }

    public static void clear() {
        if (listeners != null) {
            listeners.clear();
        }
    }
    public static interface BackListener {
        public void onBack();
    }
}
