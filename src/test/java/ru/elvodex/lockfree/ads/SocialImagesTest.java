/*
 * Drives `SocialImages` against the stub servers and checks its social feeds. It checks the
 * relative-time strings of `parseTime` and that comments and likes go to the network named by
 * `Post.type`. It also checks which VK posts a feed keeps, and how feed pages behave after a
 * failed load, on empty feeds and when cleared early. As `likes` shows, type 1 is read from the
 * Instagram stub and any other type from the VK stub. `up` gives both networks a token before any
 * call, and `down` stops the stubs so each test starts fresh.
 */
package ru.elvodex.lockfree.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.format.DateFormat;

import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.elvodex.lockfree.util.SharedPrefsAPI;
import stubserver.Socials;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static ru.elvodex.lockfree.ui.LockScreens.field;
import static ru.elvodex.lockfree.ui.SocialsFragmentTest.await;

/** The rules of the social feeds: relative times, the hand-over by social type, what a feed keeps. */
@RunWith(RobolectricTestRunner.class)
public class SocialImagesTest {

    @Before
    public void up() throws Exception {
        StubServer.start();
        // The SDK needs a context before `processActivityResult` can take the token extra, as if
        // it came back from the VK login screen.
        VKUIHelper.onCreate(RuntimeEnvironment.getApplication());
        VKSdk.processActivityResult(Activity.RESULT_OK, new Intent().putExtra("extra-token-data",
                "access_token=vk-token-5001&expires_in=0&user_id=5001"));
        // Without a saved Instagram token, the type 1 calls below would have none to send.
        SharedPrefsAPI.saveInstToken("inst-token-9001");
    }

    @After
    public void down() {
        StubServer.stop();
    }

    @Test
    public void parseTimeSaysHowLongAgo() {
        // Unix seconds, the unit `parseTime` takes.
        int now = (int) (System.currentTimeMillis() / 1000);
        assertEquals("только что", SocialImages.parseTime(now - 20));
        assertEquals("минуту назад", SocialImages.parseTime(now - 60));
        assertEquals("2 минуты назад", SocialImages.parseTime(now - 2 * 60));
        assertEquals("5 минут назад", SocialImages.parseTime(now - 5 * 60));
        assertEquals("12 минут назад", SocialImages.parseTime(now - 12 * 60));
        // The word for "minute" follows Russian number agreement: 2 takes one form, 5 and 12
        // another, and 21 the same ending as 1.
        assertEquals("21 минуту назад", SocialImages.parseTime(now - 21 * 60));
        // At 61 minutes the text switches to hours, and a single hour is written without a number.
        assertEquals("час назад", SocialImages.parseTime(now - 61 * 60));
        assertEquals("4 часа назад", SocialImages.parseTime(now - 4 * 3600));

        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        int midnight = (int) (day.getTimeInMillis() / 1000);
        int fiveHoursAgo = now - 5 * 3600;
        // Whether five hours ago is still today depends on when the test runs, so the expected
        // prefix is worked out the same way. At 03:00, for instance, it is yesterday at 22:00.
        assertEquals((fiveHoursAgo >= midnight ? "сегодня в " : "вчера в ") + DateFormat.format("HH:mm", fiveHoursAgo * 1000L),
                SocialImages.parseTime(fiveHoursAgo));
        // Midnight minus 12 hours is noon yesterday.
        assertEquals("вчера в 12:00", SocialImages.parseTime(midnight - 12 * 3600));
        // Three days before midnight plus 12 hours is noon three days back, shown as the full date
        // and the time.
        assertEquals(DateFormat.format("dd.MM.yyyy", (midnight - 3 * 86400) * 1000L) + " 12:00",
                SocialImages.parseTime(midnight - 3 * 86400 + 12 * 3600));
    }

    @Test
    public void callsGoToTheNetworkOfThePost() throws Exception {
        SocialImages.Post inst = new SocialImages.Post();
        // An Instagram post is found by its media id alone; the VK post below also needs its owner
        // id.
        inst.type = 1;
        inst.id = "m3";
        SocialImages.Post vk = new SocialImages.Post();
        vk.type = 2;
        vk.ownerID = -7001;
        vk.id = "31";

        SocialImages.Comment[] instComments = SocialImages.getComments(inst);
        assertEquals(1, instComments.length);
        assertEquals("Maria K", instComments[0].name);
        SocialImages.Comment[] vkComments = SocialImages.getComments(vk);
        assertEquals("Иван Петров", vkComments[0].name);
        assertEquals("Горы и море", vkComments[1].name);

        // Likes are sent in the background, so each step polls the stub. It also checks that the
        // other network's post was left alone.
        SocialImages.sendLike(inst);
        await(() -> likes(inst) && !likes(vk));
        SocialImages.sendLike(vk);
        await(() -> likes(vk));
        SocialImages.removeLike(inst);
        await(() -> !likes(inst) && likes(vk));
    }

    /** Whether the user likes the post at the stand-in. */
    private static boolean likes(SocialImages.Post post) {
        try {
            // Instagram media carries a boolean `user_has_liked`; a VK post has a `likes` object
            // whose `user_likes` is 1 when liked.
            return post.type == 1 ? Socials.instMedia(post.id).getBoolean("user_has_liked")
                    : Socials.vkPostJson((int) post.ownerID, Integer.parseInt(post.id)).getJSONObject("likes").getInt("user_likes") == 1;
        } catch (Exception e) {
            // Turns a stub lookup failure into a test failure, even when it happens inside
            // `await`.
            throw new AssertionError(e);
        }
    }

    @Test
    public void vkFeedTakesRepostsAndTextPostsAndDropsVideoAndGroupReposts() {
        // Starts a fresh VK feed load from the beginning.
        SocialImages.refresh(2, 0, SocialImages.CHANGE);
        BannerObject[] pages = new BannerObject[6];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = SocialImages.getImage(i, 2);
        }
        // Waits only for the last page to finish preparing; the read below relies on the earlier
        // pages being ready by then.
        await(() -> !pages[pages.length - 1].inPreparing);
        String[] shown = new String[pages.length];
        for (int i = 0; i < pages.length; i++) {
            SocialImages.Post post = SocialImages.getPostInfo(pages[i], 2);
            // The suffix counts the images: "+3" is the main image plus two more photos. A post
            // with an empty `imageLink` gets no suffix.
            shown[i] = post.userName + ": " + post.text + (post.imageLink.isEmpty() ? "" : " +" + (post.photos == null ? 1 : 1 + post.photos.size()));
        }
        assertArrayEquals(new String[]{
                "Горы и море: Рассвет над морем +3",
                "Иван Петров: Сегодня без фотографий, только текст.",
                "Мария Ковалёва: Новая выставка\nhttp://shop.example/expo +1",
                "Иван Петров: Рассвет над морем +3",
                "Мария Ковалёва: Горы +1",
                "Анна Смирнова: Моя первая запись +1"}, shown);
    }

    /** A feed whose load failed (offline) loads when its page is asked for again. */
    @Test
    public void feedsLoadWhenAskedAgainAfterAFailedLoad() throws Exception {
        // Runs VK (2) first, then Instagram (1).
        for (int social : new int[] {2, 1}) {
            // With the stub down, the load started by the next line fails.
            StubServer.stop();
            SocialImages.refresh(social, 0, SocialImages.CHANGE);
            // Waits until the failed load has ended before the stub comes back.
            BannerObject page = pageAfterItsLoad(social);
            StubServer.start();
            // Asking for page 0 again must start a new load; the test passes once that load makes
            // the page ready.
            SocialImages.getImage(0, social);
            await(() -> !page.inPreparing);
        }
    }

    /** Feeds with no posts at all: their pages wait for posts. */
    @Test
    public void pagesOfEmptyFeedsWait() throws Exception {
        ((List<?>) field(Socials.class, null, "vkPosts")).clear();
        ((List<?>) field(Socials.class, null, "media")).clear();
        // The stub lists were cleared above, so each load returns no posts.
        for (int social : new int[] {2, 1}) {
            SocialImages.refresh(social, 0, SocialImages.CHANGE);
            pageAfterItsLoad(social);
            // Even after its load has ended, page 0 stays in preparing.
            assertTrue(SocialImages.getImage(0, social).inPreparing);
        }
    }

    /** The Instagram feed left before its first load: clearing it fails nothing in the background. */
    @Test
    public void instagramFeedLeftBeforeItsFirstLoad() {
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Failures on background threads reach the default handler, so they are captured here
        // instead of being lost.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            SocialImages.refresh(1, 0, SocialImages.CHANGE);
            // Clears the Instagram feed while the load started on the line above may still be
            // running.
            SocialImages.clearSocial(1, 1);
            // Waiting for that load to end ensures that any failure it raises has already
            // happened.
            pageAfterItsLoad(1);
        } finally {
            // Restores the handler so later tests report their own uncaught failures.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash.get());
    }

    /** Page 0 of the shown feed, once the load that it starts (after any load before) has ended. */
    private static BannerObject pageAfterItsLoad(int social) {
        // The page is requested first, because this request can start the feed's load.
        BannerObject page = SocialImages.getImage(0, social);
        Object feed = field(SocialImages.class, null, social == 1 ? "instFeed" : "vkFeed");
        // `currentTask` is read after `getImage`, so it is the load that call started, or the one
        // it left running.
        AsyncTask<?, ?, ?> load = (AsyncTask<?, ?, ?>) field(feed.getClass(), feed, "currentTask");
        await(() -> load.getStatus() == AsyncTask.Status.FINISHED);
        return page;
    }
}
