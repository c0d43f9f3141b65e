package com.weldano.remotecontroller;

/**
 * Stands in for the remote-control library's metadata listener: told what the playing app plays.
 */
public interface OnMetadataChangeListener {

    /** The track changed; any text the player does not give is null, an unknown duration 0. */
    void onMetadataChanged(String artist, String title, String album, String albumArtist,
            long duration);
}
