/*
 * Checks `PlayerLayout`, the music panel, against a fake music session. The session's
 * `ISessionController` is a proxy onto `Player`, which records each transport command the panel
 * sends. `play` registers that session with the session manager and sets the music-active flag
 * from its state. The tests then cover the labels on the lock screen, track changes from session
 * callbacks and the legacy broadcast, and a tap on the page that swaps the panel for
 * `SimpleButtons`. They also cover skips while paused, the media-key fallback when no session
 * exists and the play/pause icon. `setUp` turns the player on in the saved preferences, so the
 * panel is used at all.
 */
package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ui.LockPagerView;
import ru.elvodex.lockfree.ui.LockScreens;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerLayoutTest {

    /** The music app's media session: records what it is asked to do. */
    public static class Player {
        final List<String> calls = new ArrayList<String>();

        /**
         * The method names and the string argument line up with `ISessionController` methods, so
         * the delegating proxy routes the controller's transport calls here.
         */
        public void previous(String caller) {
            calls.add("previous");
        }

        public void play(String caller) {
            calls.add("play");
        }

        public void pause(String caller) {
            calls.add("pause");
        }

        public void next(String caller) {
            calls.add("next");
        }
    }

    private Context app;
    private AudioManager audio;
    private final Player player = new Player();
    private MediaController session;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SharedPrefsAPI.SwipePrefs prefs = SharedPrefsAPI.getPrefs();
        prefs.playerOn = true;
        SharedPrefsAPI.savePrefs(prefs);
    }

    /** The music app starts a session and plays the given track. */
    private void play(String artist, String title, int state) {
        // Robolectric's `createDelegatingProxy` forwards each interface call to the `Player`
        // method with the same signature. Commands sent through this `MediaController` therefore
        // end up in `calls`.
        session = new MediaController(app, new MediaSession.Token(0,
                ReflectionHelpers.createDelegatingProxy(ISessionController.class, player)));
        shadowOf(session).setMetadata(track(artist, title));
        shadowOf(session).setPlaybackState(new PlaybackState.Builder().setState(state, 0, 1).build());
        // Registering the controller lets the app find this session among the active sessions.
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE))
                .addController(session);
        // Music counts as active only while the state is playing, as for a real player.
        shadowOf(audio).setIsMusicActive(state == PlaybackState.STATE_PLAYING);
    }

    private static MediaMetadata track(String artist, String title) {
        return new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_TITLE, title).build();
    }

    private static String text(int id) {
        // Reads from the panel of the current lock screen, not from a view passed in.
        return ((TextView) LockPagerView.getHardInstance().player.findViewById(id)).getText().toString();
    }

    private static void click(View panel, int... ids) {
        for (int id : ids) {
            panel.findViewById(id).performClick();
        }
    }

    private static int icon(View panel) {
        // 50005060 is the play/pause button: the click tests put it between previous and next. The
        // shadow gives the drawable resource its background was created from.
        return shadowOf(panel.findViewById(50005060).getBackground()).getCreatedFromResId();
    }

    @Test
    public void lockScreenShowsAndDrivesThePlayingTrack() throws Exception {
        play("Artist", "Title", PlaybackState.STATE_PLAYING);
        LockPagerView lock = LockScreens.show();
        PlayerLayout panel = lock.player;
        assertTrue(panel.isShown());
        assertEquals("Artist", text(50004040));
        assertEquals("Title", text(50004050));

        // The buttons are pressed in order: previous, then play/pause (which sends pause while
        // playing), then next.
        click(panel, 50005050, 50005060, 50005070);
        assertEquals("[previous, pause, next]", player.calls.toString());

        shadowOf(session).executeOnMetadataChanged(track("Artist 2", "Title 2"));
        // `idle(0)` runs the update the callback posted to the main thread.
        LockScreens.idle(0);
        assertEquals("Title 2", text(50004050));
        // The legacy broadcast carries `artist` and `track` extras and updates both labels too.
        app.sendBroadcast(new Intent("com.android.music.metachanged")
                .putExtra("artist", "Artist 3").putExtra("track", "Title 3"));
        LockScreens.idle(0);
        assertEquals("Artist 3", text(50004040));
        assertEquals("Title 3", text(50004050));
        // Exactly one receiver is registered for the broadcast.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("com.android.music.metachanged")).size());

        ViewGroup page = (ViewGroup) panel.getParent();
        // The first tap hides the panel and shows `SimpleButtons` instead; the second tap brings
        // the panel back.
        LockScreens.tap(page);
        LockScreens.idle(1000);
        assertEquals(View.GONE, panel.getVisibility());
        boolean buttons = false;
        for (int i = 0; i < page.getChildCount(); i++) {
            buttons |= page.getChildAt(i) instanceof SimpleButtons && page.getChildAt(i).isShown();
        }
        assertTrue(buttons);
        LockScreens.tap(page);
        LockScreens.idle(1000);
        assertTrue(panel.isShown());
    }

    @Test
    public void skipsWhileIdleLeaveThePlayerPaused() {
        play("Artist", "Title", PlaybackState.STATE_PAUSED);
        PlayerLayout panel = new PlayerLayout(app);
        click(panel, 50005050, 50005060, 50005070);
        // While paused, previous and next are each followed by pause, so skipping does not start
        // playback; the middle button sends play.
        assertEquals("[previous, pause, play, next, pause]", player.calls.toString());
    }

    @Test
    public void withoutASessionCommandsGoOutAsMediaKeys() {
        // No session is registered here, so the panel falls back to media key events.
        shadowOf(audio).setIsMusicActive(true);
        PlayerLayout panel = new PlayerLayout(app);
        click(panel, 50005050, 50005060, 50005070);
        List<Integer> keys = new ArrayList<Integer>();
        for (KeyEvent key : shadowOf(audio).getDispatchedMediaKeyEvents()) {
            keys.add(key.getKeyCode());
        }
        // Each button dispatches two events with the same key code.
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT), keys);
    }

    @Test
    public void playPauseButtonShowsWhetherMusicPlays() {
        play("Artist", "Title", PlaybackState.STATE_PLAYING);
        PlayerLayout panel = new PlayerLayout(app);
        // Music is playing, so the button shows the pause drawable.
        assertEquals(R.drawable.pauseforbutton, icon(panel));
        shadowOf(audio).setIsMusicActive(false);
        // With music no longer active, the click leaves the play drawable on the button.
        click(panel, 50005060);
        assertEquals(R.drawable.playforbutton, icon(panel));
        shadowOf(audio).setIsMusicActive(true);
        // The session reports playing again; after the posted update runs, the button is back to
        // pause.
        shadowOf(session).executeOnPlaybackStateChanged(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1).build());
        LockScreens.idle(0);
        assertEquals(R.drawable.pauseforbutton, icon(panel));
    }
}
