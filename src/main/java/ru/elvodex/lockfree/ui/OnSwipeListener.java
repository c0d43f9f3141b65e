/*
 * Single-method callback for a swipe, given its direction as the boolean isRight.
 */
package ru.elvodex.lockfree.ui;

public interface OnSwipeListener {

    void onSwipe(boolean isRight);

}
