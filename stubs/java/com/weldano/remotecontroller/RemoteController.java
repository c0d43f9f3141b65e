package com.weldano.remotecontroller;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the remote-control library's controller, a small replacement on Android's media
 * API. It follows the active media session (the app that plays last), sends commands through the
 * session's transport controls and tells its listeners of the session's track, playback state and
 * features. Reading the sessions needs API 21 and access to them (MEDIA_CONTENT_CONTROL); where
 * that is lacking, commands go out as media key events (API 19) and no listener is told anything.
 */
public class RemoteController {

    /** The PlaybackState actions behind each RemoteControlFeature, in the order of its constants. */
    private static final long[] FEATURE_ACTIONS = {
            PlaybackState.ACTION_FAST_FORWARD, PlaybackState.ACTION_SKIP_TO_NEXT,
            PlaybackState.ACTION_PAUSE, PlaybackState.ACTION_PLAY, PlaybackState.ACTION_PLAY_PAUSE,
            PlaybackState.ACTION_SKIP_TO_PREVIOUS, PlaybackState.ACTION_REWIND,
            PlaybackState.ACTION_STOP, 0, PlaybackState.ACTION_SEEK_TO};

    private final Context context;
    private Sessions sessions;
    private MediaController controller;
    private boolean registered;
    private boolean synchronization;
    private OnMetadataChangeListener metadataListener;
    private OnPlaybackStateChangeListener playbackListener;
    private OnRemoteControlFeaturesChangeListener featuresListener;

    public RemoteController(Context context) {
        this.context = context;
    }

    /**
     * Starts following the active media sessions. Returns false where they cannot be read.
     */
    public boolean registerRemoteControls() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        if (sessions == null) {
            sessions = new Sessions();
        }
        MediaSessionManager manager = (MediaSessionManager) context
                .getSystemService(Context.MEDIA_SESSION_SERVICE);
        try {
            manager.addOnActiveSessionsChangedListener(sessions, null);
            sessions.onActiveSessionsChanged(manager.getActiveSessions(null));
            registered = true;
        } catch (SecurityException e) {
            registered = false;
        }
        return registered;
    }

    public boolean isRegistered() {
        return registered;
    }

    /**
     * Tells the listeners what the followed session plays now.
     */
    public void pokeService() {
        if (controller != null) {
            tellMetadata(controller.getMetadata());
            tellState(controller.getPlaybackState());
        }
    }

    /**
     * While enabled, the listeners hear of every change of the followed session, starting with
     * its current state. Returns whether a session is followed so now.
     */
    public boolean setSynchronizationEnabled(boolean enabled) {
        synchronization = enabled;
        follow(controller);
        return enabled && controller != null;
    }

    /**
     * Sends a command to the playing app: through the followed session, else as a media key.
     * Returns false when it could not be sent at all.
     */
    public boolean sendMediaCommand(MediaCommand command) {
        if (controller != null) {
            MediaController.TransportControls controls = controller.getTransportControls();
            PlaybackState state = controller.getPlaybackState();
            if (command == MediaCommand.PREVIOUS) {
                controls.skipToPrevious();
            } else if (command == MediaCommand.NEXT) {
                controls.skipToNext();
            } else if (command == MediaCommand.PAUSE
                    || state != null && state.getState() == PlaybackState.STATE_PLAYING) {
                controls.pause();
            } else {
                controls.play();
            }
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, command.keyCode));
        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, command.keyCode));
        return true;
    }

    public void setMetadataChangeListener(OnMetadataChangeListener listener) {
        metadataListener = listener;
    }

    public void setPlaybackStateChangeListener(OnPlaybackStateChangeListener listener) {
        playbackListener = listener;
    }

    public void setRemoteControlFeaturesChangeListener(
            OnRemoteControlFeaturesChangeListener listener) {
        featuresListener = listener;
    }

    /** Leaves the followed session, if any, for the given one (null: none). */
    private void follow(MediaController next) {
        if (controller != null) {
            controller.unregisterCallback(sessions);
        }
        controller = next;
        if (controller != null && synchronization) {
            controller.registerCallback(sessions);
            pokeService();
        }
    }

    private void tellMetadata(MediaMetadata metadata) {
        if (metadata != null) {
            metadataListener.onMetadataChanged(metadata.getString(MediaMetadata.METADATA_KEY_ARTIST),
                    metadata.getString(MediaMetadata.METADATA_KEY_TITLE),
                    metadata.getString(MediaMetadata.METADATA_KEY_ALBUM),
                    metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST),
                    metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        }
    }

    private void tellState(PlaybackState state) {
        if (state != null) {
            playbackListener.onPlaybackStateChanged(PlayState.values()[state.getState()]);
            List<RemoteControlFeature> features = new ArrayList<RemoteControlFeature>();
            for (RemoteControlFeature feature : RemoteControlFeature.values()) {
                if ((state.getActions() & FEATURE_ACTIONS[feature.ordinal()]) != 0
                        || feature == RemoteControlFeature.USES_POSITION
                        && state.getPosition() != PlaybackState.PLAYBACK_POSITION_UNKNOWN) {
                    features.add(feature);
                }
            }
            featuresListener.onFeaturesChanged(features);
        }
    }

    /** Follows the first active session and passes its changes on. */
    private class Sessions extends MediaController.Callback
            implements MediaSessionManager.OnActiveSessionsChangedListener {

        @Override
        public void onActiveSessionsChanged(List<MediaController> controllers) {
            follow(controllers == null || controllers.isEmpty() ? null : controllers.get(0));
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            tellMetadata(metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            tellState(state);
        }

        @Override
        public void onSessionDestroyed() {
            follow(null);
        }
    }
}
