/*
 * Runs the lock screen against the stub backend and checks how its banners are shown and counted.
 * `up` starts the stub, signs up and resets the static banner fields of `BannerObject`, so earlier
 * tests cannot leave a banner pending. Each test swipes pages until one is `isLookable`, then
 * checks the counts the stub records with `lookCount(id, tapped)`: false counts views and true
 * counts taps. It also checks the `ACTION_VIEW` intent that a tap starts.
 */
package ru.elvodex.lockfree.ui;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

import ru.elvodex.lockfree.ads.BannerObject;
import ru.elvodex.lockfree.custom.FastApps;
import ru.elvodex.lockfree.util.SharedPrefsAPI;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.elvodex.lockfree.ui.SocialsFragmentTest.await;

/**
 * Banners of the stand-in backend on the lock screen: fetched, shown after 15 swipes or in the
 * quick-launch panel, their views and taps counted.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {


    @Before
    public void up() throws Exception {
        StubServer.start();
        LockScreens.signUpAtServer();
        // the banner state of a new process, whatever lock screens of earlier tests left
        for (String name : new String[] {"adIsLoading", "preparedBanner", "haveBanner", "isWaiting"}) {
            Field field = BannerObject.class.getDeclaredField(name);
            field.setAccessible(true);
            // A primitive field cannot be set to null, so boolean fields are reset to false and
            // all others to null.
            field.set(null, field.getType() == boolean.class ? false : null);
        }
    }

    @After
    public void down() {
        StubServer.stop();
    }

    @Test
    public void bannerAfter15SwipesIsSeenAndTapped() throws Exception {
        LockPagerView lock = LockScreens.show();
        // Waits until the banner list has been fetched from the stub.
        await(() -> SharedPrefsAPI.getLastBannerUpdate() != 0);
        assertTrue(toBanner(lock, 30) > 15);
        assertEquals("spring", current(lock).name);
        assertNotNull(current(lock).banner);
        // A banner that is only on screen is not yet counted as viewed.
        assertEquals(0, StubServer.lookCount(1, false));

        swipeLeft(lock);
        // Leaving the banner's page sends the view.
        await(() -> StubServer.lookCount(1, false) == 1);
        // back to the banner, and a tap on it opens its link
        LockScreens.swipe(lock, lock.getWidth() * 0.1f, 300, lock.getWidth() * 0.9f, 300);
        LockScreens.frames(30);
        LockScreens.tap(lock.getPager().getCurrentView());
        // Tapping the banner removes the lock screen from its window before the link opens.
        LockScreens.framesUntil(() -> lock.getParent() == null);
        await(() -> StubServer.lookCount(1, true) == 1);
        // Coming back to the banner did not count a second view.
        assertEquals(1, StubServer.lookCount(1, false));
        assertEquals("http://shop.example/spring", lastView().getDataString());
    }

    @Test
    public void bannerPageMadeAgainAfterItsBannerIsGoneShowsAWallpaper() throws Exception {
        LockPagerView lock = LockScreens.show();
        await(() -> SharedPrefsAPI.getLastBannerUpdate() != 0);
        toBanner(lock, 30);
        assertEquals("spring", current(lock).name);
        // two pages on, the banner's page is let go
        swipeLeft(lock);
        swipeLeft(lock);
        // the backend no longer lists spring, and another banner has been prepared since
        SharedPrefsAPI.updateBanners(new ArrayList<>());
        // org.json accepts the unquoted keys and values in this string.
        SharedPrefsAPI.setPreparedBanner(BannerObject.parseFromServer(new JSONObject("{type: banner, "
                + "bannerid: 4, name: autumn, placeURL: 'http://banners.example/', linkURL: "
                + "'http://shop.example/autumn', finishDate: '2099-12-31', maxUniqueCountViews: 3}")));
        // Two swipes back reach the banner's page again, rebuilt after it was let go.
        for (int i = 0; i < 2; i++) {
            LockScreens.swipe(lock, lock.getWidth() * 0.1f, 300, lock.getWidth() * 0.9f, 300);
            LockScreens.frames(30);
        }
        // The rebuilt page is no longer a banner to count, yet it still has an image to show.
        assertFalse(current(lock).isLookable);
        assertNotNull(current(lock).banner);
    }

    @Test
    public void nextBannerComes15SwipesLaterAndNoneOverItsDailyCap() throws Exception {
        LockPagerView lock = LockScreens.show();
        await(() -> SharedPrefsAPI.getLastBannerUpdate() != 0);
        // spring was seen once earlier today (its cap is 3), and an earlier lock screen had swipes of its own
        SharedPrefsAPI.lookBanner(1);
        for (int i = 0; i < 6; i++) {
            swipeLeft(lock);
        }
        LockPagerViewTest.unlock(lock);
        lock = LockScreens.screenOff();
        // With swipes carried over, the banner comes sooner than 30 swipes, and it still comes no
        // sooner than 15.
        assertTrue(toBanner(lock, 30) < 30);
        assertTrue(toBanner(lock, 30) >= 15);
        assertEquals("spring", current(lock).name);
        // The earlier view plus the two banners shown here reach spring's cap of 3, so 20 more
        // swipes show no banner.
        toBanner(lock, 20);
        assertFalse(current(lock).isLookable);
    }

    @Test
    public void panelAppBannerIsInTheQuickLaunchPanelAndItsTapCounted() throws Exception {
        LockPagerView lock = LockScreens.show();
        await(() -> SharedPrefsAPI.getLastBannerUpdate() != 0);
        // A downward swipe near the top opens the quick-launch panel.
        LockScreens.swipe(lock, 160, 150, 160, 300);
        LockScreens.frames(30);
        FastApps panel = LockPagerViewTest.panel(lock);
        // The panel's ad app is banner 3 from the stub.
        assertEquals(3, panel.adApp.id);

        LockScreens.tap(panel.getChildAt(0));
        await(() -> StubServer.lookCount(3, true) == 1);
        assertEquals("http://shop.example/notes", lastView().getDataString());
    }

    private Intent lastView() {
        // Skips the other started activities until the link intent is reached.
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(started.getAction()));
        return started;
    }

    private static BannerObject current(LockPagerView lock) {
        return lock.getPager().getCurrentBanner();
    }

    /** Swipes until a banner shows, at most max times; returns how many swipes that took. */
    private static int toBanner(LockPagerView lock, int max) throws InterruptedException {
        int swipes = 0;
        // Always swipes at least once, even when a banner already shows; `max` bounds the search
        // when none comes.
        do {
            swipeLeft(lock);
            swipes++;
        } while (!current(lock).isLookable && swipes < max);
        return swipes;
    }

    static void swipeLeft(LockPagerView lock) throws InterruptedException {
        // A swipe from 90% to 10% of the width at y=300 moves forward one page; the 30 frames let
        // the page settle.
        LockScreens.swipe(lock, lock.getWidth() * 0.9f, 300, lock.getWidth() * 0.1f, 300);
        LockScreens.frames(30);
    }
}
