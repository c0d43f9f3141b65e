/*
 * Names playback capabilities, such as play, pause, seeking and scrubbing, as constants.
 */
package com.weldano.remotecontroller;

public enum RemoteControlFeature {
	USES_FAST_FORWARD, USES_NEXT, USES_PAUSE, USES_PLAY, USES_PLAY_PAUSE, USES_PREVIOUS,
	USES_REWIND, USES_STOP, USES_POSITION, USES_SCRUBBING
}
