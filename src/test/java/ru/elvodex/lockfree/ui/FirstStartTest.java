/*
 * Drives a fresh install through Robolectric, from the launch intent through sign-up and the
 * tutorial to the first MainActivity and HomeScreenSettings. StubServer runs around every test and
 * receives sign-up requests, which the tests then read back as user maps. The tutorial test pauses
 * frame callbacks, so time moves only through the looper helpers here. dragSideways and swipe
 * build MotionEvents against the pager and then advance that clock so paging and panel animations
 * finish. find walks the view tree to pick buttons by their visible text rather than by id.
 */
package ru.elvodex.lockfree.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.custom.HomeScreenSettings;
import ru.elvodex.lockfree.service.LockService;
import ru.elvodex.lockfree.util.SharedPrefsAPI;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fresh install: the launcher, sign-up, the tutorial and the first MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    /**
     * The Robolectric application, used for system services, the package manager and string
     * resources in every test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void up() throws Exception {
        // Runs before each test so the sign-up request in signUpReachesServerAndTutorial has a
        // server to reach, and the user list read afterwards comes from this server.
        StubServer.start();
    }

    @After
    public void down() {
        StubServer.stop();
    }

    @Test
    public void launcherOpensSignUp() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume. In a fresh install MainActivity must hand over to
        // RegistrationActivity and finish itself rather than show its own screen.
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(RegistrationActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void signUpReachesServerAndTutorial() throws Exception {
        // The host's part: a device id, and a last known location (Robolectric's Geocoder then
        // finds no address for it).
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(55.75);
        location.setLongitude(37.62);
        // Gives the location shadow this fix, so the registration screen reads it as the last
        // known location.
        shadowOf(lm).simulateLocation(location);

        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) reg.findViewById(R.id.birthdate_et)).setText("25");
        ((RadioButton) reg.findViewById(R.id.radioFemale)).performClick();
        // The sign-up request finishes asynchronously, so the loop below waits for the next
        // activity instead of checking at once.
        reg.findViewById(R.id.signupBtn).performClick();

        Intent next = null;
        // The loop polls at most 100 times, sleeping 50 ms of real time and then running the main
        // looper, about 5 s in all, and stops as soon as an activity start is recorded.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(reg).getNextStartedActivity();
        }
        // If the loop runs out, next is still null and this line throws a NullPointerException
        // instead of failing the assertion.
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LockService.class.getName(),
                shadowOf(reg.getApplication()).getNextStartedService().getComponent().getClassName());
        // Sign-up must also start LockService and leave a ready count of 7. The first user stored
        // by the server must carry the form's values.
        assertEquals(7, SharedPrefsAPI.getReadyCount());
        Map<String, String> user = StubServer.users().get(0);
        assertEquals("F", user.get("sex"));
        // An age of 25 becomes January 1 of the current year minus 25; in year Y the field reads
        // "(Y-25)-01-01".
        assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 25) + "-01-01", user.get("birthday"));
        assertEquals("Unknown", user.get("cityName"));
        assertEquals("358240051111110", user.get("deviceid"));
    }

    @Test
    public void badAgeShowsAlert() {
        // Each bad age takes its own branch: an empty field, text that is not a number ("2a"), and
        // a number the form refuses ("3").
        assertEquals(app.getString(R.string.enter_age), alertAfter(""));
        assertEquals(app.getString(R.string.enter_number_in_field_for_age), alertAfter("2a"));
        assertEquals(app.getString(R.string.enter_please_normal_age), alertAfter("3"));
        // None of the refused forms may have reached the server.
        assertTrue(StubServer.users().isEmpty());
    }

    /** Types an age, taps sign-up and gives the text of the alert that comes up. */
    private String alertAfter(String age) {
        // A new activity for each call, so each alert comes from a screen with no earlier dialog.
        FragmentActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) reg.findViewById(R.id.birthdate_et)).setText(age);
        reg.findViewById(R.id.signupBtn).performClick();
        // Runs the posted fragment transaction so the alert exists and has a view when it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(reg).getNextStartedActivity());
        // The alert is found by its fragment tag "missiles". If the age was accepted there is no
        // such fragment, and the next line throws.
        DialogFragment alert = (DialogFragment) reg.getSupportFragmentManager().findFragmentByTag("missiles");
        return ((TextView) alert.getView().findViewById(R.id.black_alert_tv)).getText().toString();
    }

    /**
     * NATIVE graphics mode lets views draw real pixels into a Bitmap, which phoneScreenShows needs
     * for its alpha check.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tutorialEndOpensMainActivityAndHomeScreenSettingsOnce() {
        // The tutorial's arrows blink without end: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        // Marks the client as registered, so the MainActivity opened at the end does not send the
        // user back to sign-up.
        SharedPrefsAPI.setClientRegistred();
        Images.prepare();
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Advances the looper 100 ms so layout and posted work settle before the view tree is
        // searched.
        idle(100);
        View screen = tutorial.getWindow().getDecorView();
        find(screen, Button.class, app.getString(R.string.begin2)).performClick();
        TutorialPager pager = find(screen, TutorialPager.class, null);
        // The vertical swipes are 100 dp, converted to pixels. At density 1.5 each swipe moves 150
        // px.
        float density = app.getResources().getDisplayMetrics().density;
        // Two swipes sideways, then down to open the quick-launch panel and up to close it.
        dragSideways(pager);
        dragSideways(pager);
        // getCurrentItem counts from zero, so two drags from the first page end on item 2.
        assertEquals(2, pager.getCurrentItem());
        swipe(pager, 100 * density);
        swipe(pager, -100 * density);
        // The continue button steps through download, share and star; then a swipe up unlocks.
        Button next = find(screen, Button.class, app.getString(R.string.contin));
        // Three taps on the same continue button, one for each of the three steps the button walks
        // through.
        for (int i = 0; i < 3; i++) {
            next.performClick();
        }
        phoneScreenShows(tutorial);
        swipe(pager, -100 * density);
        // The scene fades out, and the end of the fade opens MainActivity.
        tutorial.scene.getAnimation().getTransformation(SystemClock.uptimeMillis() + 1000, new Transformation());

        Intent main = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Built from the tutorial's own intent. On this first creation MainActivity must start
        // HomeScreenSettings.
        Activity first = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent settings = shadowOf(first).getNextStartedActivity();
        assertEquals(HomeScreenSettings.class.getName(), settings.getComponent().getClassName());
        // The settings screen must build and show its skip button, which checks that its layout
        // inflated.
        assertNotNull(Robolectric.buildActivity(HomeScreenSettings.class, settings).setup().get()
                .findViewById(R.id.defLockNextBtn));
        // Made again from its saved state, it does not open it a second time.
        Activity again = Robolectric.buildActivity(MainActivity.class, main).setup(new Bundle()).get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** The phone's picture, drawn over its screen, lets what the tutorial puts there show. */
    private static void phoneScreenShows(TutorialActivity tutorial) {
        View display = tutorial.phoneDisplay;
        ViewGroup phone = (ViewGroup) display.getParent();
        // The picture is the phone's child drawn right after the display view, so it lies on top
        // of the display.
        View picture = phone.getChildAt(phone.indexOfChild(display) + 1);
        // The picture is drawn alone into an offscreen bitmap the size of the picture, so only its
        // own pixels are checked.
        Bitmap drawn = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        picture.draw(new Canvas(drawn));
        // This is the display's centre in the picture's coordinates. With display left 40 and
        // width 200 and picture left 20, x = 40 + 100 - 20 = 120.
        int x = display.getLeft() + display.getWidth() / 2 - picture.getLeft();
        int y = display.getTop() + display.getHeight() / 2 - picture.getTop();
        // Alpha 0 at that point means the picture leaves a transparent hole over the display.
        assertEquals(0, Color.alpha(drawn.getPixel(x, y)));
    }

    /**
     * Moves the main looper's clock ms milliseconds ahead and runs every task that falls due on
     * the way.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger across the pager from right to left, then the pages settle. */
    private void dragSideways(View pager) {
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // The finger starts at 90% of the width and makes 8 moves of 10% each, 20 ms apart, ending
        // at 10%. On a pager 480 px wide it goes from 432 to 48 px.
        float x = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            x -= pager.getWidth() * 0.1f;
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, x, y, 0));
        // With frames paused nothing drives the scroller, so it is stepped by hand: 50 rounds of
        // 20 ms, about 1 s, each followed by computeScroll.
        for (int i = 0; i < 50; i++) {
            idle(20);
            pager.computeScroll();
        }
        idle(100);
    }

    /** A vertical swipe over the pager by dy pixels. */
    private void swipe(View pager, float dy) {
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // Down and up only, 100 ms apart and dy pixels apart at x = 10, with no MOVE events. A
        // positive dy is a downward swipe and a negative dy an upward one.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y + dy, 0));
        // 500 ms on the looper for the panel or unlock animation that the swipe starts.
        idle(500);
    }

    /** The first view of a type under root, with the given text if one is given. */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // This is a depth-first search that checks the root before its children. Passing text
        // casts the view to TextView, so text may only be given for TextView types.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when nothing under root matches; callers then fail with a
        // NullPointerException.
        return null;
    }
}
