/*
 * Exercises the lock screen that LockScreens.show brings up after sign-up, a running LockService
 * and a screen-off broadcast. Each test drives touches through LockScreens and reads the results
 * back from the view tree, SharedPrefsAPI, the package manager shadow and files in external
 * storage. An unlock shows as the lock view losing its parent. A toast is read as the lock view's
 * last child. The static helpers at the end are shared with LockSettingsTest.
 */
package ru.elvodex.lockfree.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import com.android.internal.statusbar.IStatusBarService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.custom.FastApps;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs done on the lock screen as LockService shows it on screen-off.
 */
@RunWith(RobolectricTestRunner.class)
public class LockPagerViewTest {

    @Test
    public void swipeSidewaysPagesThroughWallpapers() throws Exception {
        LockPagerView lock = LockScreens.show();
        String first = lock.getPager().getCurrentBanner().file;
        // A horizontal swipe from 90% to 10% of the width at y 300. The page has changed once the
        // pager has scrolled exactly one lock width, which means item 1.
        LockScreens.swipe(lock, lock.getWidth() * 0.9f, 300, lock.getWidth() * 0.1f, 300);
        LockScreens.framesUntil(() -> lock.getPager().getScrollX() == lock.getWidth());
        assertEquals(1, lock.getPager().getCurrentItem());
        assertNotNull(lock.getPager().getCurrentBanner().banner);
        assertNotEquals(first, lock.getPager().getCurrentBanner().file);
    }

    @Test
    public void swipeUpUnlocks() throws Exception {
        LockPagerView lock = LockScreens.show();
        swipeUp(lock);
        // framesUntil keeps drawing until the unlock animation removes the view, giving up after
        // 500 frames.
        LockScreens.framesUntil(() -> lock.getParent() == null);
        assertNull(lock.getParent());
    }

    @Test
    public void swipeDownOpensQuickLaunchPanel() throws Exception {
        LockPagerView lock = LockScreens.show();
        // A downward drag from y 150 to 300 at x 160 must open the panel at once, with no idling.
        LockScreens.swipe(lock, 160, 150, 160, 300);
        assertTrue(lock.topWidgetsOpened);
        assertEquals(View.VISIBLE, panel(lock).getVisibility());
    }

    @Test
    public void callTakesLockScreenAwayAndPutsItBack() throws Exception {
        LockPagerView lock = LockScreens.show();
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing removes the lock screen at once, and a screen-off during the call must not bring
        // it back.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(lock.getParent());
        LockScreens.screenOff();
        assertNull(lock.getParent());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Only after going through off-hook to idle is the lock view attached again and marked
        // resumed.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertNotNull(lock.getParent());
        assertTrue(lock.resumed);
    }

    @Test
    public void saveWallpaperToAlbum() throws Exception {
        LockPagerView lock = LockScreens.show();
        showButtons(lock);
        // Child 0 of the page's simple buttons saves the current wallpaper as swipe1.jpg in the
        // album folder.
        LockScreens.tap(lock.getPager().getCurrentView().simpleButtons.getChildAt(0));
        File saved = new File(Environment.getExternalStorageDirectory(),
                "Pictures/SwipeWallpapers/swipe1.jpg");
        assertTrue(saved.length() > 0);
        assertEquals(string(R.string.saved_in_album), toast(lock));
        LockScreens.idle(2000);
        // After 2 s on the looper the toast must have been removed, so the last child is no longer
        // a TextView.
        assertNull(toast(lock));
    }

    @Test
    public void starredWallpaperIsFirstOnNextLockUntilUnstarred() throws Exception {
        LockPagerView lock = LockScreens.show();
        LockScreens.swipe(lock, lock.getWidth() * 0.9f, 300, lock.getWidth() * 0.1f, 300);
        LockScreens.framesUntil(() -> lock.getPager().getScrollX() == lock.getWidth());
        // Child 2 of the simple buttons stars the wallpaper on page 1. On the next screen-off the
        // first banner's file must be "fav".
        LockScreens.tap(lock.getPager().getCurrentView().simpleButtons.getChildAt(2));
        assertEquals(string(R.string.attached), toast(lock));
        unlock(lock);

        LockScreens.screenOff();
        assertEquals("fav", lock.getPager().getCurrentBanner().file);
        showButtons(lock);
        // Tapping the same button again unstars it, and the lock after that must start on another
        // file.
        LockScreens.tap(lock.getPager().getCurrentView().simpleButtons.getChildAt(2));
        assertEquals(string(R.string.disattached), toast(lock));
        unlock(lock);

        LockScreens.screenOff();
        assertNotEquals("fav", lock.getPager().getCurrentBanner().file);
    }

    @Test
    public void quickLaunchAddRemoveAndLaunch() throws Exception {
        installApp("org.example.notes");
        String self = RuntimeEnvironment.getApplication().getPackageName();
        LockPagerView lock = LockScreens.show();
        LockScreens.swipe(lock, 160, 150, 160, 300);
        LockScreens.idle(500);
        // The plus view opens an app list, added as the lock view's last child, with the entries
        // under its first child.
        LockScreens.tap(panel(lock).plusView);
        LockScreens.idle(500);
        ViewGroup list = (ViewGroup) ((ViewGroup) lock.getChildAt(lock.getChildCount() - 1)).getChildAt(0);
        LockScreens.tap(list.getChildAt(1));
        LockScreens.idle(100);
        LockScreens.tap(list.getChildAt(0));
        LockScreens.idle(100);
        // Tapping entry 1 and then entry 0 must save both packages, the installed app first and
        // this app second.
        assertEquals(Arrays.asList("org.example.notes", self), Arrays.asList(SharedPrefsAPI.getFastApps()));

        // Panel icons are tagged with their package names. Dragging this app's icon 40 px to the
        // left from inside its corner removes it from the saved list and from the panel.
        View own = lock.findViewWithTag(self);
        int[] at = new int[2];
        own.getLocationOnScreen(at);
        long down = SystemClock.uptimeMillis();
        LockScreens.touch(lock, down, down, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10);
        LockScreens.touch(lock, down, down + 50, MotionEvent.ACTION_MOVE, at[0] - 30, at[1] + 10);
        LockScreens.touch(lock, down, down + 100, MotionEvent.ACTION_UP, at[0] - 30, at[1] + 10);
        LockScreens.framesUntil(() -> SharedPrefsAPI.getFastApps().length == 1);
        assertEquals(Arrays.asList("org.example.notes"), Arrays.asList(SharedPrefsAPI.getFastApps()));
        assertNull(lock.findViewWithTag(self));

        LockScreens.tap(lock.findViewWithTag("org.example.notes"));
        // Tapping a remaining icon starts an activity for that package and then unlocks.
        assertEquals("org.example.notes", lastStarted().getPackage());
        LockScreens.framesUntil(() -> lock.getParent() == null);
        assertNull(lock.getParent());
    }

    @Test
    public void quickLaunchBehindPin() throws Exception {
        installApp("org.example.notes");
        SharedPrefsAPI.setFastApps(new ArrayList<>(Arrays.asList("org.example.notes")));
        // Lock mode 2 with PIN 1234 puts the launch behind the PIN pad.
        SharedPrefsAPI.setLockMode(2);
        SharedPrefsAPI.setPin(1234);
        LockPagerView lock = LockScreens.show();
        LockScreens.swipe(lock, 160, 150, 160, 300);
        LockScreens.idle(500);
        // Clears any earlier start records so the next check sees only what the tap started.
        lastStarted();
        LockScreens.tap(lock.findViewWithTag("org.example.notes"));
        LockScreens.idle(100);
        assertNull(lastStarted());
        // Instead of launching, the tap must put patternBack on the lock view. The right PIN then
        // performs the launch and the unlock.
        assertSame(lock, lock.patternBack.getParent());
        LockScreens.enterPin(lock.pinLock, "1234");
        assertEquals("org.example.notes", lastStarted().getPackage());
        LockScreens.framesUntil(() -> lock.getParent() == null);
        assertNull(lock.getParent());
    }

    @Test
    public void quickLaunchOfAnUninstalledAppJustUnlocks() throws Exception {
        SharedPrefsAPI.setFastApps(new ArrayList<>(Arrays.asList("org.example.gone")));
        LockPagerView lock = LockScreens.show();
        LockScreens.swipe(lock, 160, 150, 160, 300);
        LockScreens.idle(500);
        lastStarted();
        LockScreens.tap(lock.findViewWithTag("org.example.gone"));
        // The saved package has no launcher activity, so the tap starts nothing but still unlocks.
        assertNull(lastStarted());
        LockScreens.framesUntil(() -> lock.getParent() == null);
        assertNull(lock.getParent());
    }

    @Test
    public void statusBarIsCollapsedWhenTheLockedScreenLosesFocus() throws Exception {
        int[] collapses = {0};
        // The null proxy gives default return values, and the counting proxy delegates to it after
        // counting each collapsePanels call.
        IStatusBarService nothing = ReflectionHelpers.createNullProxy(IStatusBarService.class);
        ShadowServiceManager.addBinderService("statusbar", IStatusBarService.class,
                (IStatusBarService) Proxy.newProxyInstance(IStatusBarService.class.getClassLoader(),
                        new Class<?>[] {IStatusBarService.class}, (proxy, method, args) -> {
                            collapses[0] += method.getName().equals("collapsePanels") ? 1 : 0;
                            return method.invoke(nothing, args);
                        }));
        try {
            SharedPrefsAPI.setLockMode(1);
            SharedPrefsAPI.setPattern(1236);
            LockPagerView lock = LockScreens.show();
            lock.dispatchWindowFocusChanged(false);
            LockScreens.idle(300);
            // With a pattern lock set, losing window focus must collapse the status bar exactly 3
            // times within 300 ms.
            assertEquals(3, collapses[0]);
        } finally {
            // Puts back a status bar service that counts nothing, even if an assertion failed.
            ShadowServiceManager.addBinderService("statusbar", IStatusBarService.class, nothing);
        }
    }

    @Test
    public void wrongPatternsAreRefusedAndTheThirdOffersRecoveryPin() throws Exception {
        SharedPrefsAPI.setLockMode(1);
        // The stored pattern is 1236, and every attempt draws 1-4-7-8, so all three are wrong.
        SharedPrefsAPI.setPattern(1236);
        SharedPrefsAPI.setPin(1234);
        LockPagerView lock = LockScreens.show();
        swipeUp(lock);
        LockScreens.idle(100);
        assertSame(lock, lock.patternBack.getParent());
        for (int i = 1; i <= 3; i++) {
            LockScreens.drawPattern(lock.patternLock, 1, 4, 7, 8);
            LockScreens.frames(15);
            assertNotNull(lock.getParent());
            // The first two failures keep the pattern pad visible. The third hides it and shows
            // the recovery PIN pad inside patternBack.
            assertEquals(i < 3 ? View.VISIBLE : View.INVISIBLE, lock.patternLock.getVisibility());
        }
        assertSame(lock.patternBack, lock.pinLock.getParent());
        LockScreens.enterPin(lock.pinLock, "1234");
        LockScreens.framesUntil(() -> lock.getParent() == null);
        assertNull(lock.getParent());
    }

    @Test
    public void saveTakesFirstFreeNumber() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/SwipeWallpapers");
        dir.mkdirs();
        // Existing files swipe1 and swipe2 are taken, so the save must pick swipe3.
        new File(dir, "swipe1.jpg").createNewFile();
        new File(dir, "swipe2.jpg").createNewFile();
        LockPagerView lock = LockScreens.show();
        showButtons(lock);
        LockScreens.tap(lock.getPager().getCurrentView().simpleButtons.getChildAt(0));
        assertTrue(new File(dir, "swipe3.jpg").length() > 0);
    }

    @Test
    public void saveWhereNoAlbumCanBeShowsCantSave() throws Exception {
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        // A plain file where the album folder should be stops the folder from being created, so
        // the save ends with the cant_save toast.
        new File(pictures, "SwipeWallpapers").createNewFile();
        LockPagerView lock = LockScreens.show();
        showButtons(lock);
        LockScreens.tap(lock.getPager().getCurrentView().simpleButtons.getChildAt(0));
        assertEquals(string(R.string.cant_save), toast(lock));
    }

    /** The activity started last since the previous call, or null. */
    static Intent lastStarted() {
        // Takes the next pending start record and then empties the queue, so a later call sees
        // only starts made after this call.
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        return last;
    }

    static void installApp(String packageName) {
        // Registers a Main activity with a MAIN/LAUNCHER filter, so the package manager can
        // resolve a launch intent for the package.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        try {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addIntentFilterForActivity(main, launcher);
        } catch (Exception e) {
            // The checked exception from the shadow is wrapped so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the first FastApps child of the lock view, or null when the panel is not attached.
     */
    static FastApps panel(LockPagerView lock) {
        for (int i = 0; i < lock.getChildCount(); i++) {
            if (lock.getChildAt(i) instanceof FastApps) {
                return (FastApps) lock.getChildAt(i);
            }
        }
        return null;
    }

    /** A tap on the first page brings up its buttons, which the clock hides there. */
    static void showButtons(LockPagerView lock) {
        LockScreens.tap(lock.getPager().getCurrentView());
        LockScreens.idle(100);
    }

    static void swipeUp(LockPagerView lock) {
        LockScreens.swipe(lock, lock.getWidth() / 2f, lock.getHeight() * 0.8f, lock.getWidth() / 2f,
                lock.getHeight() * 0.3f);
    }

    static void unlock(LockPagerView lock) throws InterruptedException {
        swipeUp(lock);
        LockScreens.framesUntil(() -> lock.getParent() == null);
    }

    static String toast(LockPagerView lock) {
        // Relies on the toast being the lock view's last child. Any other last child reads as no
        // toast.
        View last = lock.getChildAt(lock.getChildCount() - 1);
        return last instanceof TextView ? ((TextView) last).getText().toString() : null;
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
