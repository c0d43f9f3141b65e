package com.weldano.remotecontroller;

/**
 * Stands in for the remote-control library's playback-state listener.
 */
public interface OnPlaybackStateChangeListener {

    /** The player started, paused, stopped… */
    void onPlaybackStateChanged(PlayState playbackState);
}
