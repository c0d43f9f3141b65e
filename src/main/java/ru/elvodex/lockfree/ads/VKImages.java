/*
 * Loads posts from a VK news feed (owner 0) or from one wall (any other owner), downloads each
 * post's first photo and its author's avatar in the background, saves the photos as files and
 * hands them to BannerObject pages by position. getImage is the entry point: it creates or reuses
 * the banner for a position, fills it from photos when that image is already saved, and otherwise
 * marks it preparing and starts a CacheTask when fewer than CACHE_OFFSET photos lie ahead.
 * CacheTask keeps posts and photos aligned by index, so photos.size() is always the index of the
 * next post to fetch. Static helpers send likes, reposts and comments and read comments, and they
 * fill a profile map that all instances share.
 */
package ru.elvodex.lockfree.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Pair;

import com.vk.sdk.VKSdk;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.SocialImages.Post;
import ru.elvodex.lockfree.custom.MyToast;
import ru.elvodex.lockfree.ui.LockPagerView;
import ru.elvodex.lockfree.ui.SwipeApp;
import ru.elvodex.lockfree.util.CommonUtils;
import ru.elvodex.lockfree.util.L;
import ru.elvodex.lockfree.util.ServerAPI;
import ru.elvodex.lockfree.util.SharedPrefsAPI;
import ru.elvodex.lockfree.util.VKUtils;
import ru.elvodex.lockfree.util.VkPaperAPI;

public class VKImages {

    public static long[] textGroups = {-11992392, -10639516, -12382740, -30277672, -36775802};
    /**
     * Holds the saved file name for the post at the same index in posts.
     */
    public static class InstPhoto {
        String file = "";
    }

    /**
     * Newsfeed paging cursor; it is empty until the first newsfeed response sets it.
     */
    private String nextFrom = "";
    /**
     * Serves two purposes: getImage starts a pass when fewer than this many photos lie ahead of
     * the requested position, and one CacheTask pass handles at most this many posts.
     */
    private static int CACHE_OFFSET = 7;
    /**
     * The first request asks for 10 posts, and later ones ask for 60.
     */
    private static int FIRST_POST_COUNT = 10;
    private static int POST_COUNT = 60;
    /**
     * Banners handed out by getImage. onProgressUpdate and getPostInfo look them up by list index.
     */
    private ArrayList<BannerObject> cachedBanners;
    private List<InstPhoto> photos;
    private List<Post> posts;
    /**
     * Incremented by every constructor call.
     */
    public static int current = 0;
    /**
     * Author name and avatar link keyed by VK id: users under their positive id, groups under
     * their id negated, matching the negative owner ids that posts carry for groups.
     */
    private static HashMap<Integer, Profile> profilesMap;
    /**
     * Zero selects newsfeed.get; any other value is passed as owner_id to wall.get.
     */
    private int owner;

    /**
     * One background pass that fills the cache. Each progress value pairs a saved bitmap with the
     * index of its post.
     */
    public class CacheTask extends AsyncTask<Void, Pair<Bitmap, Integer>, Void> {
        /**
         * Starts at 0 for every new CacheTask, because getImage creates a fresh task for each
         * pass.
         */
        private int wallOffset = 0;

        /**
         * Picks the request by feed type and by whether any posts exist yet. The newsfeed uses
         * count and the nextFrom cursor; the wall uses fixed page sizes and wallOffset, so count
         * matters there only for the retry test. It returns the "response" object, or null.
         * Example: a newsfeed call with 60 that fails retries with 30; 30 is not above 30, so a
         * second failure returns null. A first call of 10 is never retried.
         */
        private JSONObject loadPosts(int count) {
            L.d("vkpaper", "loading " + loadPostsCount + " endTime " + nextFrom);
            loadPostsCount++;
            VKUtils.init();
            String token = SharedPrefsAPI.getVKToken();
            StringBuilder response;
            // An empty posts list means this is the first page, which uses the smaller first size.
            if (posts.size() == 0) {
                if (owner == 0) {
                    response = ServerAPI.getResponseVK("https://api.vk.com/method/newsfeed.get?filters=post&access_token=" + token + "&count=" + (count) + "&v=5.21");
                } else {
                    response = ServerAPI.getResponseVK("https://api.vk.com/method/wall.get?owner_id=" + owner + "&filter=all&access_token=" + token + "&offset=" + wallOffset + "&count=" + FIRST_POST_COUNT + "&extended=1&v=5.21");
                    // wallOffset advances by the requested size, and a page that can't be read
                    // takes it back: offsets 0, 10, 70, 130 for requests of 10, then 60 each.
                    wallOffset = wallOffset + FIRST_POST_COUNT;
                }
            } else {
                if (owner == 0) {
                    // nextFrom holds the newsfeed "next_from" cursor from the previous response,
                    // so each call continues where the last one stopped.
                    response = ServerAPI.getResponseVK("https://api.vk.com/method/newsfeed.get?filters=post&access_token=" + token + "&start_from=" + nextFrom + "&count=" + (count) + "&v=5.21");
                } else {
                    response = ServerAPI.getResponseVK("https://api.vk.com/method/wall.get?owner_id=" + owner + "&filter=all&access_token=" + token + "&offset=" + wallOffset + "&count=" + POST_COUNT + "&extended=1&v=5.21");
                    wallOffset = wallOffset + POST_COUNT;
                }
            }
            JSONObject jsonObject = null;
            try {
                // A failed request (null) reads as an unparsable answer.
                jsonObject = new JSONObject(String.valueOf(response)).getJSONObject("response");
            } catch (JSONException e) {
                if (owner != 0) wallOffset = wallOffset - (posts.size() == 0 ? FIRST_POST_COUNT : POST_COUNT);
                // retry with half as many posts while the batch is still large
                if (count > POST_COUNT / 2) jsonObject = loadPosts(count / 2);
            }
            return jsonObject;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // posts is created on the first pass. photos already exists, because getImage creates
            // it before it starts any task.
            if (posts == null) {
                posts = Collections.synchronizedList(new ArrayList<Post>());
            }
            if (isCancelled()) return null;
            // Each iteration either appends one photo or removes one post, so photos never
            // outgrows posts.
            for (int i = 0; i < CACHE_OFFSET; i++) {
                // Every parsed post has a photo and the feed has no more items, so nothing is left
                // to do.
                if (photos.size() == posts.size() && isEnd) {
                    break;
                }
                // More posts are fetched only when every parsed post already has a photo.
                if (photos.size() == posts.size()) {
                    // A page that can't be read ends the pass; the next one asks again.
                    if (posts.size() == 0) {
                        if (!updatePosts(FIRST_POST_COUNT)) return null;
                    } else {
                        if (!updatePosts(POST_COUNT)) return null;
                    }
                    // A batch can add no new post when every item is a duplicate, a group repost
                    // or a video/audio post. The loop keeps asking for 20 more until something is
                    // added, the feed ends, a page can't be read or the task is cancelled.
                    while (photos.size() == posts.size()) {
                        if (isCancelled() || isEnd) {
                            return null;
                        }
                        if (!updatePosts(FIRST_POST_COUNT * 2)) return null;
                    }
                }
                // Loading may have hit the end or a cancel without adding a post. Indexing posts
                // at photos.size() is valid only past this check.
                if ((photos.size() == posts.size() && isEnd) || isCancelled()) {
                    return null;
                }
                Bitmap bmp = null;
                // A post with no photo gets a white placeholder, so text-only posts still get a
                // page.
                if (posts.get(photos.size()).imageLink.equals("")) {
                    bmp = BitmapFactory.decodeResource(SwipeApp.getAppContext().getResources(), R.drawable.white_px);
                } else {
                    // A file left by an earlier pass is reused before anything is downloaded.
                    File temp = new File(SwipeApp.getAppContext().getFilesDir().getAbsoluteFile(), createFileName(posts.get(photos.size())));
                    if (temp.exists()) {
                        bmp = Images.loadBitmap(createFileName(posts.get(photos.size())));
                    }
                    if (bmp == null) {
                        // Up to three download attempts; null after all three drops the post
                        // below.
                        for (int j = 0; j < 3; j++) {
                            bmp = ServerAPI.loadBitmap(posts.get(photos.size()).imageLink);
                            if (bmp != null) {
                                break;
                            }
                        }
                    }
                }
                Bitmap ava = null;
                boolean avatarFound = false;
                // An earlier post with the same avatar link lends its cropped avatar, so one
                // author's picture is not fetched again.
                for (int k = 0; k < photos.size() - 1; k++) {
                    if (posts.get(photos.size()).avatarLink.equals(posts.get(k).avatarLink)) {
                        posts.get(photos.size()).avatar = posts.get(k).avatar;
                        avatarFound = true;
                        break;
                    }
                }
                if (!avatarFound) {
                    for (int j = 0; j < 3; j++) {
                        ava = ServerAPI.loadBitmap(posts.get(photos.size()).avatarLink);
                        if (ava != null) {
                            break;
                        }
                    }
                    // The avatar is cropped to 50 density-independent pixels converted to real
                    // pixels.
                    posts.get(photos.size()).avatar = SocialImages.getCroppedAvatar(ava, (int) (50 * CommonUtils.getDensity()));
                }

                if (bmp != null) {
                    Images.saveBitmap100(bmp, createFileName(posts.get(photos.size())));
                    // The index sent is photos.size() before the add, which is this post's index,
                    // so onProgressUpdate can match it to a banner.
                    publishProgress(new Pair<Bitmap, Integer>(bmp, photos.size()));

                    InstPhoto photo = new InstPhoto();
                    photo.file = createFileName(posts.get(photos.size()));
                    // A cancel between saving and adding leaves photos unchanged.
                    if (isCancelled()) return null;
                    photos.add(photo);
                } else {
                    // A post whose image can't be had is dropped, and the next post takes its
                    // place.
                    posts.remove(photos.size());
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the work starts, so a getImage call made right after
            // this one does not start a second task.
            isCaching = true;
        }

        @Override
        public void onProgressUpdate(Pair<Bitmap, Integer>... values) {
            // Only a banner requested through getImage and still preparing takes the image, and
            // only while the load is not stopped. Images cached further ahead are picked up from
            // photos when that position is asked for.
            if (!isCancelled() && cachedBanners.size() > values[0].second && cachedBanners.get(values[0].second).inPreparing) {
                cachedBanners.get(values[0].second).imageOffset = 50;
                cachedBanners.get(values[0].second).setPreparedBitmap(createFileName(posts.get(values[0].second)), values[0].first);
            }
        }

        /** Adds the next page to posts; false when it can't be read. */
        private boolean updatePosts(int count) {
            // A null page means the request or its parse failed even after any retry.
            JSONObject postsJSON = loadPosts(count);
            if (postsJSON == null) return false;
            try {
                if (owner == 0) {
                    // Only the newsfeed returns next_from. A missing key throws, and the method
                    // then returns false.
                    nextFrom = postsJSON.getString("next_from");
                }
                JSONArray items = (JSONArray) postsJSON.get("items");
                // An empty page marks the end of the feed. lastIndex becomes the last post's
                // index, or -1 when no posts exist.
                if (items.length() == 0) {
                    lastIndex = posts.size() - 1;
                    isEnd = true;
                    return true;
                }
                if (profilesMap == null) {
                    profilesMap = new HashMap<>();
                }
                // Both the profiles and the groups arrays must be present, or the JSONException
                // ends the method with false. wall.get returns them because the request sets
                // extended=1.
                JSONArray profiles = (JSONArray) postsJSON.get("profiles");
                for (int i = 0; i < profiles.length(); i++) {
                    JSONObject pr = profiles.getJSONObject(i);
                    if (!profilesMap.containsKey(pr.getInt("id"))) {
                        Profile profile = new Profile();
                        profile.name = pr.getString("first_name") + " " + pr.getString("last_name");
                        profile.photo = pr.getString("photo_100");
                        profilesMap.put(pr.getInt("id"), profile);
                    }
                }
                JSONArray groups = (JSONArray) postsJSON.get("groups");
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject pr = groups.getJSONObject(i);
                    // Groups are stored under their negated id, which is how post owner ids refer
                    // to them.
                    if (!profilesMap.containsKey(-pr.getInt("id"))) {
                        Profile profile = new Profile();
                        profile.name = pr.getString("name");
                        profile.photo = pr.getString("photo_100");
                        profilesMap.put(-pr.getInt("id"), profile);
                    }
                }
                int addedData = 0;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject postJSON = (JSONObject) items.get(i);
                    Post post = new Post();
                    if (owner == 0) {
                        post.id = postJSON.getString("post_id");
                    } else {
                        post.id = postJSON.getString("id");
                    }
                    if (owner == 0) {
                        post.ownerID = postJSON.getInt("source_id");
                    } else {
                        post.ownerID = postJSON.getInt("from_id");
                    }
                    int matchesCount = 0;
                    boolean isMatch = false;
                    // A post that is already in the list, matched by both id and owner, is
                    // skipped. Overlapping pages therefore add nothing twice.
                    for (int h = 0; h < posts.size(); h++) {
                        if (post.id.equals(posts.get(h).id) && post.ownerID == posts.get(h).ownerID) {
                            matchesCount++;
                            isMatch = true;
                            break;
                        }
                    }
                    if (!isMatch) {
                        JSONObject repost = null;
                        // For a repost by a user, the text and attachments come from the first
                        // copied post, while the author, date, likes and comments stay those of
                        // the reposting entry.
                        if (postJSON.has("copy_history")) {
                            int id;
                            if (owner == 0) {
                                id = postJSON.getInt("source_id");
                            } else {
                                id = postJSON.getInt("from_id");
                            }
                            // reposts made by groups are skipped
                            if (id < 0) {
                                continue;
                            }
                            repost = postJSON.getJSONArray("copy_history").getJSONObject(0);
                        }
                        // Every post built here gets type 2.
                        post.type = 2;
                        JSONObject commentsJSON = postJSON.getJSONObject("comments");
                        post.commentsCount = commentsJSON.getInt("count");
                        // canComment is cleared only when the API reports can_post as 0; a missing
                        // flag leaves the Post default.
                        if (commentsJSON.has("can_post")) {
                            int canComment = commentsJSON.getInt("can_post");
                            if (canComment == 0) {
                                post.canComment = false;
                            }
                        }
                        JSONObject likesJSON = postJSON.getJSONObject("likes");
                        post.likesCount = likesJSON.getInt("count");
                        post.liked = likesJSON.getInt("user_likes") == 1;

                        if (repost == null) {
                            post.text = postJSON.getString("text");
                        } else {
                            post.text = repost.getString("text");
                        }
                        post.time = postJSON.getInt("date");
                        // The author comes from the profiles and groups of this same response,
                        // keyed as the map stores them.
                        post.userName = profilesMap.get((int) post.ownerID).name;
                        post.avatarLink = profilesMap.get((int) post.ownerID).photo;
                        JSONObject rep;
                        if (repost == null) {
                            rep = postJSON;
                        } else {
                            rep = repost;
                        }
                        boolean dontShow = false;
                        // A video or audio attachment stops the scan and hides the post. The first
                        // photo becomes imageLink, and further photos go to post.photos. Link URLs
                        // are appended to the text. Example: photo, photo, link gives imageLink
                        // from the first, photos holding the second, and text followed by a
                        // newline and the URL.
                        if(rep.has("attachments")) {
                            JSONArray ats = rep.getJSONArray("attachments");

                            for (int j = 0; j < ats.length(); j++) {
                                JSONObject at = ats.getJSONObject(j);
                                if (at.getString("type").equals("video") || at.getString("type").equals("audio")) {
                                    dontShow = true;
                                    break;
                                }
                                if (at.getString("type").equals("photo")) {
                                    JSONObject photo = at.getJSONObject("photo");
                                    if (post.imageLink.equals("")) {
                                        post.imageLink = photo.getString(VkPaperAPI.VkAlbum.getSizeSmall(photo));
                                    } else {
                                        if (post.photos == null) {
                                            post.photos = new ArrayList<String>();
                                        }
                                        post.photos.add(photo.getString(VkPaperAPI.VkAlbum.getSizeSmall(photo)));
                                    }
                                } else if (at.getString("type").equals("link")) {
                                    JSONObject link = at.getJSONObject("link");
                                    post.text = post.text + "\n" + link.getString("url");
                                }
                            }
                        }

                        // Only shown posts count in addedData. A cancel stops further appends, so
                        // a cancelled pass leaves posts as it found them from that point.
                        if(!isCancelled() && !dontShow) {
                            addedData++;
                            posts.add(post);
                        }
                    }
                }
                L.d("vkpaper", "addedData " + addedData);
                L.d("vkpaper", "posts size " + posts.size());
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Void result) {
            // AsyncTask skips this for a cancelled task. stopLoad therefore resets isCaching
            // itself.
            currentTask = null;
            isCaching = false;
        }
    }

    /**
     * The end-of-feed state belongs to this feed; the profile map is shared by every VKImages
     * instance.
     */
    private boolean isEnd = false;
    /**
     * Index of the last post when the end of the feed was found. getPostInfo wraps indexes from
     * here on.
     */
    private int lastIndex = 0;

    /**
     * Counts loadPosts calls across all instances. It is used only in the log line.
     */
    private static int loadPostsCount = 0;
    /**
     * Prefers the shared map entry for the stored user id, and otherwise parses the profile JSON
     * saved in preferences. It returns null when that JSON cannot be parsed.
     */
    public static Profile getMyProfileInfo() {
        long id = SharedPrefsAPI.getUserVKID();
        Profile profile;
        if (profilesMap != null && profilesMap.containsKey((int) id)) profile = profilesMap.get((int) id);
        else {
            try {
                JSONObject pr = new JSONObject(SharedPrefsAPI.getMyVKProfile());
                profile = new Profile();
                profile.name = pr.getString("first_name") + " " + pr.getString("last_name");
                profile.photo = pr.getString("photo_100");
            } catch (JSONException e) {
                e.printStackTrace();
                profile = null;
            }
        }
        return profile;
    }

    /**
     * Runs in the background and gives no result to the caller. A parsed profile goes into the
     * shared map and is saved to preferences.
     */
    public static void loadProfile(final long id) {
        new LoadProfileTask().execute(id);
    }

    private static class LoadProfileTask extends AsyncTask<Long, Void, Void> {
        protected Void doInBackground(Long... id) {
            // The request asks for photo_100 so the response carries the same fields that
            // updatePosts reads from profiles.
            StringBuilder strbld = ServerAPI.getResponseVK("https://api.vk.com/method/users.get?fields=photo_100&name_case=Nom&v=5.21&user_ids=" + id[0]);
            try {
                JSONObject jsonObj = new JSONObject(String.valueOf(strbld));
                JSONArray profiles = jsonObj.getJSONArray("response");
                JSONObject pr = profiles.getJSONObject(0);
                Profile profile = new Profile();
                profile.name = pr.getString("first_name") + " " + pr.getString("last_name");
                profile.photo = pr.getString("photo_100");
                if (profilesMap == null) {
                    profilesMap = new HashMap<>();
                }
                profilesMap.put(pr.getInt("id"), profile);
                SharedPrefsAPI.saveVKProfileInfo(pr.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Sends likes.add for the post's owner and id. The response is not read.
     */
    private static class LikeTask extends AsyncTask<Post, Void, Void> {
        protected Void doInBackground(final Post... post) {
            String token = SharedPrefsAPI.getVKToken();
            ServerAPI.getResponseVK("https://api.vk.com/method/likes.add?type=post&owner_id=" + post[0].ownerID + "&item_id=" + post[0].id + "&access_token=" + token);
            return null;
        }
    }

    /**
     * Sends wall.repost for the post's owner and id. The response is not read.
     */
    private static class RepostTask extends AsyncTask<Post, Void, Void> {
        protected Void doInBackground(final Post... post) {
            String token = SharedPrefsAPI.getVKToken();
            ServerAPI.getResponseVK("https://api.vk.com/method/wall.repost?object=wall" + post[0].ownerID + "_" + post[0].id + "&access_token=" + token);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            MyToast.show(LockPagerView.getHardInstance(), "Запись добавлена");
        }
    }

    /**
     * Sends likes.delete for the post, mirroring LikeTask. The response is not read.
     */
    private static class DislikeTask extends AsyncTask<Post, Void, Void> {
        protected Void doInBackground(final Post... post) {
            String token = SharedPrefsAPI.getVKToken();
            ServerAPI.getResponseVK("https://api.vk.com/method/likes.delete?type=post&owner_id=" + post[0].ownerID + "&item_id=" + post[0].id + "&access_token=" + token);
            return null;
        }
    }

    // Deletes cached image files; a partial clear keeps the first 10 posts' files.
    private class ClearTask extends AsyncTask<Boolean, Void, Void> {
        protected Void doInBackground(Boolean... flags) {
            int f = FIRST_POST_COUNT;
            // A true flag means a full clear, which starts from index 0.
            if (flags[0]) f = 0;
            if (posts != null) {
                for (int i = f; i < posts.size(); i++) {
                    File temp = new File(SwipeApp.getAppContext().getFilesDir().getAbsoluteFile(), createFileName(posts.get(i)));
                    if (temp.exists()) {
                        temp.delete();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Expects its parameters in the order post id, comment text, owner id, which is the order
     * sendComment passes. The text is URL-encoded as UTF-8, and the token comes from the VK SDK
     * rather than from preferences.
     */
    private static class CommentTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(final String... post) {
            try {
                ServerAPI.getResponseVK("https://api.vk.com/method/wall.addComment?owner_id=" + post[2] + "&post_id=" + post[0] + "&text=" + URLEncoder.encode(post[1], "UTF-8") + "&access_token=" + VKSdk.getAccessToken().accessToken);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * The running pass, cleared in onPostExecute. It lets stopLoad and the clear methods cancel
     * it.
     */
    private CacheTask currentTask;

    private final String IMAGE_PREFIX = "vkImage";

    /**
     * Records which feed this instance loads. Nothing is fetched until getImage is called.
     */
    public VKImages(int owner) {
        this.owner = owner;
        current++;
    }

    /**
     * Returns at once on the UI thread. Missing images arrive later through onProgressUpdate or on
     * a later call for the same position. A position at or past the banner count appends exactly
     * one new banner.
     */
    public BannerObject getImage(int position) {
        lastPosition = position;
        if (photos == null) {
            photos = Collections.synchronizedList(new ArrayList<InstPhoto>());
        }
        if (cachedBanners == null) {
            cachedBanners = new ArrayList<BannerObject>();
        }
        BannerObject bo;
        if (position >= cachedBanners.size()) {
            bo = new BannerObject();
            cachedBanners.add(bo);
        } else {
            bo = cachedBanners.get(position);
        }
        bo.socialType = 2;
        if (photos.size() > position) {
            bo.banner = Images.loadBitmap(photos.get(position).file);
            bo.file = photos.get(position).file;
        } else {
            // After the end of the feed, positions wrap over the cached photos: with 12 photos,
            // position 15 shows photo 3. A feed with no photos at all keeps its pages preparing.
            if (isEnd && photos.size() > 0) {
                bo.banner = Images.loadBitmap(photos.get(position % photos.size()).file);
                bo.file = photos.get(position % photos.size()).file;
                return bo;
            }
            bo.inPreparing = true;

        }
        // A pass starts when the photos cached ahead fall short of CACHE_OFFSET and no pass is
        // running. Example: position 5 with 10 photos gives 7 + 5 = 12 > 10, so a pass starts.
        if (CACHE_OFFSET + position > photos.size() && !isCaching) {
            currentTask = new CacheTask();
            currentTask.execute();
        }
        return bo;
    }

    private boolean isCaching = false;

    /**
     * cancel(false) does not interrupt the pass; the pass stops at its next isCancelled check.
     * isCaching is reset at once, so a later getImage can start a new pass while the old one winds
     * down.
     */
    public void stopLoad() {
        if (currentTask != null) {
            currentTask.cancel(false);
        }
        isCaching = false;
    }

    /**
     * Deletes every cached image file and cancels the running pass. Unlike stopLoad, it leaves
     * isCaching unchanged.
     */
    public void fullClear() {
        new ClearTask().execute(true);
        if (currentTask != null) {
            currentTask.cancel(false);
        }
    }

    /**
     * Same as fullClear, but the first 10 posts' files stay on disk.
     */
    public void clear() {
        new ClearTask().execute(false);
        if (currentTask != null) {
            currentTask.cancel(false);
        }
    }

    public static class Profile {
        public String name, photo;
    }

    /**
     * Returns null when the request fails or the reply has no response.items. Otherwise it returns
     * parseComments' result.
     */
    public static SocialImages.Comment[] getComments(Post post) {
        SocialImages.Comment[] commentsArray = null;
        JSONArray jsonArray = null;
        StringBuilder strbld = new StringBuilder();
        strbld = ServerAPI.getResponseVK("https://api.vk.com/method/wall.getComments?owner_id=" + post.ownerID + "&post_id=" + post.id + "&access_token=" + SharedPrefsAPI.getVKToken() + "&v=5.21");
        if (strbld != null) {
            try {
                jsonArray = new JSONObject(strbld.toString()).getJSONObject("response").getJSONArray("items");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonArray != null) {
                commentsArray = parseComments(jsonArray);
            }
        }
        return commentsArray;
    }

    /**
     * Collects the distinct authors of the comments. It resolves users with one users.get call and
     * groups with one groups.getById call, caching both in the shared map, and then builds one
     * Comment per item. Any JSON failure returns null.
     */
    public static SocialImages.Comment[] parseComments(JSONArray commentsData) {
        SocialImages.Comment[] commentsArray = null;
        try {
            commentsArray = new SocialImages.Comment[commentsData.length()];
            TreeSet<Integer> ids = new TreeSet<Integer>();
            StringBuilder strbld = new StringBuilder();
            for (int k = 0; k < commentsData.length(); k++) {
                ids.add(commentsData.getJSONObject(k).getInt("from_id"));
            }
            // users have positive ids, groups negative ones
            strbld.append("https://api.vk.com/method/users.get?fields=photo_100&name_case=Nom&v=5.21&user_ids=");
            int l1 = strbld.length();
            // pollFirst empties the set, which is why the ids are added again before the groups
            // request. The set is sorted, so for from_ids 3 and 7 the list reads 3,7.
            Integer id = ids.pollFirst();
            while (id != null) {
                if (id >= 0) strbld.append(id);
                id = ids.pollFirst();
                if (id != null && id >= 0) strbld.append(",");
            }

            if (strbld.length() > l1) {
                StringBuilder response = ServerAPI.getResponseVK(strbld.toString());
                JSONObject jsonObj = new JSONObject(String.valueOf(response));
                JSONArray profiles = jsonObj.getJSONArray("response");
                if (profilesMap == null) profilesMap = new HashMap<>();
                for (int i = 0; i < profiles.length(); i++) {
                    JSONObject pr = profiles.getJSONObject(i);
                    if (!profilesMap.containsKey(pr.getInt("id"))) {
                        Profile profile = new Profile();
                        profile.name = pr.getString("first_name") + " " + pr.getString("last_name");
                        profile.photo = pr.getString("photo_100");
                        profilesMap.put(pr.getInt("id"), profile);
                    }
                }
            }

            // Refills the set that the users loop emptied.
            for (int k = 0; k < commentsData.length(); k++) {
                ids.add(commentsData.getJSONObject(k).getInt("from_id"));
            }
            strbld = new StringBuilder();
            strbld.append("https://api.vk.com/method/groups.getById?fields=photo_100&v=5.21&group_ids=");
            id = ids.pollFirst();
            l1 = strbld.length();
            while (id != null) {
                // Group ids are sent positive; for from_ids -9 and -5 the list reads 9,5.
                if (id < 0) strbld.append(-id);
                id = ids.pollFirst();
                if (id != null && id < 0) strbld.append(",");
            }

            if (strbld.length() > l1) {
                StringBuilder response = ServerAPI.getResponseVK(strbld.toString());
                JSONObject jsonObj = new JSONObject(String.valueOf(response));
                JSONArray profiles = jsonObj.getJSONArray("response");
                for (int i = 0; i < profiles.length(); i++) {
                    JSONObject pr = profiles.getJSONObject(i);
                    if (!profilesMap.containsKey(-pr.getInt("id"))) {
                        Profile profile = new Profile();
                        profile.name = pr.getString("name");
                        profile.photo = pr.getString("photo_100");
                        profilesMap.put(-pr.getInt("id"), profile);
                    }
                }
            }

            int fromID;
            // Each comment takes its name and picture from the map, keyed by from_id as filled
            // above.
            for (int k = 0; k < commentsData.length(); k++) {
                commentsArray[k] = new SocialImages.Comment();
                JSONObject com = (JSONObject) commentsData.get(k);
                fromID = com.getInt("from_id");
                commentsArray[k].name = profilesMap.get(fromID).name;
                commentsArray[k].profilePicture = profilesMap.get(fromID).photo;
                commentsArray[k].text = ((JSONObject) commentsData.get(k)).getString("text");
                commentsArray[k].createdTime = ((JSONObject) commentsData.get(k)).getLong("date");
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
            commentsArray = null;
        }
        return commentsArray;
    }


    /**
     * Runs LikeTask in the background and returns at once.
     */
    public static void sendLike(Post post) {
        new LikeTask().execute(post);
    }

    /**
     * Runs DislikeTask in the background and returns at once.
     */
    public static void removeLike(Post post) {
        new DislikeTask().execute(post);
    }

    public static void sendComment(Post post, String comment) {
        // Passes the id, the text and the owner as strings, in the order CommentTask reads them.
        new CommentTask().execute(post.id, comment, String.valueOf(post.ownerID));
    }

    /**
     * Builds the file name from the post id and the owner's absolute value. Example: id "15" with
     * owner -42 gives "vkImage15 42".
     */
    private String createFileName(Post post) {
        return IMAGE_PREFIX + post.id + " " + Math.abs(post.ownerID);
    }

    /**
     * Finds the banner's index and returns the post at that index. After the end of the feed,
     * indexes from lastIndex on wrap over posts: with 12 posts, index 15 gives post 3. It returns
     * null for an unknown banner or before any banner exists.
     */
    public Post getPostInfo(BannerObject bannerObject) {
        Post post = null;
        if (cachedBanners != null) {
            int index = cachedBanners.indexOf(bannerObject);
            if (index != -1) {
                if (isEnd && cachedBanners.indexOf(bannerObject) >= lastIndex) {
                    post = posts.get(index % posts.size());
                } else {
                    post = posts.get(cachedBanners.indexOf(bannerObject));
                }
            }
        }
        return post;
    }

    /**
     * The last position passed to getImage.
     */
    public int lastPosition = 0;
    /**
     * Shows a progress toast, then sends the repost in the background. RepostTask shows a second
     * toast when it completes.
     */
    public static void doRepost(Post post) {
        MyToast.show(LockPagerView.getHardInstance(), "Добавляем запись...");
        new RepostTask().execute(post);
    }
}
