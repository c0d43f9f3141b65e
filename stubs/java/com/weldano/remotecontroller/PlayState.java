package com.weldano.remotecontroller;

/**
 * Stands in for the remote-control library's playback states. The constants follow the numbers of
 * android.media.session.PlaybackState's STATE_ constants, so a state's number is its ordinal.
 */
public enum PlayState {
    NONE, STOPPED, PAUSED, PLAYING, FAST_FORWARDING, REWINDING, BUFFERING, ERROR, CONNECTING,
    SKIPPING_TO_PREVIOUS, SKIPPING_TO_NEXT, SKIPPING_TO_QUEUE_ITEM
}
