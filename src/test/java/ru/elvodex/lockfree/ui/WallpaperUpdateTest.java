/*
 * Robolectric tests of choosing wallpaper categories and running an update against StubServer.
 * Before each test the device is signed up through LockScreens and MainActivity is opened on its
 * categories page (pager item 2). Clicking a row toggles its category; the update then runs in the
 * background, and awaitUpdate waits on Images.isUpdating until it ends. The tests check the
 * progress label, the count and names of the downloaded files, the order of the lock screen's
 * pages, an update started by the screen turning off, and the alert shown when offline.
 */
package ru.elvodex.lockfree.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.util.Constants;
import ru.elvodex.lockfree.util.SharedPrefsAPI;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing wallpaper categories on MainActivity's categories page and updating the wallpapers
 * from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperUpdateTest {

    /**
     * Robolectric's application context, used for the files directory and the system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void up() throws Exception {
        StubServer.start();
        LockScreens.signUpAtServer();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void down() {
        StubServer.stop();
    }

    private View page(int position) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // this finds the page at a position; a page not yet created gives a NullPointerException
        // here.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    /** The row of a category key in a list of categories. */
    private static View row(View list, String key) {
        ViewGroup rows = (ViewGroup) list.findViewById(R.id.categoriesView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // As on the socials page, a row's tag is a view whose own tag is the category's entry
            // in Constants.CATEGORIES_IMG; rows with no tag are skipped.
            View box = (View) rows.getChildAt(i).getTag();
            if (box != null && Constants.CATEGORIES_IMG.get(key).equals(box.getTag())) {
                return rows.getChildAt(i);
            }
        }
        // With no match the caller's performClick fails with a NullPointerException.
        return null;
    }

    /** Lets the update task run to its end, for at most 30 s. */
    private static void awaitUpdate() throws InterruptedException {
        // The first sleep and idle give the task time to start before isUpdating is first read;
        // read earlier, a task not yet begun would end the wait at once.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        // 600 passes of 50 ms make the 30 s limit; on timeout the loop just ends and the asserts
        // that follow decide.
        for (int i = 0; i < 600 && Images.isUpdating; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void twoChosenCategoriesBecomeTheLockScreenWallpapers() throws Exception {
        // Both rows start unticked, so these clicks choose two categories.
        row(page(2), "space").performClick();
        row(page(2), "city").performClick();
        Button update = (Button) page(2).findViewById(R.id.saveCatsBtn);
        final List<String> shown = new ArrayList<>();
        // Every text the button shows is recorded, so that a progress label that has gone by the
        // time the update ends can still be checked.
        update.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        update.performClick();
        awaitUpdate();

        // The button must at some point have shown the update label at 50%.
        assertTrue(shown.contains("Идет обновление...50%"));
        // LOAD_COUNT new wallpapers are counted and stored as newa0 up to newa(LOAD_COUNT - 1) in
        // the files directory.
        assertEquals(Images.LOAD_COUNT, SharedPrefsAPI.getNewCount());
        for (int i = 0; i < Images.LOAD_COUNT; i++) {
            assertTrue(new File(app.getFilesDir(), "newa" + i).exists());
        }
        LockPagerView lock = LockScreens.show();
        // The lock screen opens on a new wallpaper, with its bitmap already loaded.
        assertTrue(lock.getPager().getCurrentBanner().file.startsWith("newa"));
        assertNotNull(lock.getPager().getCurrentBanner().banner);
        // past the new ones, the pages pass on to photos cached from the rest of the albums
        for (int i = 0; i < Images.LOAD_COUNT; i++) {
            // LOAD_COUNT swipes from the first page go past every new wallpaper.
            BannerTest.swipeLeft(lock);
        }
        assertTrue(lock.getPager().getCurrentBanner().file.startsWith("cached"));
    }

    @Test
    public void categoriesOfTheVkPageAnd500pxAreFetchedWhenTheLockScreenNextShows() throws Exception {
        // The lock screen is shown and unlocked once before any choice is made.
        LockPagerViewTest.unlock(LockScreens.show());
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        row(page(3), "cats").performClick();
        ((ViewGroup) page(3).findViewById(R.id.categoriesView)).getChildAt(0).performClick();
        CategoriesActivity px = Robolectric.buildActivity(CategoriesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        row(px.getWindow().getDecorView(), "transport").performClick();

        // No update button is pressed: turning the screen off alone must start fetching the chosen
        // categories.
        LockScreens.screenOff();
        awaitUpdate();
        assertEquals(Images.LOAD_COUNT, SharedPrefsAPI.getNewCount());
    }

    @Test
    public void updateOfflineAsksToCheckTheConnection() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the update button must not start an update.
        shadowOf(cm).setActiveNetworkInfo(null);
        page(2).findViewById(R.id.saveCatsBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The alert is found by the fragment tag "missiles", and its text view must read the
        // check_connection string.
        DialogFragment alert = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("missiles");
        assertEquals(app.getString(R.string.check_connection),
                ((TextView) alert.getView().findViewById(R.id.black_alert_tv)).getText().toString());
        assertFalse(Images.isUpdating);
    }
}
