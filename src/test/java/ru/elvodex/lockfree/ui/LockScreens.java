/*
 * Helpers that bring up the lock screen and act on it with touches. show() runs signedUp and then
 * screenOff. signedUp resets LockPagerView's static instance, prepares the images and starts
 * LockService. screenOff sends the broadcast and returns the view that LockService attaches.
 * framesUntil and frames advance both real time and the looper's clock, drawing the attached lock
 * view on each step. The touch helpers build MotionEvents that share one down time, so views see a
 * whole gesture.
 */
package ru.elvodex.lockfree.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.locks.PatternLock;
import ru.elvodex.lockfree.locks.PinLock;
import ru.elvodex.lockfree.service.LockService;
import ru.elvodex.lockfree.util.ServerAPI;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

import static org.robolectric.Shadows.shadowOf;

/**
 * Brings up the lock screen the way the app does after sign-up (wallpapers prepared, LockService
 * running) and the screen going off; touches the views it shows.
 */
public class LockScreens {

    /** Signs the device up at the stand-in server; the host gives its device id. */
    public static void signUpAtServer() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        // Fills the profile fields the registration form would set before the request is sent.
        ProfileInfo.sex = "F";
        ProfileInfo.birthday = "1990-01-01";
        ProfileInfo.cityName = "Unknown";
        ProfileInfo.countryName = "Unknown";
        ServerAPI.signUp(null);
    }

    /** Prepares the wallpapers and starts LockService, as sign-up does. */
    public static ServiceController<LockService> signedUp() throws Exception {
        // A lock view left from an earlier test belongs to its application.
        Field instance = LockPagerView.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Wallpapers just updated: no update starts.
        SharedPrefsAPI.setLastUpdate(System.currentTimeMillis());
        Images.prepare();
        // Creates the service, then delivers one start with flags 0 and start id 1, as a
        // startService call would.
        return Robolectric.buildService(LockService.class).create().startCommand(0, 1);
    }

    public static LockPagerView screenOff() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Runs only what is due now, which delivers the broadcast so the lock view is added before
        // it is returned.
        idle(0);
        return LockPagerView.getHardInstance();
    }

    public static LockPagerView show() throws Exception {
        signedUp();
        return screenOff();
    }

    /** Runs what the main looper has due in the next ms milliseconds. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Draws the lock screen a frame at a time until done holds, for at most 5 s. Its animations
     * step by the wall clock, so each frame also waits 10 ms.
     */
    public static void framesUntil(BooleanSupplier done) throws InterruptedException {
        // Needs an existing lock view; the offscreen canvas is sized to its window so each frame
        // can be drawn whole.
        LockPagerView lock = LockPagerView.getHardInstance();
        Canvas canvas = new Canvas(Bitmap.createBitmap(lock.windowWidth, lock.windowHeight,
                Bitmap.Config.ARGB_8888));
        // Up to 500 rounds of 10 ms real sleep and 16 ms on the looper. Drawing stops once the
        // view is detached, but the loop goes on until done holds or the rounds run out.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(16);
            if (lock.getParent() != null) {
                lock.draw(canvas);
            }
        }
    }

    public static void frames(int n) throws InterruptedException {
        int[] drawn = {0};
        // The counter is tested before it grows, so done holds on check n+1 and exactly n frames
        // are drawn. For n = 2, checks 0 and 1 fail and check 2 stops the loop.
        framesUntil(() -> drawn[0]++ >= n);
    }

    /** A finger going down at (x0, y0) and moving in steps of 10 ms to (x1, y1), where it lifts. */
    public static void swipe(View view, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, down, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            // Each move covers a tenth of the way. From y 150 to 300 the moves are at 165, 180,
            // ... 300, and the up repeats the endpoint at 110 ms.
            touch(view, down, down + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10,
                    y0 + (y1 - y0) * i / 10);
        }
        touch(view, down, down + 110, MotionEvent.ACTION_UP, x1, y1);
    }

    /** A tap in the middle of the view, in screen coordinates. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Sent to the root view in screen coordinates, so the whole hierarchy routes the tap,
        // including any overlay lying over the view.
        touch(view.getRootView(), down, down, MotionEvent.ACTION_DOWN, x, y);
        touch(view.getRootView(), down, down + 50, MotionEvent.ACTION_UP, x, y);
    }

    public static void touch(View view, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the pool once dispatch has returned.
        event.recycle();
    }

    /** A finger joining the pattern's nodes, numbered 1 to 9 row by row. */
    public static void drawPattern(PatternLock pad, int... nodes) {
        View root = pad.getRootView();
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= nodes.length + 1; i++) {
            // Index clamping gives a down on the first node, one move over each node in order, and
            // an up on the last node. For 1, 4, 7, 8 that is down at 1, moves at 1, 4, 7, 8 and up
            // at 8. Node n is child n - 1.
            View node = pad.getChildAt(nodes[Math.max(0, Math.min(i - 1, nodes.length - 1))] - 1);
            int[] at = new int[2];
            node.getLocationOnScreen(at);
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i <= nodes.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            touch(root, down, down + i * 50, action, at[0] + node.getWidth() / 2f,
                    at[1] + node.getHeight() / 2f);
        }
    }

    public static void enterPin(PinLock pad, String pin) {
        for (char digit : pin.toCharArray()) {
            for (int i = 0; i < pad.getChildCount(); i++) {
                View key = pad.getChildAt(i);
                // Every Button whose text is the digit gets tapped. A digit with no button is
                // skipped without failing.
                if (key instanceof Button && ((Button) key).getText().equals(String.valueOf(digit))) {
                    tap(key);
                }
            }
        }
    }

    /** The value of a private field, of o or, with o null, a static one. */
    public static Object field(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become AssertionErrors, so the calling test fails rather than
            // errors.
            throw new AssertionError(e);
        }
    }
}
