/*
 * Robolectric tests of PinLockChooseActivity. A PIN is set by entering it twice the same way,
 * which finishes with RESULT_OK and saves lock mode 2. The first test then shows the lock screen:
 * a wrong PIN keeps it, shakes the dots, empties them and vibrates, and the chosen PIN removes it.
 * The second test shows that an unmatched repeat keeps the old PIN and makes the next entry a new
 * first one.
 */
package ru.elvodex.lockfree.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.locks.PinLock;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinLockChooseActivityTest {

    @Test
    public void pinChosenIsAskedOnUnlockAndAWrongOneShakesAndClears() throws Exception {
        MainActivity main = PatternLockChooseActivityTest.securityPage();
        // pinTB is the PIN toggle on the security page; clicking it starts the PIN chooser for a
        // result.
        main.findViewById(R.id.pinTB).performClick();
        ShadowActivity.IntentForResult choose = shadowOf(main).getNextStartedActivityForResult();
        PinLockChooseActivity chooser = Robolectric.buildActivity(PinLockChooseActivity.class,
                choose.intent).setup().get();
        PinLock pin = (PinLock) chooser.findViewById(R.id.pinLock);
        // The same four digits entered twice: the first is the entry, the second the confirmation.
        LockScreens.enterPin(pin, "0482");
        LockScreens.enterPin(pin, "0482");
        assertEquals(chooser.getString(R.string.pin_set), PatternLockChooseActivityTest.info(chooser));
        chooser.findViewById(R.id.nextPatternBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // A chosen PIN saves lock mode 2, where MainActivityTest used mode 1 for the pattern.
        assertEquals(2, SharedPrefsAPI.getLockMode());

        LockPagerView lock = LockScreens.show();
        LockPagerViewTest.swipeUp(lock);
        LockScreens.idle(100);
        assertSame(lock, lock.patternBack.getParent());
        // Differs from the chosen PIN only in its last digit, so the lock view must stay attached.
        LockScreens.enterPin(lock.pinLock, "0483");
        assertNotNull(lock.getParent());
        // The first child of the PIN view holds the dots; an animation on it is the shake.
        ViewGroup dots = (ViewGroup) lock.pinLock.getChildAt(0);
        assertNotNull(dots.getAnimation());
        // All four dots are back to the empty ring drawable, so the wrong entry was cleared.
        for (int i = 0; i < 4; i++) {
            assertEquals(R.drawable.pin_ring, shadowOf(((ImageView) dots.getChildAt(i)).getDrawable())
                    .getCreatedFromResId());
        }
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication()
                .getSystemService(Context.VIBRATOR_SERVICE);
        // The wrong PIN also made the device vibrate for 100 ms.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        LockScreens.enterPin(lock.pinLock, "0482");
        LockScreens.framesUntil(() -> lock.getParent() == null);
        assertNull(lock.getParent());
    }

    @Test
    public void unmatchedRepeatStartsOver() {
        // A known saved PIN, so the test can show that neither failed entry replaces it.
        SharedPrefsAPI.setPin(9999);
        PinLockChooseActivity chooser = Robolectric.setupActivity(PinLockChooseActivity.class);
        PinLock pin = (PinLock) chooser.findViewById(R.id.pinLock);
        LockScreens.enterPin(pin, "1234");
        // Trace: 1234 is the first entry and 4321 does not match it, so the mismatch message
        // shows, the next button stays hidden and 9999 is kept.
        LockScreens.enterPin(pin, "4321");
        assertEquals(chooser.getString(R.string.not_right_write_pin_again),
                PatternLockChooseActivityTest.info(chooser));
        assertNotEquals(View.VISIBLE, chooser.findViewById(R.id.nextPatternBtn).getVisibility());
        assertEquals(9999, SharedPrefsAPI.getPin());
        // After a mismatch, 5555 is taken as a new first entry and asks for a repeat.
        LockScreens.enterPin(pin, "5555");
        assertEquals(chooser.getString(R.string.repeat_pin), PatternLockChooseActivityTest.info(chooser));
        assertEquals(9999, SharedPrefsAPI.getPin());
    }
}
