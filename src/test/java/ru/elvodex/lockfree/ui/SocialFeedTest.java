/*
 * Robolectric tests of the lock screen's VK and Instagram feeds, served by StubServer. Each test
 * starts the server, signs in to both networks through the VK SDK and SharedPrefsAPI, and shows
 * the lock view. It then picks a feed with its social button and waits with await until a known
 * author appears. Actions are plain ACTION_UP touches, clicks or ClickableSpan calls. Results are
 * checked in the view tree through text and find, and on the server through Socials. Teardown
 * cancels and waits out the loading tasks kept in SocialImages' static feed fields before the
 * server stops, because those fields outlive a test.
 */
package ru.elvodex.lockfree.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vk.sdk.VKAuthActivity;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.SocialImages;
import ru.elvodex.lockfree.custom.SimpleButtons;
import ru.elvodex.lockfree.custom.SimpleToggleButton;
import ru.elvodex.lockfree.custom.TextViewWithSpans;
import ru.elvodex.lockfree.uivk.ExtendedViewPager;
import ru.elvodex.lockfree.util.BackDispatcher;
import ru.elvodex.lockfree.util.SharedPrefsAPI;
import stubserver.Socials;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.elvodex.lockfree.ui.LockScreens.field;
import static ru.elvodex.lockfree.ui.SocialsFragmentTest.await;

/** The VK and Instagram feeds on the lock screen, signed in on both, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialFeedTest {
    /**
     * Set by open() or by the test itself; choose, pastTheEnd and clubsWallOpens read it, so it
     * must be set before they run.
     */
    private LockPagerView lock;

    @Before
    public void up() throws Exception {
        StubServer.start();
    }

    /** Signs in on VK and Instagram and chooses both feeds, as the socials page does. */
    private static void signIn() {
        // VK sign-in is done by handing the SDK an auth result with a token for user 5001, the
        // same id saved below and used for the wall checks.
        VKUIHelper.onCreate(RuntimeEnvironment.getApplication());
        VKSdk.processActivityResult(Activity.RESULT_OK, new Intent().putExtra("extra-token-data",
                "access_token=vk-token-5001&expires_in=0&user_id=5001"));
        SharedPrefsAPI.setUserVKID(5001);
        SharedPrefsAPI.saveInstToken("inst-token-9001");
        // Choosing social 1 and 2 turns on both feeds; the tests open 1 for Instagram and 2 for
        // VK.
        SharedPrefsAPI.setChoosedSocial(1, true);
        SharedPrefsAPI.setChoosedSocial(2, true);
        SharedPrefsAPI.setChoosedSocial(true);
    }

    /** Lets the feeds' loading end first, so that none of it reaches the next test's app. */
    @After
    public void down() throws Exception {
        // The three static feed holders in SocialImages, read by reflection; each is null if no
        // test created it.
        for (String feed : new String[] {"instFeed", "vkFeed", "vkWall"}) {
            Object images = field(SocialImages.class, null, feed);
            AsyncTask<?, ?, ?> task = images == null ? null : (AsyncTask<?, ?, ?>) field(images.getClass(), images, "currentTask");
            if (task != null) {
                // cancel(false) does not interrupt a running task; the wait then holds until the
                // task's status is FINISHED.
                task.cancel(false);
                await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
            }
        }
        // Stopped only after every task has finished; vkCommentsWithoutAConnection has already
        // stopped it once.
        StubServer.stop();
    }

    @Test
    public void vkFeedShowsPostsAndLikes() throws Exception {
        ContentLayout page = open(2, "Горы и море");
        assertTrue(text(page).contains("Рассвет над морем"));
        // " 2" is the post's like count, which the taps below take to 3 and back.
        assertTrue(text(page).contains(" 2"));

        // find is depth-first, so the first SimpleToggleButton in the page is the post's like
        // button.
        View like = find(page, v -> v instanceof SimpleToggleButton);
        touchUp(like);
        // likes() returns "count/user_likes", so the trace is 2/0, then 3/1 after the first tap,
        // then 2/0 after the second, for post 31 of owner -7001.
        await(() -> likes(-7001, 31).equals("3/1"));
        touchUp(like);
        await(() -> likes(-7001, 31).equals("2/0"));
    }

    @Test
    public void vkCommentsAreReadAndWritten() throws Exception {
        ContentLayout page = open(2, "Горы и море");
        String comments = page.getContext().getString(R.string.comments2);
        // Matched by the comments2 prefix, so any text after the label, such as a count, still
        // matches.
        find(page, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(comments)).performClick();
        LockScreens.idle(400);
        ListView list = (ListView) find(page, v -> v instanceof ListView);
        // The two comments come from the server asynchronously, so the test waits for the adapter
        // count.
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Спасибо!", ((SocialImages.Comment) list.getAdapter().getItem(0)).text);

        // The list's parent is the panel that also holds the input field and the view with id 100
        // that sends.
        ViewGroup panel = (ViewGroup) list.getParent();
        ((EditText) find(panel, v -> v instanceof EditText)).setText("Отличный кадр");
        touchUp(panel.findViewById(100));
        // The new comment is at index 0 of the list at once, before the server is checked.
        assertEquals("Отличный кадр", ((SocialImages.Comment) list.getAdapter().getItem(0)).text);
        // The server appends it as the third comment (index 2), written by user 5001.
        await(() -> comment(-7001, 31, 2).equals("5001: Отличный кадр"));
    }

    /** Comments opened while the stand-in is down say that there is no connection. */
    @Test
    public void vkCommentsWithoutAConnection() throws Exception {
        ContentLayout page = open(2, "Горы и море");
        // Stopped after the feed has loaded, so only the comments request finds no connection.
        StubServer.stop();
        String comments = page.getContext().getString(R.string.comments2);
        find(page, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(comments)).performClick();
        LockScreens.idle(400);
        await(() -> text(page).contains("No Internet Connection"));
    }

    @Test
    public void vkRepostLandsOnTheUsersWall() throws Exception {
        ContentLayout page = open(2, "Горы и море");
        // The like button's sibling at index 1 reposts; the server then holds the repost as entry
        // 1 of user 5001's wall, with post 31 of owner -7001 in copy_history.
        touchUp(((ViewGroup) find(page, v -> v instanceof SimpleToggleButton).getParent()).getChildAt(1));
        await(() -> text(lock).contains("Запись добавлена"));
        JSONObject repost = Socials.vkWall(5001).get(1).getJSONArray("copy_history").getJSONObject(0);
        assertEquals(-7001, repost.getInt("owner_id"));
        assertEquals(31, repost.getInt("id"));
    }

    @Test
    public void authorsWallAndBack() throws Exception {
        openWall();
        // openWall opens the author of the feed's third post, so currentOwner becomes that user,
        // 5003.
        assertEquals(5003, SocialImages.currentOwner);
        lock.getPager().setCurrentItem(1, false);
        LockScreens.idle(0);
        // text() ends every TextView with a newline, so "Горы\n" matches only a text that ends in
        // "Горы".
        await(() -> text(lock.getPager().getCurrentView()).contains("Горы\n"));

        BackDispatcher.dispatch();
        LockScreens.idle(1000);
        // Back leaves the wall: currentOwner returns to 0 and the feed returns to item 2, where
        // the wall was opened.
        assertEquals(0, SocialImages.currentOwner);
        assertEquals(2, lock.getPager().getCurrentItem());
        await(() -> text(lock.getPager().getCurrentView()).contains("Новая выставка"));
    }

    /** Back while the wall's next picture is on its way: it does not reach the feed's pages. */
    @Test
    public void backFromAWallWhileItsPictureLoads() throws Exception {
        openWall();
        await(() -> text(lock.getPager().getCurrentView()).contains("Новая выставка"));
        // A real-time wait, so the wall's picture loading is running on its own thread when back
        // is dispatched.
        Thread.sleep(3000);
        BackDispatcher.dispatch();
        LockScreens.idle(1000);
        assertEquals(2, lock.getPager().getCurrentItem());
        await(() -> text(lock.getPager().getCurrentView()).contains("Новая выставка"));
    }

    @Test
    public void authorsWallGoesOnPastItsLastPost() throws Exception {
        openWall();
        pastTheEnd("vkWall", 2, "Новая выставка");
    }

    /** Opens the wall of the third post's author (two posts) from the VK feed. */
    private void openWall() throws Exception {
        open(2, "Горы и море");
        lock.getPager().setCurrentItem(2, false);
        LockScreens.idle(0);
        await(() -> text(lock.getPager().getCurrentView()).contains("Новая выставка"));
        // The first view in the page with id 1 or 10 that has a click listener opens the author's
        // wall.
        find(lock.getPager().getCurrentView(), v -> (v.getId() == 1 || v.getId() == 10) && v.hasOnClickListeners()).performClick();
        LockScreens.idle(1000);
    }

    /**
     * Once a feed has ended, pages swiped to one by one go on past its last post: the page shows a
     * loaded post again, with its buttons.
     */
    private void pastTheEnd(String feed, int page, String post) {
        Object images = field(SocialImages.class, null, feed);
        // Waits until the feed's isEnd flag is true, read by reflection.
        await(() -> (Boolean) field(images.getClass(), images, "isEnd"));
        // Pages are moved one at a time, with idle time after each. For the VK wall, page 2 lies
        // past its two posts at items 0 and 1.
        for (int i = 1; i <= page; i++) {
            lock.getPager().setCurrentItem(i, false);
            LockScreens.idle(500);
        }
        assertTrue(text(lock.getPager().getCurrentView()).contains(post));
        assertNotNull(find(lock.getPager().getCurrentView(), v -> v instanceof SimpleToggleButton));
    }

    @Test
    public void linkInAPostOpensThroughBrowserBackActivity() throws Exception {
        open(2, "Горы и море");
        lock.getPager().setCurrentItem(2, false);
        LockScreens.idle(0);
        String url = "http://shop.example/expo";
        await(() -> text(lock.getPager().getCurrentView()).contains(url));
        TextView post = (TextView) find(lock.getPager().getCurrentView(), v -> v instanceof TextView && text(v).contains(url));
        Spanned spans = (Spanned) post.getText();
        // The span starting at the address is called directly; no touch event is sent.
        spans.getSpans(spans.toString().indexOf(url), spans.length(), ClickableSpan.class)[0].onClick(post);

        // The span started BrowserBackActivity on the application; that activity then starts the
        // browser intent with the address as its data.
        ActivityController<BrowserBackActivity> back = Robolectric.buildActivity(BrowserBackActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        assertEquals(url, shadowOf(back.get()).getNextStartedActivity().getDataString());
        // The lock view is GONE while that activity is up; pausing and resuming it shows the lock
        // again and finishes the activity.
        assertEquals(View.GONE, lock.getVisibility());
        back.pause().resume();
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertTrue(back.get().isFinishing());
    }

    /** A club named in a post's text opens that club's wall, not the author's. */
    @Test
    public void clubInAPostOpensItsWall() throws Exception {
        // Passing false makes the post carry a link rather than a photo. The markup in brackets
        // shows as its label only, so the tap is on "Горы и море".
        vkPost("Встречаемся у [club7001|Горы и море]", false);
        ContentLayout page = open(2, "Анна Смирнова");
        tapLink((TextView) find(page, v -> v instanceof TextView && text(v).startsWith("Встречаемся у")), "Горы и море");
        clubsWallOpens();
    }

    /** The same from a long post's full text, which keeps a word in brackets as it is. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clubInAPostsFullTextOpensItsWall() throws Exception {
        // Twelve repeated lines make the post long. "[idea]" has no bar, so it stays in the text
        // word for word.
        vkPost("[idea] Идея дня от [club7001|Горы и море]:" + "\nпункт программы".repeat(12), false);
        ContentLayout page = open(2, "Анна Смирнова");
        // Gives the native-graphics layout a few frames before the shortened text is clicked.
        LockScreens.frames(3);
        find(page, v -> v instanceof TextView && text(v).startsWith("[idea] Идея дня от Горы и море:")).performClick();
        // The full text is searched in the whole lock view, while the photo post's window at 568
        // is searched in the page.
        TextView full = (TextView) find(lock, v -> v instanceof TextViewWithSpans);
        assertTrue(text(full).startsWith("[idea] Идея дня от Горы и море:\nпункт программы"));
        tapLink(full, "Горы и море");
        clubsWallOpens();
    }

    /** The same from the window of a post with a photo, whose text starts with a word in brackets. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clubInAPostsWindowOpensItsWall() throws Exception {
        vkPost("[clubhouse] Вечеринка у [club7001|Горы и море] в субботу: музыка, танцы, горячий чай"
                + " и пироги до самого утра, вход свободный, приходите с друзьями и хорошим настроением.", true);
        ContentLayout page = open(2, "Анна Смирнова");
        LockScreens.frames(3);
        find(page, v -> v instanceof TextView && text(v).startsWith("[clubhouse] Вечеринка у Горы и море")).performClick();
        TextView window = (TextView) find(page, v -> v instanceof TextViewWithSpans);
        assertTrue(text(window).startsWith("[clubhouse] Вечеринка у Горы и море в субботу"));
        tapLink(window, "Горы и море");
        clubsWallOpens();
    }

    /** Puts a post of the signed-in user at the top of the VK feed, with a photo or a link. */
    private static void vkPost(String text, boolean photo) throws Exception {
        // For a photo, the server's saveWallPhoto result supplies the id used in "photo5001_<id>";
        // otherwise the link from the link test is attached.
        String attachment = photo ? "photo5001_" + vk("photos.saveWallPhoto?user_id=5001")
                .getJSONArray("response").getJSONObject(0).getInt("id") : "http://shop.example/expo";
        // The message is URL-encoded because it holds spaces, brackets and Cyrillic.
        vk("wall.post?owner_id=5001&attachments=" + attachment + "&message=" + URLEncoder.encode(text, "UTF-8"));
    }

    private static JSONObject vk(String query) throws Exception {
        // The query must already contain '?', since the token is appended with '&'; the token is
        // the one the sign-in gave the SDK.
        try (InputStream in = new URL("http://api.vk.com/method/" + query + "&access_token=vk-token-5001").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void tapLink(TextView view, String label) {
        Spanned spans = (Spanned) view.getText();
        // The label must be in the text and covered by a ClickableSpan; otherwise the [0] index
        // throws.
        int at = spans.toString().indexOf(label);
        spans.getSpans(at, at + label.length(), ClickableSpan.class)[0].onClick(view);
    }

    private void clubsWallOpens() {
        LockScreens.idle(1000);
        // Club ids are negative, so -7001 is the club; its post "Рассвет над морем" must appear.
        assertEquals(-7001, SocialImages.currentOwner);
        await(() -> text(lock.getPager().getCurrentView()).contains("Рассвет над морем"));
    }

    @Test
    public void vkPostsPhotosOpenAndClose() throws Exception {
        ContentLayout page = open(2, "Горы и море");
        // The view with id 3 holds the post's photos. A tap opens a pager of three photos and
        // hides the feed pager until back removes it.
        LockScreens.tap(page.findViewById(3));
        LockScreens.idle(0);
        ExtendedViewPager photos = (ExtendedViewPager) find(lock, v -> v instanceof ExtendedViewPager);
        assertEquals(3, photos.getAdapter().getCount());
        assertEquals(View.GONE, lock.getPager().getVisibility());

        BackDispatcher.dispatch();
        assertNull(find(lock, v -> v instanceof ExtendedViewPager));
        assertEquals(View.VISIBLE, lock.getPager().getVisibility());
    }

    @Test
    public void instagramFeedShowsPostsAndLikes() throws Exception {
        ContentLayout page = open(1, "Ivan Petrov");
        assertTrue(text(page).contains("Закат"));
        View like = find(page, v -> v instanceof SimpleToggleButton);
        touchUp(like);
        // instLikes returns "count/user_has_liked": 1/false goes to 2/true and back to 1/false.
        await(() -> instLikes("m3").equals("2/true"));
        touchUp(like);
        await(() -> instLikes("m3").equals("1/false"));
    }

    /** A tap with no player to show, then music and a call: the page takes the player, a tap swaps. */
    @Test
    public void instagramPageSwapsItsPlayerAfterATapThatHadNone() throws Exception {
        // The player flag is saved before open(), so the lock view reads it when shown.
        SharedPrefsAPI.SwipePrefs prefs = SharedPrefsAPI.getPrefs();
        prefs.playerOn = true;
        SharedPrefsAPI.savePrefs(prefs);
        ContentLayout page = open(1, "Ivan Petrov");
        // This tap comes before any music is playing.
        LockScreens.tap(page);
        LockScreens.idle(1000);
        // Music becomes active, then a call rings and ends; after that, the page must be the
        // player's parent.
        shadowOf((AudioManager) page.getContext().getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        TelephonyManager phone = (TelephonyManager) page.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertSame(page, lock.player.getParent());
        LockScreens.tap(page);
        LockScreens.idle(1000);
        // A second tap hides the player.
        assertEquals(View.GONE, lock.player.getVisibility());
    }

    @Test
    public void instagramFeedGoesOnPastItsLastPost() throws Exception {
        open(1, "Ivan Petrov");
        pastTheEnd("instFeed", 3, "Закат");
    }

    /** A feed left and chosen again while its pictures load starts afresh, none reaching it. */
    @Test
    public void feedsChosenAgainWhileTheirPicturesLoad() throws Exception {
        signIn();
        lock = LockScreens.show();
        // First VK (2), then Instagram (1). Each feed is chosen, given 3 s of real time so its
        // pictures are loading, left through button 0 and chosen again. It must then start at item
        // 0 with its first post.
        for (int social : new int[] {2, 1}) {
            choose(social);
            LockScreens.idle(1000);
            Thread.sleep(3000);
            choose(0);
            choose(social);
            LockScreens.idle(1000);
            assertEquals(0, lock.getPager().getCurrentItem());
            await(() -> text(lock.getPager().getCurrentView()).contains(social == 2 ? "Рассвет над морем" : "Закат"));
        }
    }

    /** With one feed left of two, its button, tapped, stays as the list's main button. */
    @Test
    public void afterASocialIsDroppedTheOtherOnesButtonStays() throws Exception {
        signIn();
        lock = LockScreens.show();
        LockPagerViewTest.unlock(lock);
        // Instagram is dropped in the prefs after unlocking, and the screen goes off, before VK's
        // button is tapped.
        SharedPrefsAPI.setChoosedSocial(1, false);
        LockScreens.screenOff();
        choose(2);
        LockScreens.frames(40);
        // Forty frames later, only one button is left in the list, tagged 2.
        assertEquals(1, lock.buttonList.getChildCount());
        assertEquals(2, lock.buttonList.getChildAt(0).getTag());
    }

    @Test
    public void wallpaperIsSharedToTheVkWallAfterSignIn() throws Exception {
        lock = LockScreens.show();
        // This test does not sign in. Sharing the wallpaper starts FakeVKActivity, which starts
        // VKAuthActivity for a result. The sign-in activity finishes by itself, and its code and
        // intent are passed back to FakeVKActivity.
        touchUp(((ViewGroup) find(lock.getPager().getCurrentView(), v -> v instanceof SimpleButtons)).getChildAt(1));
        Intent fake = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity fakeVK = Robolectric.buildActivity(FakeVKActivity.class, fake).setup().get();
        ShadowActivity.IntentForResult auth = shadowOf(fakeVK).getNextStartedActivityForResult();
        Activity signIn = Robolectric.buildActivity(VKAuthActivity.class, auth.intent).setup().get();
        await(signIn::isFinishing);
        shadowOf(fakeVK).receiveResult(auth.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());

        String posted = lock.getContext().getString(R.string.posted);
        await(() -> text(lock).contains(posted));
        // The shared post is entry 1 of user 5001's wall; it has a photo and then a link.
        JSONObject post = Socials.vkWall(5001).get(1);
        assertTrue(post.getString("text").endsWith("@club59135007 (by SWIPE)"));
        assertEquals("photo", post.getJSONArray("attachments").getJSONObject(0).getString("type"));
        assertEquals("link", post.getJSONArray("attachments").getJSONObject(1).getString("type"));
    }

    private static String comment(int owner, int id, int index) {
        // Returns an empty string on any failure, so await keeps polling while the comment is
        // missing; likes and instLikes fail at once instead.
        try {
            JSONObject c = Socials.vkPostJson(owner, id).getJSONArray("comment_list").getJSONObject(index);
            return c.getInt("from_id") + ": " + c.getString("text");
        } catch (Exception e) {
            return "";
        }
    }

    private static String instLikes(String id) {
        try {
            JSONObject m = Socials.instMedia(id);
            return m.getJSONObject("likes").getInt("count") + "/" + m.getBoolean("user_has_liked");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A like's count and user_likes at the stand-in. */
    private static String likes(int owner, int id) {
        try {
            JSONObject likes = Socials.vkPostJson(owner, id).getJSONObject("likes");
            return likes.getInt("count") + "/" + likes.getInt("user_likes");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Switches the lock screen to a feed with its social button; waits for a post by author. */
    private ContentLayout open(int social, String author) throws Exception {
        // Signs in, shows the lock, picks the feed and waits until its current page shows the
        // author's name.
        signIn();
        lock = LockScreens.show();
        choose(social);
        LockScreens.idle(1000);
        await(() -> lock.getPager().getCurrentView() != null && text(lock.getPager().getCurrentView()).contains(author));
        return lock.getPager().getCurrentView();
    }

    private void choose(int social) {
        // The list's first button opens the list. The wanted button is then found by an Integer
        // tag equal to the social number, and it must exist or the click throws.
        lock.buttonList.getChildAt(0).performClick();
        find(lock.buttonList, v -> Integer.valueOf(social).equals(v.getTag())).performClick();
    }

    private static void touchUp(View v) {
        // The event uses down and event time 0 at the view's top-left corner; no ACTION_DOWN comes
        // before it.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The texts shown in a view's tree, one a line. */
    static String text(View v) {
        // Depth-first: a TextView's own text comes before its children's.
        StringBuilder s = new StringBuilder();
        if (v instanceof TextView) {
            s.append(((TextView) v).getText()).append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    /**
     * Pre-order, depth-first: the root is tested first, the first match is returned, and null
     * means no view matched.
     */
    static View find(View v, Predicate<View> p) {
        if (p.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), p);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
