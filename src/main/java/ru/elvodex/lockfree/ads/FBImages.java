/*
 * Pages through the signed-in user's Facebook home feed and turns each post into a saved image
 * that a caller fetches by position through getImage. getImage hands out a BannerObject per
 * position and fills it from an image already saved under its post id. When fewer than seven saved
 * images lie ahead, it starts a CacheTask on the UI thread. The task fetches pages of posts,
 * downloads the next post's image and avatar, saves them, appends an InstPhoto and pushes the
 * bitmap into the waiting banner through onProgressUpdate. Once an empty page marks the end,
 * positions wrap around the images already saved; getPostInfo and getComments look up a banner's
 * post and its comments, and sendLike, removeLike and sendComment each fire one background
 * request.
 */
package ru.elvodex.lockfree.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ui.SwipeApp;
import ru.elvodex.lockfree.util.CommonUtils;
import ru.elvodex.lockfree.util.L;
import ru.elvodex.lockfree.util.ServerAPI;
import ru.elvodex.lockfree.util.SharedPrefsAPI;
import ru.elvodex.lockfree.util.VKUtils;

/**
 * Static paging cache over the home feed. Position i in cachedBanners, photos and posts refers to
 * the same item, so entries are only appended, in order, and clear() empties all three together;
 * while a load runs it empties only cachedBanners, since the load indexes the other two.
 */
public class FBImages{

    /**
     * Saved images in feed order; its size is the cursor into posts, since CacheTask always works
     * on posts.get(photos.size()) and appends here last. Synchronized because the background task
     * appends while getImage reads on the caller's thread.
     */
    private static List<InstPhoto> photos;
    /**
     * One banner per requested position, returned by getImage and filled later by
     * onProgressUpdate; a plain list, touched by getImage, onProgressUpdate and clear.
     */
    private static ArrayList<BannerObject> cachedBanners;
    /**
     * Posts parsed from the feed, appended a page at a time in the background; entries at or past
     * photos.size() are fetched but not yet turned into images.
     */
    private static List<SocialImages.Post> posts;
    private static class Profile{
        String name;
        String photo;
    }

    /**
     * How many images getImage keeps ready ahead of the requested position, and the most images a
     * single CacheTask saves.
     */
    private static int CACHE_OFFSET = 7;
    /**
     * Passed down to updatePosts and loadPosts; the page actually requested is chosen by
     * posts.size().
     */
    private static int POST_COUNT = 30;
    /**
     * Set by clear() and reset by getImage; CacheTask reads it only once, before its loop, so it
     * drops a task that has not begun but not one already saving images.
     */
    public static boolean needToStop = false;
    /**
     * True once the feed returned an empty page; from then on getImage and getPostInfo wrap
     * positions instead of loading more, until clear() empties photos.
     */
    private static boolean isEnd = false;
    /**
     * Index of the last post when the end was reached, e.g. 44 after 45 posts; getPostInfo wraps
     * banner positions from here on.
     */
    private static int lastIndex = 0;

    /**
     * A saved image, named by its post's id so that Images.loadBitmap finds the file written by
     * Images.saveBitmap under that id.
     */
    public static class InstPhoto
    {
        String file = "";
    }

    /**
     * Returns the banner for a position at once, filled from a saved image if there is one,
     * otherwise marked inPreparing and completed later by onProgressUpdate. Must run on the UI
     * thread, because it calls AsyncTask.execute and relies on onPreExecute setting isCaching.
     */
    public static BannerObject getImage(int index)
    {

        needToStop = false;
        if(photos == null)
        {
            photos = Collections.synchronizedList(new ArrayList<InstPhoto>());
        }
        if(cachedBanners == null)
        {
            cachedBanners = new ArrayList<BannerObject>();
        }

        BannerObject bo;
        // A new banner is appended only at the end, so positions are expected to be asked for in
        // order from 0, keeping banner i aligned with post i.
        if(index >= cachedBanners.size())
        {
            bo = new BannerObject();
            cachedBanners.add(bo);
        }
        else
        {
            bo = cachedBanners.get(index);
        }

        if(photos.size() > index)
        {
            bo.banner = Images.loadBitmap(photos.get(index).file);
            bo.file = photos.get(index).file;
        }
        else if(isEnd && photos.size() > 0){
            // After the end, positions past the saved images wrap, e.g. position 27 with 20 photos
            // shows image 7; it returns early because there is nothing more to fetch.
            bo.banner = Images.loadBitmap(photos.get(index % photos.size()).file);
            bo.file = photos.get(index % photos.size()).file;
            return bo;
        }
        else
        {
            bo.inPreparing = true;
        }

        // Starts caching when fewer than CACHE_OFFSET saved images lie past index: with index 4
        // and 10 photos, 11 > 10 starts a task, while index 3 does not. isCaching keeps a second
        // task from starting while one runs.
        if(CACHE_OFFSET + index > photos.size() && !isCaching)
        {
            new CacheTask().execute();
        }

        return bo;
    }

    private static boolean isCaching = false;

    /**
     * Runs on the AsyncTask background thread to save up to CACHE_OFFSET more images, publishing
     * each one to the UI thread as a (bitmap, position) pair.
     */
    public static class CacheTask extends AsyncTask<Void, Pair<Bitmap, Integer>, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            if (posts == null) {
                posts = Collections.synchronizedList(new ArrayList<SocialImages.Post>());
            }

            // Consumes a stop request left by clear(), so this task ends without doing any work.
            if (needToStop) {
                needToStop = false;
                return null;
            }
            for (int i = 0; i < CACHE_OFFSET; i++) {
                // Every fetched post already has an image and the feed has no more pages.
                if (photos.size() == posts.size() && isEnd) {
                    break;
                }

                // All fetched posts are used up, so another page is fetched before going on.
                if (photos.size() == posts.size()) {
                    if (posts.size() == 0) {
                        updatePosts(POST_COUNT);
                    } else {
                        updatePosts(POST_COUNT);
                    }
                }

                // Checked again: an empty page sets isEnd inside updatePosts, and a page that
                // could not be read adds nothing.
                if (photos.size() == posts.size()) {
                    break;
                }
                Bitmap bitmap = null;
                // posts.get(photos.size()) is the first post without an image; an empty link goes
                // straight to the placeholder.
                if(!posts.get(photos.size()).imageLink.equals(""))
                {
                    // Up to three attempts; if all fail, the post gets the placeholder below.
                    for(int j = 0; j < 3; j++) {
                        bitmap = ServerAPI.loadBitmap(posts.get(photos.size()).imageLink);
                        if(bitmap != null)
                            break;
                    }
                    if(bitmap == null)
                        bitmap = BitmapFactory.decodeResource(SwipeApp.getAppContext().getResources(), R.drawable.white_px);
                }
                else
                {
                    bitmap = BitmapFactory.decodeResource(SwipeApp.getAppContext().getResources(), R.drawable.white_px);
                }
                Bitmap ava = null;
                boolean founded = false;
                // Reuses the avatar of an earlier post with the same avatar link, so the same
                // author is not downloaded again.
                for (int j = 0; j < photos.size() - 1; j++) {
                    if (posts.get(photos.size()).avatarLink.equals(posts.get(j).avatarLink)) {
                        posts.get(photos.size()).avatar = posts.get(j).avatar;
                        founded = true;
                        break;
                    }
                }
                if(!founded) {
                    for (int j = 0; j < 3; j++) {
                        L.d("vkpaper", "load " + posts.get(photos.size()).avatarLink);
                        ava = ServerAPI.loadBitmap(posts.get(photos.size()).avatarLink);
                        if (ava != null)
                            break;
                    }
                    // Crops the avatar to 50 density-independent pixels, e.g. 100 px at density 2.
                    posts.get(photos.size()).avatar = SocialImages.getCroppedAvatar(ava, (int)(50 * CommonUtils.getDensity()));
                }
                // Every post gets its image or the placeholder, so the next pass moves on to the
                // next post.
                if (bitmap != null) {
                    Images.saveBitmap(bitmap, posts.get(photos.size()).id, false);
                    // photos.size() is still this post's position here, so the banner at that
                    // position gets the bitmap; appending the InstPhoto afterwards moves the
                    // cursor to the next post.
                    publishProgress(new Pair(bitmap, photos.size()));

                    InstPhoto photo = new InstPhoto();
                    photo.file = posts.get(photos.size()).id;
                    photos.add(photo);
                }
            }
            return null;
        }

        /**
         * Fetches the next page and appends one Post per element of its data array. A null or
         * unparsable page adds nothing; a JSONException partway through, including one from the
         * avatar lookup, keeps the posts already appended from that page and drops the rest.
         */
        private static void updatePosts(int offset)
        {
                JSONObject json = loadPosts(offset);
                if(json == null)
                    return;

                try {

                    // A missing data key throws JSONException, which the catch below treats like a
                    // page that adds nothing.
                    JSONArray data = (JSONArray) json.get("data");
                    L.d("vk", "data " + data.length());
                    if(data.length() == 0)
                    {
                        lastIndex = posts.size() - 1;
                        isEnd = true;
                    }
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonElement = (JSONObject) data.get(i);
                        SocialImages.Post post = new SocialImages.Post();
                        // Fields the feed answer does not supply get fixed values here.
                        post.type = 3;
                        post.commentsCount = 15;
                        post.likesCount = 15;
                        post.liked = false;
                        if(jsonElement.has("message"))
                            post.text = jsonElement.getString("message");
                        else
                            post.text = "empty";
                        // The id is also the saved image's file name and the item id in the like,
                        // unlike and comment requests.
                        post.id = jsonElement.getString("id");
                        post.time = jsonElement.getInt("created_time");
                        JSONObject from = jsonElement.getJSONObject("from");
                        post.ownerID = from.getLong("id");
                        post.userName = from.getString("name");

                        // One extra request per post asks for the author's picture URL as JSON
                        // instead of a redirect.
                        JSONObject picture = new JSONObject(String.valueOf(ServerAPI.getResponse("https://graph.facebook.com/" + post.ownerID + "/picture?redirect=false&access_token=" + SharedPrefsAPI.getFBToken())));
                        post.avatarLink = picture.getJSONObject("data").getString("url");

                        if(jsonElement.has("picture"))
                        {
                            post.imageLink = jsonElement.getString("picture");
                            // Holds the index of the last '.'. The dot must be
                            // at index 2 or later, otherwise substring throws. Example: "p_s.jpg"
                            // becomes "p_n.jpg".
                            int dot = post.imageLink.lastIndexOf('.');
                            L.d("vkpaper", "main " + post.imageLink);
                            String lastTwo = post.imageLink.substring(dot - 2, dot);
                            L.d("vkpaper", "lastTwo " + lastTwo);
                            // replace a "_s"/"_t" size suffix before the extension with "_n"
                            if(lastTwo.equals("_s") || lastTwo.equals("_t"))
                            {
                                post.imageLink = post.imageLink.substring(0, dot - 2) + "_n"+ post.imageLink.substring(dot);
                                L.d("vkpaper", "last " + post.imageLink);
                            }
                        }
                        posts.add(post);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
        }

        /**
         * The first page is requested without an offset; later pages skip the posts already held,
         * e.g. offset=30 when 30 posts are held. Returns null when the answer is not a JSON
         * object.
         */
        private static JSONObject loadPosts(int offset)
        {
            VKUtils.init();

            StringBuilder s;
            if(posts.size() == 0)
                s = ServerAPI.getResponse("https://graph.facebook.com/v2.0/me/home?date_format=U&access_token=" + SharedPrefsAPI.getFBToken());
            else
                s = ServerAPI.getResponse("https://graph.facebook.com/v2.0/me/home?date_format=U&access_token=" + SharedPrefsAPI.getFBToken() + "&offset=" + posts.size());
            L.d("vkpaper", "response");
            JSONObject json = null;
            try {
                // A failed request (null) reads as an unparsable answer.
                json = new JSONObject(String.valueOf(s));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        public void onProgressUpdate(Pair<Bitmap, Integer>... values) {
            // The position may have no banner, e.g. after clear() emptied cachedBanners while this
            // task ran.
            if(cachedBanners.size() > values[0].second)
            {
                cachedBanners.get(values[0].second).imageOffset = 50;
                cachedBanners.get(values[0].second).setPreparedBitmap("instCached" + String.valueOf(values[0].second), values[0].first);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread inside execute(), so isCaching is already true when getImage
            // returns and the next call cannot start another task.
            isCaching = true;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Lets the next getImage call start a new task.
            isCaching = false;
        }
    }

    public static void clear()
    {
        needToStop = true;
        if(photos!=null && !isCaching) {
            photos.clear();
            // isEnd is reset together with photos, so a new pass over the feed fetches pages
            // again.
            isEnd = false;
        }
        if(cachedBanners!=null)
        {
            cachedBanners.clear();
        }
        if(posts != null && !isCaching)
        {
            posts.clear();
        }
    }

    /**
     * Returns null when the array's length cannot be read, e.g. for a null argument.
     */
    public static SocialImages.Comment[] parseComments(JSONArray jsonComments) {
        SocialImages.Comment[] comments;
        try {
            comments = new SocialImages.Comment[jsonComments.length()];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return comments;
    }

    /**
     * Sends a like for the post's owner and id with the VK token; the response is ignored, so a
     * failed request goes unnoticed.
     */
    private static class LikeTask extends AsyncTask<SocialImages.Post, Void, Void> {
        @Override
        protected Void doInBackground(SocialImages.Post... objects) {
            String access_token = SharedPrefsAPI.getVKToken();
            ServerAPI.getResponse("https://api.vk.com/method/likes.add?type=post&owner_id="+ objects[0].ownerID + "&item_id=" + objects[0].id + "&access_token=" + access_token);
            return null;
        }
    }

    public static void sendLike(SocialImages.Post object) {
        new LikeTask().execute(object);
    }

    /**
     * Same request as LikeTask, but against likes.delete; its response is ignored as well.
     */
    private static class DislikeTask extends AsyncTask<SocialImages.Post, Void, Void> {
        @Override
        protected Void doInBackground(SocialImages.Post... objects) {
            String access_token = SharedPrefsAPI.getVKToken();
            ServerAPI.getResponse("https://api.vk.com/method/likes.delete?type=post&owner_id="+ objects[0].ownerID + "&item_id=" + objects[0].id + "&access_token=" + access_token);
            return null;
        }
    }

    public static void removeLike(SocialImages.Post object) {
        new DislikeTask().execute(object);
    }

    /**
     * Posts a fixed comment text to the media with the given id, using the Instagram token; the
     * response is ignored.
     */
    private static class CommentTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... objects) {
            String access_token = SharedPrefsAPI.getInstToken();
            String id = objects[0];

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("access_token", access_token));
            nameValuePairs.add(new BasicNameValuePair("text", "So beautiful!"));

            ServerAPI.postResponse("https://api.instagram.com/v1/media/" + id + "/comments", nameValuePairs);
            return null;
        }
    }

    public static void sendComment(SocialImages.Post object) {
        // Only the post's id reaches the task, where it is used as the media id.
        new CommentTask().execute(object.id);
    }

    /**
     * Maps a banner to its post by position. After the end of the feed, positions at or past
     * lastIndex wrap modulo the number of posts. Returns null for an unknown banner or one whose
     * post is not loaded yet.
     */
    public static SocialImages.Post getPostInfo(BannerObject object)
    {
        SocialImages.Post post = null;
        if(cachedBanners == null || posts == null) return post;
        int index = cachedBanners.indexOf(object);
        if(index == -1) return post;
        // Example: with lastIndex 44 and 45 posts, a banner at position 50 gets post 5.
        if(isEnd && cachedBanners.indexOf(object) >= lastIndex)
        {
            post = posts.get(index % posts.size());
        }
        else if(index < posts.size())
        {
            post = posts.get(cachedBanners.indexOf(object));
        }
        return post;
    }

    /**
     * Requests the post's comments, reads response.items and returns the parsed array; returns
     * null when the request fails or the JSON lacks that path.
     */
    public static SocialImages.Comment[] getComments(SocialImages.Post object)
    {
        SocialImages.Comment[] comments = null;
        JSONArray comment = null;
        StringBuilder s = new StringBuilder();
        s = ServerAPI.getResponse("https://api.vk.com/method/wall.getComments?owner_id=" + object.ownerID +  "&post_id=" + object.id + "&access_token=" + SharedPrefsAPI.getVKToken() + "&v=5.21");
        L.d("vkpaper", "get comments " + s);
        if(s != null)
        {
            try {
                comment = new JSONObject(s.toString()).getJSONObject("response").getJSONArray("items");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(comment != null)
                comments = parseComments(comment);
        }
        return comments;
    }
}
