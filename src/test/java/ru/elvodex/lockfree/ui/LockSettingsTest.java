/*
 * Walks the settings screens opened from MainActivity and checks that their choices reach the lock
 * screen shown by LockScreens. Each settings activity is built from the intent its parent recorded
 * after a real click, so navigation follows the app's own buttons. right taps a chooser's third
 * child, and wallpaperX reads the horizontal translation of the current wallpaper's image matrix.
 */
package ru.elvodex.lockfree.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.custom.HomeScreenSettings;
import ru.elvodex.lockfree.util.ServerAPI;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings screens that change the lock screen, opened from the app's main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LockSettingsTest {

    @Test
    public void clockSettingsPreviewAndSaveReachTheLockScreenClock() throws Exception {
        // Shows and unlocks a lock screen first, so LockService is running and a later screenOff
        // brings the lock back with the saved clock.
        LockPagerViewTest.unlock(LockScreens.show());
        // Marks the client as registered, so MainActivity opens its own screen instead of sign-up.
        SharedPrefsAPI.setClientRegistred();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.clockSettings).performClick();
        ClockSettingsActivity settings = Robolectric.buildActivity(ClockSettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TextView preview = (TextView) settings.clocks.getChildAt(0);
        float size = preview.getTextSize();
        right(settings, R.id.sizeChooser);
        right(settings, R.id.placeChooser);
        // The preview must take the chosen size and right alignment before anything is saved.
        assertTrue(preview.getTextSize() > size);
        assertEquals(Gravity.RIGHT, preview.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        settings.findViewById(R.id.saveClockBtn).performClick();

        TextView clock = (TextView) LockScreens.screenOff().infoView.getChildAt(0);
        // After saving, the clock on the next lock screen must match the preview's size exactly
        // and its right alignment.
        assertEquals(preview.getTextSize(), clock.getTextSize(), 0);
        assertEquals(Gravity.RIGHT, clock.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void swimmingWallpaperStandsStillOnceAccelerometerIsChosen() throws Exception {
        // A starred wallpaper two screens wide, as updates make them.
        Images.prepareFavoriteBitmap(Bitmap.createBitmap(1000, 470, Bitmap.Config.ARGB_8888));
        SharedPrefsAPI.setUseFavorite(true);
        LockPagerView lock = LockScreens.show();
        LockScreens.frames(1);
        float start = wallpaperX(lock);
        // Without the accelerometer setting the wallpaper moves by itself, so its x translation
        // must change within the frame limit.
        LockScreens.framesUntil(() -> wallpaperX(lock) != start);
        assertNotEquals(start, wallpaperX(lock), 0);
        LockPagerViewTest.unlock(lock);

        SharedPrefsAPI.setClientRegistred();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.addSettings).performClick();
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        prefs.findViewById(R.id.animSettings).performClick();
        AnimSettingsActivity anim = Robolectric.buildActivity(AnimSettingsActivity.class,
                shadowOf(prefs).getNextStartedActivity()).setup().get();
        // The first child of metChooser selects the accelerometer, which is stored as animation
        // type 0.
        LockScreens.tap(((ViewGroup) anim.findViewById(R.id.metChooser)).getChildAt(0));
        anim.findViewById(R.id.saveClockBtn).performClick();
        assertEquals(0, SharedPrefsAPI.getAnimParams().type);

        LockScreens.screenOff();
        LockScreens.frames(1);
        float still = wallpaperX(lock);
        // After 150 more frames the translation must not have moved at all.
        LockScreens.frames(150);
        assertEquals(still, wallpaperX(lock), 0);
    }

    @Test
    public void wifiOnlyLeavesMobileDataOut() {
        PrefsActivity prefs = Robolectric.setupActivity(PrefsActivity.class);
        // Before the toggle, the default network counts as usable.
        assertTrue(ServerAPI.haveNetwork());
        prefs.findViewById(R.id.wifi_tb).performClick();
        assertTrue(SharedPrefsAPI.getOnlyWifi());
        assertTrue(ServerAPI.isOnline());
        // With only-Wi-Fi on, the device is still online, but haveNetwork no longer accepts the
        // current connection.
        assertFalse(ServerAPI.haveNetwork());
    }

    @Test
    public void statusBarAndLinesTogglesChangeTheLockScreen() throws Exception {
        MainActivity main = PatternLockChooseActivityTest.securityPage();
        main.findViewById(R.id.status_tb).performClick();
        main.findViewById(R.id.showlines_tb).performClick();
        SharedPrefsAPI.setLockMode(1);
        LockPagerView lock = LockScreens.show();
        int flags = ((WindowManager.LayoutParams) lock.getLayoutParams()).flags;
        // The status toggle must make the lock window full screen. Opening the pattern pad then
        // shows that the lines toggle has turned line drawing off.
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LockPagerViewTest.swipeUp(lock);
        assertFalse(lock.patternLock.showLines);
    }

    @Test
    public void securityAndSettingsPagesKeepEachOthersToggles() {
        MainActivity main = PatternLockChooseActivityTest.securityPage();
        SharedPrefsAPI.SwipePrefs before = SharedPrefsAPI.getPrefs();
        main.findViewById(R.id.wave_tb).performClick();
        main.findViewById(R.id.status_tb).performClick();
        main.findViewById(R.id.player_tb).performClick();
        main.findViewById(R.id.showlines_tb).performClick();
        SharedPrefsAPI.SwipePrefs after = SharedPrefsAPI.getPrefs();
        // Each click must invert only its own preference, so no page overwrites a toggle set on
        // another.
        assertEquals(!before.waveOn, after.waveOn);
        assertEquals(!before.statusOn, after.statusOn);
        assertEquals(!before.playerOn, after.playerOn);
        assertEquals(!before.showLines, after.showLines);
    }

    @Test
    public void homeScreenSettingsOpenSystemSettingsOrSkip() {
        HomeScreenSettings open = Robolectric.setupActivity(HomeScreenSettings.class);
        // The settings button must start the system Settings activity. ok finishes the screen
        // either way.
        open.findViewById(R.id.goToSettingsBtn).performClick();
        Intent settings = shadowOf(open).getNextStartedActivity();
        assertEquals(Settings.ACTION_SETTINGS, settings.getAction());
        open.findViewById(R.id.okBtn).performClick();
        assertTrue(open.isFinishing());

        HomeScreenSettings skip = Robolectric.setupActivity(HomeScreenSettings.class);
        skip.findViewById(R.id.defLockNextBtn).performClick();
        // The skip button must start nothing.
        assertNull(shadowOf(skip).getNextStartedActivity());
        skip.findViewById(R.id.okBtn).performClick();
        assertTrue(skip.isFinishing());
    }

    static void right(android.app.Activity activity, int chooser) {
        // Child index 2 of the chooser's view group.
        LockScreens.tap(((ViewGroup) activity.findViewById(chooser)).getChildAt(2));
    }

    static float wallpaperX(LockPagerView lock) {
        float[] values = new float[9];
        // The image matrix holds 9 values, and MTRANS_X is its horizontal shift. A wallpaper that
        // swims shows as a change in this value.
        lock.getPager().getCurrentView().imageView.getImageMatrix().getValues(values);
        return values[Matrix.MTRANS_X];
    }
}
