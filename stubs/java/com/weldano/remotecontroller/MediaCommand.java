package com.weldano.remotecontroller;

import android.view.KeyEvent;

/**
 * Stands in for the remote-control library's media commands: what RemoteController asks the
 * playing app to do, each with the media key that carries it where no session can be reached.
 */
public enum MediaCommand {
    PREVIOUS(KeyEvent.KEYCODE_MEDIA_PREVIOUS), PAUSE(KeyEvent.KEYCODE_MEDIA_PAUSE),
    PLAY_PAUSE(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), NEXT(KeyEvent.KEYCODE_MEDIA_NEXT);

    /** The media key code sent for this command. */
    final int keyCode;

    MediaCommand(int keyCode) {
        this.keyCode = keyCode;
    }
}
