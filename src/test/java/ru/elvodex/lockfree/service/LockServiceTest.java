/*
 * Checks what `LockService` does when the screen turns off. `LockScreens.show` gives an attached,
 * resumed `LockPagerView` whose current page holds the clock and date, and that page has a banner.
 * The service also starts `FakeActivity`. A second screen-off while the lock screen shows starts
 * no other activity. Once the service is destroyed, a screen-off broadcast leaves no lock screen
 * at all.
 */
package ru.elvodex.lockfree.service;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.elvodex.lockfree.ui.FakeActivity;
import ru.elvodex.lockfree.ui.LockPagerView;
import ru.elvodex.lockfree.ui.LockScreens;
import ru.elvodex.lockfree.util.LockDateFormatter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

    @Test
    public void screenOffShowsLockScreenWithClockAndWallpaper() throws Exception {
        LockPagerView lock = LockScreens.show();
        assertTrue(lock.isAttachedToWindow());
        assertTrue(lock.resumed);
        // The clock view sits on the pager's current page.
        assertSame(lock.getPager().getCurrentView(), lock.infoView.getParent());
        assertTrue(((TextView) lock.infoView.getChildAt(0)).getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals(LockDateFormatter.getDateString(),
                ((TextView) lock.infoView.getChildAt(1)).getText().toString());
        assertNotNull(lock.getPager().getCurrentBanner().banner);
        // Showing the lock screen also starts `FakeActivity`.
        assertEquals(FakeActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screenOffWhileShownStartsNothingMore() throws Exception {
        LockScreens.show();
        // Removes the start recorded by `show`, so the next check sees only new starts.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LockScreens.screenOff();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void stoppedServiceShowsNothing() throws Exception {
        ServiceController<LockService> service = LockScreens.signedUp();
        // Destroys the service before the broadcast, so no receiver of the service is left to
        // react to it.
        service.destroy();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        LockScreens.idle(0);
        // `getHardInstance` stays null, so no lock screen was created.
        assertNull(LockPagerView.getHardInstance());
    }
}
