/*
 * Checks how `InfoView` applies the clock settings saved through `SharedPrefsAPI`. The `size`
 * value picks the clock text size, `font` picks the typeface and `place` picks the horizontal
 * gravity. As traced here, size 3 gives 96 dp and size 0 gives 48 dp. Font 3 keeps
 * `Typeface.DEFAULT`, while fonts 0 to 2 replace it. Place 0, 1 and 2 give left, center and right.
 * `refreshParams` reads the saved settings again only while the static `needToChangeParams` is
 * set, and clears it afterwards. The clock text follows minute-tick broadcasts only between
 * `onResume` and `onPause`.
 */
package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ru.elvodex.lockfree.util.SharedPrefsAPI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoViewTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void savedParamsGiveSizeFontAndPlace() {
        float density = app.getResources().getDisplayMetrics().density;
        save(3, 3, 0);
        TextView time = time(new InfoView(app));
        // The text size is in pixels, scaled by display density; the 0.5 tolerance absorbs float
        // rounding.
        assertEquals(96 * density, time.getTextSize(), 0.5);
        assertSame(Typeface.DEFAULT, time.getTypeface());
        assertEquals(Gravity.LEFT, time.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        for (int font = 0; font < 3; font++) {
            save(0, font, 1);
            time = time(new InfoView(app));
            assertEquals(48 * density, time.getTextSize(), 0.5);
            assertNotSame(Typeface.DEFAULT, time.getTypeface());
            assertEquals(Gravity.CENTER_HORIZONTAL, time.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        }
    }

    @Test
    public void savedParamsAreTakenAgainOnlyWhenChanged() {
        save(0, 3, 0);
        InfoView view = new InfoView(app);
        save(0, 3, 2);
        // With the flag cleared, `refreshParams` keeps place 0 (left) even though place 2 has been
        // saved.
        InfoView.needToChangeParams = false;
        view.refreshParams();
        assertEquals(Gravity.LEFT, time(view).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        InfoView.needToChangeParams = true;
        view.refreshParams();
        assertEquals(Gravity.RIGHT, time(view).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertFalse(InfoView.needToChangeParams);
    }

    @Test
    public void timeFollowsMinuteTicksBetweenResumeAndPause() {
        TimeZone zone = TimeZone.getDefault();
        try {
            InfoView view = new InfoView(app);
            view.onResume();
            // Moving the time zone changes the formatted time, so the test can tell whether the
            // tick redrew the text.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
            tick();
            assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), time(view).getText().toString());
            view.onPause();
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
            tick();
            // After `onPause`, the tick is ignored and the text keeps the +05:30 time. That time
            // is 8.5 hours away from -03:00, so the two can never match.
            assertNotEquals(new SimpleDateFormat("HH:mm").format(new Date()), time(view).getText().toString());
        } finally {
            // Restores the zone so later tests format times in the usual zone.
            TimeZone.setDefault(zone);
        }
    }

    private void tick() {
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Runs the main looper so the broadcast actually reaches the view's receiver.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void save(int size, int font, int place) {
        InfoView.ClockParams params = new InfoView.ClockParams();
        params.size = size;
        params.font = font;
        params.place = place;
        SharedPrefsAPI.setClockParams(params);
    }

    private static TextView time(InfoView view) {
        // Child 0 holds the time; `LockServiceTest` reads the date from child 1.
        return (TextView) view.getChildAt(0);
    }
}
