/*
 * Robolectric tests of PatternLockChooseActivity. A pattern is accepted only when it is drawn
 * twice the same way. After that a recovery PIN can be entered twice before the activity finishes
 * with RESULT_OK. The first test then shows the lock screen, unlocks it with the new pattern and
 * checks the PIN saved afterwards. The second test shows that a short pattern or an unmatched
 * repeat leaves the saved pattern alone and restarts entry. securityPage, info and fade are
 * package-private because PinLockChooseActivityTest uses them as well.
 */
package ru.elvodex.lockfree.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.locks.PatternLock;
import ru.elvodex.lockfree.locks.PinLock;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatternLockChooseActivityTest {

    @Test
    public void patternChosenWithRecoveryPinIsAskedOnUnlock() throws Exception {
        // An older PIN is saved first, so that the check after the first PIN entry can show it is
        // still 1234.
        SharedPrefsAPI.setPin(1234);
        MainActivity main = securityPage();
        // securityTB is the pattern toggle on the security page; clicking it starts the chooser
        // for a result.
        main.findViewById(R.id.securityTB).performClick();
        ShadowActivity.IntentForResult choose = shadowOf(main).getNextStartedActivityForResult();
        PatternLockChooseActivity chooser = Robolectric.buildActivity(PatternLockChooseActivity.class,
                choose.intent).setup().get();
        PatternLock pattern = (PatternLock) chooser.findViewById(R.id.patternLock);
        // Four points (1, 2, 3, 6) are accepted as a first entry; the other test shows that three
        // are refused.
        LockScreens.drawPattern(pattern, 1, 2, 3, 6);
        assertEquals(chooser.getString(R.string.repeat_pattern), info(chooser));
        // The previous drawing gets its fade frames before the repeat is drawn.
        fade(pattern);
        LockScreens.drawPattern(pattern, 1, 2, 3, 6);
        assertEquals(chooser.getString(R.string.pattern_set), info(chooser));
        chooser.findViewById(R.id.nextPatternBtn).performClick();
        // Lets the switch from pattern input to PIN input run.
        LockScreens.idle(100);
        PinLock pin = (PinLock) chooser.findViewById(R.id.pinLock);
        LockScreens.enterPin(pin, "2580");
        // One PIN entry alone leaves the saved PIN unchanged.
        assertEquals(1234, SharedPrefsAPI.getPin());
        LockScreens.enterPin(pin, "2580");
        assertEquals(chooser.getString(R.string.pin_set), info(chooser));
        chooser.findViewById(R.id.nextPatternBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertTrue(chooser.isFinishing());

        LockPagerView lock = LockScreens.show();
        // Swiping up must bring the pattern screen, patternBack, into the lock view before the
        // pattern is drawn.
        LockPagerViewTest.swipeUp(lock);
        LockScreens.idle(100);
        assertSame(lock, lock.patternBack.getParent());
        LockScreens.drawPattern(lock.patternLock, 1, 2, 3, 6);
        // The lock view is removed from its parent when it unlocks; this waits frame by frame
        // until that happens.
        LockScreens.framesUntil(() -> lock.getParent() == null);
        assertNull(lock.getParent());
        // After unlocking, the saved PIN is the newly chosen 2580, no longer 1234.
        assertEquals(2580, SharedPrefsAPI.getPin());
    }

    @Test
    public void shortOrUnmatchedPatternIsNotSet() throws Exception {
        // A known saved pattern, so the test can show that no failed entry replaces it.
        SharedPrefsAPI.setPattern(1478);
        PatternLockChooseActivity chooser = Robolectric.setupActivity(PatternLockChooseActivity.class);
        PatternLock pattern = (PatternLock) chooser.findViewById(R.id.patternLock);
        // Trace: 1,2,3 is too short; after a fade 1,2,3,6 is taken as the first entry; 1,2,3,6,9
        // does not match it, so a mismatch message shows and the next button stays hidden.
        LockScreens.drawPattern(pattern, 1, 2, 3);
        assertEquals(chooser.getString(R.string.need_more_than_4), info(chooser));
        fade(pattern);
        LockScreens.drawPattern(pattern, 1, 2, 3, 6);
        fade(pattern);
        LockScreens.drawPattern(pattern, 1, 2, 3, 6, 9);
        assertEquals(chooser.getString(R.string.not_right_write_pattern_again), info(chooser));
        assertNotEquals(View.VISIBLE, chooser.findViewById(R.id.nextPatternBtn).getVisibility());
        assertEquals(1478, SharedPrefsAPI.getPattern());
        fade(pattern);
        // The next pattern is a new first entry.
        LockScreens.drawPattern(pattern, 7, 8, 9, 6);
        assertEquals(chooser.getString(R.string.repeat_pattern), info(chooser));
        assertEquals(1478, SharedPrefsAPI.getPattern());
    }

    /**
     * Marks the client registered, builds MainActivity with the default intent, moves to position
     * 1 and idles the looper so the security fragment is attached before its toggles are clicked.
     */
    static MainActivity securityPage() {
        SharedPrefsAPI.setClientRegistred();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        LockScreens.idle(0);
        return main;
    }

    static String info(Activity chooser) {
        // infoTV is where a chooser reports its state, so tests compare its text with string
        // resources.
        return ((TextView) chooser.findViewById(R.id.infoTV)).getText().toString();
    }

    /** The frames in which a drawn pattern fades away. */
    static void fade(View pattern) {
        // The bitmap takes the view's size, so the view must already be laid out:
        // Bitmap.createBitmap throws on a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(pattern.getWidth(), pattern.getHeight(),
                Bitmap.Config.ARGB_8888));
        // Ten draws give the view the frames in which the drawn pattern fades.
        for (int i = 0; i < 10; i++) {
            pattern.draw(canvas);
        }
    }
}
