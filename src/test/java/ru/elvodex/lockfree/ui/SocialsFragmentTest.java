/*
 * Robolectric tests that open MainActivity on its socials page, click a social's row, run the
 * sign-in activity that the click starts for a result, and hand that result back to MainActivity
 * the way Android would. Each test then checks what SharedPrefsAPI stored (token, user id, chosen
 * socials) and that the row's checkbox follows. StubServer runs for the length of each test. The
 * helpers find rows through the checkbox each row keeps as its tag, and await pumps the main
 * looper while background work completes.
 */
package ru.elvodex.lockfree.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.vk.sdk.VKAuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.VKImages;
import ru.elvodex.lockfree.util.Constants;
import ru.elvodex.lockfree.util.SharedPrefsAPI;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Turning the VK and Instagram feeds on and off on MainActivity's socials page. */
@RunWith(RobolectricTestRunner.class)
public class SocialsFragmentTest {
    /**
     * Kept, besides the activity, so that a test can drive the activity through pause and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void up() throws Exception {
        StubServer.start();
        SharedPrefsAPI.setClientRegistred();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void down() {
        StubServer.stop();
    }

    @Test
    public void vkSignsInAndTurnsOff() {
        // On an unchecked social, the click does not tick the box; it starts that social's sign-in
        // for a result, and the request code must match.
        row(2).performClick();
        ShadowActivity.IntentForResult auth = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(61992, auth.requestCode);
        // The sign-in activity is built from the very intent MainActivity started, and the test
        // waits for it to finish itself; its result code and data then go back through
        // receiveResult.
        Activity signIn = Robolectric.buildActivity(VKAuthActivity.class, auth.intent).setup().get();
        await(signIn::isFinishing);
        shadowOf(main).receiveResult(auth.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        // The pause and resume that returning from another activity brings happen before any of
        // the checks below.
        controller.pause().resume();

        assertEquals("vk-token-5001", SharedPrefsAPI.getVKToken());
        assertEquals(5001, SharedPrefsAPI.getUserVKID());
        // The profile info only arrives from background work, so it is awaited rather than
        // asserted at once.
        await(() -> VKImages.getMyProfileInfo() != null);
        assertTrue(SharedPrefsAPI.getChoosedSocials().contains(2));
        assertTrue(box(2).isChecked());

        // A second click on a checked row unticks it and drops social 2 from the chosen set.
        row(2).performClick();
        assertFalse(SharedPrefsAPI.getChoosedSocials().contains(2));
        assertFalse(box(2).isChecked());
    }

    @Test
    public void instagramSignsInThroughItsRedirect() {
        row(1).performClick();
        ShadowActivity.IntentForResult auth = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, auth.requestCode);
        Activity signIn = Robolectric.buildActivity(InstAuthActivity.class, auth.intent).setup().get();
        // InstAuthActivity's content holds a single WebView at index 0.
        WebView web = (WebView) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        // Calling the client directly stands for the page reaching the redirect with a code; the
        // client must claim that URL, after which the activity finishes with RESULT_OK and the
        // token is stored.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://swipe.example/?code=c0de"));
        await(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // Null data is passed back, so the result code alone must be enough on MainActivity's
        // side.
        shadowOf(main).receiveResult(auth.intent, Activity.RESULT_OK, null);

        assertEquals("inst-token-9001", SharedPrefsAPI.getInstToken());
        assertTrue(SharedPrefsAPI.getChoosedSocials().contains(1));
    }

    /**
     * Each row keeps its CheckBox as its tag, and the box's own tag is the social's entry in
     * Constants.SOCIALS_IMG, so the match goes through that map; with no match the test fails with
     * an AssertionError.
     */
    private CheckBox box(int social) {
        LinearLayout rows = (LinearLayout) main.findViewById(R.id.categoriesView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            CheckBox box = (CheckBox) rows.getChildAt(i).getTag();
            if (box.getTag().equals(Constants.SOCIALS_IMG.get(social))) {
                return box;
            }
        }
        throw new AssertionError("no row of social " + social);
    }

    /** The row of a social, which holds its box as its tag. */
    private View row(int social) {
        LinearLayout rows = (LinearLayout) main.findViewById(R.id.categoriesView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Compared by identity with the box that box(social) finds, and that lookup scans
            // every row again on each pass.
            if (rows.getChildAt(i).getTag() == box(social)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row of social " + social);
    }

    /** Runs the main looper until the condition holds (background work answers it), 10 s at most. */
    public static void await(BooleanSupplier condition) {
        // 500 passes of 20 ms give the 10 s limit; each pass idles the main looper so callbacks
        // posted by background threads run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Fails the test if the condition never held; an interrupt while sleeping also fails it,
        // as an AssertionError.
        assertTrue(condition.getAsBoolean());
    }
}
