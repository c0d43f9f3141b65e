/*
 * Serves the pages of a photo feed one position at a time, backed by a social feed API. getImage
 * returns a reused BannerObject for each position and starts a background CacheTask when the next
 * positions have no photo yet. The task fetches pages of posts, downloads each image and avatar,
 * and saves the image to the app files directory. It then appends a photo entry and pushes the
 * bitmap to the banner for that position on the UI thread. The photos and posts lists run in step:
 * photos[i] belongs to posts[i], and posts[photos.size()] is always the next post to process.
 * Static tasks and helpers send likes, unlikes and comments, and read a post's comments.
 */
package ru.elvodex.lockfree.ads;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elvodex.lockfree.ui.SwipeApp;
import ru.elvodex.lockfree.util.CommonUtils;
import ru.elvodex.lockfree.util.L;
import ru.elvodex.lockfree.util.ServerAPI;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

public class InstImages {
    /**
     * Saved image files are named with this prefix followed by the post id, inside the app files
     * directory.
     */
    private final String IMAGE_PREFIX = "instImage";

    /**
     * Look-ahead distance, and also the most posts one CacheTask run handles.
     */
    private static int CACHE_OFFSET = 7;
    /**
     * Page size asked of the feed, and the number of leading posts whose files ClearTask leaves on
     * disk.
     */
    private static int POST_COUNT = 10;

    private CacheTask currentTask;

    /**
     * Set in onPreExecute, which runs inside execute() on the calling thread, so a second getImage
     * call cannot start a parallel task.
     */
    private boolean isCaching = false;

    private ArrayList<BannerObject> cachedBanners;
    private List<InstPhoto> photos;
    private List<SocialImages.Post> posts;

    /**
     * The end-of-feed state of this feed; it survives clear().
     */
    private boolean isEnd = false;
    /**
     * Set to posts.size() - 1 when an empty page arrives; getPostInfo wraps banner indexes from
     * this point on.
     */
    private int lastIndex = 0;

    /**
     * file holds a bare name such as the prefix plus an id, which Images.loadBitmap resolves, not
     * a full path.
     */
    public static class InstPhoto{
        String file = "";
    }

    public InstImages(){
    }

    /**
     * id is the zero-based page position. A new banner is only appended at the end, so the call
     * assumes positions are asked in order and never skip past cachedBanners.size().
     */
    public BannerObject getImage(int id) {
        // Если списки еще не созданы - создаем их
        if(photos == null){
            // Synchronized because CacheTask appends to photos on a worker thread while this
            // method reads its size.
            photos = Collections.synchronizedList(new ArrayList<InstPhoto>());
        }
        if(cachedBanners == null){
            cachedBanners = new ArrayList<BannerObject>();
        }

        BannerObject bannerObject;
        // Если размер кэша меньше того, что тыкнул юзер - создаем новый и добавляем его
        // В противном случае возвращаем существующий
        if(id >= cachedBanners.size()) {
            bannerObject = new BannerObject();
            cachedBanners.add(bannerObject);
        }else{
            bannerObject = cachedBanners.get(id);
        }
        bannerObject.socialType = 1;
        // Если фото уже есть, возвращаем его
        if(photos.size() > id) {
            // A position that already has a photo is read from disk on every call; no bitmap is
            // kept in memory here.
            bannerObject.banner = Images.loadBitmap(photos.get(id).file);
            bannerObject.file = photos.get(id).file;
        }else {
            // Если конец фоток - идем по кругу
            if(isEnd && photos.size() > 0){
                // At the end of the feed, ids past the last photo cycle through the list. For
                // example, with 12 photos, id 15 shows photo 3. A feed with no photos at all
                // keeps its pages preparing.
                bannerObject.banner = Images.loadBitmap(photos.get(id % photos.size()).file);
                bannerObject.file = photos.get(id % photos.size()).file;
                return bannerObject;
            }
            // Если фотки еще не подготовлены, то ставится признак этого
            bannerObject.inPreparing = true;
        }

        // Если до конца фотографий осталось меньше чем CACHE_OFFSET, то начинаем кэшировать дальше,
        // если кэширование сейчас не идет
        if(CACHE_OFFSET + id > photos.size() && !isCaching) {
            currentTask = new CacheTask();
            currentTask.execute();
        }
        return bannerObject;
    }

    /**
     * The lists and banners are kept; only files on disk are removed. cancel(false) does not
     * interrupt a running doInBackground, which checks isCancelled only before its loop.
     */
    public void clear(){
        new ClearTask().execute();
        if(currentTask != null)
            currentTask.cancel(false);
    }

    /**
     * Runs at most CACHE_OFFSET rounds. Each round takes the post at index photos.size() and
     * either turns it into a photo or removes it.
     */
    public class CacheTask extends AsyncTask<Void, Pair<Bitmap, Integer>, Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            if(posts == null)
                posts = Collections.synchronizedList(new ArrayList<SocialImages.Post>());

            Bitmap bmp;
            Bitmap ava;

            if(isCancelled())
                return null;

            // пока не достигнет offset'a или фотки закончатся
            // Публикуем процесс, и в UI передаем картинку в BannerObject из кэша
            for(int i = 0; i < CACHE_OFFSET; i++) {
                // Every fetched post has been handled, so another page is needed before this round
                // can go on.
                if(photos.size() == posts.size()){
                    if(isEnd)
                        return null;

                    // Когда все загруженные посты обработаны, подгружаем следующую порцию
                    if(posts.size() == 0){
                        updatePosts(POST_COUNT);
                    }else{
                        updatePosts(POST_COUNT);
                    }
                }

                // Nothing to show: the feed has ended, or its page could not be read.
                if(photos.size() == posts.size()){
                    return null;
                }

                bmp = null;

                // If an earlier run already saved this post's image, it is read from disk instead
                // of downloaded.
                File file = new File(SwipeApp.getAppContext().getFilesDir().getAbsoluteFile(), IMAGE_PREFIX + posts.get(photos.size()).id);

                if(!file.exists()){
                    // Up to three download tries; bmp stays null if all of them fail.
                    for (int attempts = 0; attempts < 3; attempts++){
                        bmp = ServerAPI.loadBitmap(posts.get(photos.size()).imageLink);
                        if(bmp != null)
                            break;
                    }
                }else{
                    for (int attempts = 0; attempts < 3; attempts++){
                        bmp = Images.loadBitmap(IMAGE_PREFIX + posts.get(photos.size()).id);
                        if(bmp != null)
                            break;
                    }
                }

                // An avatar link already seen on an earlier post reuses that post's cropped avatar
                // and skips the download.
                boolean avaSetted = false;
                ava = null;
                for(int k = 0; k < photos.size() - 1; k++){
                    if(posts.get(photos.size()).avatarLink.equals(posts.get(k).avatarLink)){
                        posts.get(photos.size()).avatar = posts.get(k).avatar;
                        avaSetted = true;
                        break;
                    }
                }

                if(!avaSetted) {
                    for (int attempts = 0; attempts < 3; attempts++) {
                        ava = ServerAPI.loadBitmap(posts.get(photos.size()).avatarLink);
                        if (ava != null)
                            break;
                    }

                    // The avatar is cropped to 50 dp in pixels; at density 2.0 that gives 100 px.
                    posts.get(photos.size()).avatar = SocialImages.getCroppedAvatar(ava, (int)(50.0F * CommonUtils.getDensity()));
                }

                // photos only grows when a bitmap was obtained. A post whose image can't be had is
                // dropped, and the next post takes its place.
                if (bmp != null) {
                    // Saved under the post id, so the file check above finds it on a later run.
                    Images.saveBitmap100(bmp, IMAGE_PREFIX + posts.get(photos.size()).id);

                    // photos.size() is read before the add, so it is the position this new photo
                    // will take.
                    publishProgress(new Pair<Bitmap, Integer>(bmp, photos.size()));

                    InstPhoto instPhoto = new InstPhoto();
                    instPhoto.file = IMAGE_PREFIX + posts.get(photos.size()).id;

                    photos.add(instPhoto);
                } else {
                    // Removing shifts the next post into this index, where the next round picks it
                    // up. The failed post still uses up one of the CACHE_OFFSET rounds.
                    posts.remove(photos.size());
                }
            }
            return null;
        }

        /**
         * Appends the parsed posts of one page to posts. A missing or malformed page adds nothing,
         * and a JSONException partway through keeps the posts parsed before it.
         */
        private void updatePosts(int max){
            JSONObject feed = loadPosts(max);
            SocialImages.Comment[] comments = null;
            if(feed == null)
                return;

            try {
                JSONArray data = (JSONArray) feed.get("data");
                L.d("instagram", "data " + data.length());

                // An empty page marks the end. lastIndex is the last post index at that moment,
                // for example 11 with 12 posts.
                if(data.length() == 0){
                    lastIndex = posts.size() - 1;
                    isEnd = true;
                }
                for (int k = 0; k < data.length(); k++) {
                    JSONObject card = (JSONObject) data.get(k);

                    JSONObject element = (JSONObject) card.get("images");
                    SocialImages.Post post = new SocialImages.Post();
                    post.type = 1;

                    JSONObject resolution = element.getJSONObject("standard_resolution");
                    post.imageLink = resolution.getString("url");
                    post.id = card.getString("id");

                    JSONObject temp = (JSONObject) card.get("likes");
                    post.likesCount = temp.getInt("count");

                    temp = (JSONObject) card.get("user");
                    post.userName = temp.getString("full_name");
                    post.avatarLink = temp.getString("profile_picture");

                    Object object = card.get("caption");
                    // A post without a caption holds JSON null here and gets empty text.
                    if(object != JSONObject.NULL){
                        temp = (JSONObject) card.get("caption");
                        post.text = temp.getString("text");
                    }else{
                        post.text = "";
                    }
                    post.link = card.getString("link");

                    temp = (JSONObject) card.get("comments");
                    post.commentsCount = temp.getInt("count");

                    JSONArray comChildren = temp.getJSONArray("data");
                    comments = parseComments(comChildren);
                    post.comments = comments;

                    post.liked = card.getBoolean("user_has_liked");

                    posts.add(post);
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the parsed page, or null when the reply cannot be parsed.
         */
        private JSONObject loadPosts(int max){
            JSONObject feed = null;
            StringBuilder response;

            // The first page is asked for without max_id. Later pages pass the id of the last post
            // held, so paging continues from the end of the list.
            if(posts.size() == 0) {
                response = ServerAPI.getResponse("https://api.instagram.com/v1/users/self/feed/?access_token=" + SharedPrefsAPI.getInstToken() + "&count=" + max);
            }else{
                response = ServerAPI.getResponse("https://api.instagram.com/v1/users/self/feed/?access_token=" + SharedPrefsAPI.getInstToken() + "&count=" + max + "&max_id=" + posts.get(posts.size() - 1).id);
            }
            try {
                // A failed request (null) reads as an unparsable answer.
                feed = new JSONObject(String.valueOf(response));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return feed;
        }

        @Override
        public void onProgressUpdate(Pair<Bitmap, Integer>... progress){
            // Progress of a stopped load, or for a position that has no banner yet, is dropped.
            // That position gets its bitmap from disk when getImage asks for it.
            if(!isCancelled() && cachedBanners.size() > progress[0].second){
                // The position index doubles as the banner's name, unlike the saved files, which
                // use the post id.
                cachedBanners.get(progress[0].second).imageOffset = 50;

                cachedBanners.get(progress[0].second).setPreparedBitmap(IMAGE_PREFIX + String.valueOf(progress[0].second), progress[0].first);
            }
        }

        @Override
        protected void onPreExecute() {
            isCaching = true;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            currentTask = null;
            isCaching = false;
        }
    }


    public static void sendLike(SocialImages.Post post){
        new LikeTask().execute(post.id);
    }

    public static void removeLike(SocialImages.Post post){
        new DislikeTask().execute(post.id);
    }

    public static void sendComment(SocialImages.Post post) {
        new CommentTask().execute(post.id);
    }

    /**
     * Maps a banner back to its post by its position in cachedBanners. Once the feed has ended,
     * positions at or past lastIndex wrap. Example: with 12 posts and lastIndex 11, banner 15
     * gives post 15 % 12 = 3. It returns null for an unknown banner.
     */
    public SocialImages.Post getPostInfo(BannerObject bannerObject){
        if(cachedBanners != null){
            int index = cachedBanners.indexOf(bannerObject);

            if(index != -1) {
                return isEnd && cachedBanners.indexOf(bannerObject) >= lastIndex ? posts.get(index % posts.size()) : posts.get(cachedBanners.indexOf(bannerObject));
            }
        }

        return null;
    }

    /**
     * Returns null, not a partial array, if any entry lacks a field, so callers must handle null.
     */
    public static SocialImages.Comment[] parseComments(JSONArray comChildren) {
        SocialImages.Comment[] comments = null;
        try {
            comments = new SocialImages.Comment[comChildren.length()];

            for (int j = 0; j < comChildren.length(); j++) {
                comments[j] = new SocialImages.Comment();
                JSONObject temp;
                temp = (JSONObject) comChildren.get(j);
                JSONObject from = temp.getJSONObject("from");
                comments[j].name = from.getString("full_name");
                comments[j].profilePicture = from.getString("profile_picture");
                comments[j].text = ((JSONObject) comChildren.get(j)).getString("text");
                comments[j].createdTime = ((JSONObject) comChildren.get(j)).getLong("created_time");
            }
        }catch (JSONException e) {
            e.printStackTrace();
            comments = null;
        }
        return comments;
    }

    /**
     * Runs the request on the calling thread. It returns null when the request fails, the reply
     * has no data array, or a comment cannot be parsed.
     */
    public static SocialImages.Comment[] getComments(SocialImages.Post post) {
        SocialImages.Comment[] comments = null;
        StringBuilder response = new StringBuilder();
        response = ServerAPI.getResponse("https://api.instagram.com/v1/media/" + post.id + "/comments?access_token=" + SharedPrefsAPI.getInstToken());
        if (response != null) {
            JSONArray comChildren = null;
            try {
                JSONObject tempObj = new JSONObject(response.toString());
                comChildren = tempObj.getJSONArray("data");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (comChildren != null)
                comments = InstImages.parseComments(comChildren);
        }
        return comments;
    }

    /**
     * Posts a fixed comment text to the given post, with the token sent as a form field.
     */
    private static class CommentTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... postID) {
            String token = SharedPrefsAPI.getInstToken();

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("access_token", token));
            nameValuePairs.add(new BasicNameValuePair("text", "So beautiful!"));
            ServerAPI.postResponse("https://api.instagram.com/v1/media/" + postID[0] + "/comments", nameValuePairs);

            return null;
        }
    }

    /**
     * Removes the like with a DELETE request that carries the token in the query string.
     */
    private static class DislikeTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... postID) {
            String token = SharedPrefsAPI.getInstToken();
            ServerAPI.deleteResponse("https://api.instagram.com/v1/media/" + postID[0] + "/likes?access_token=" + token);
            return null;
        }
    }

    /**
     * Adds a like with a POST request that carries the token as a form field.
     */
    private static class LikeTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... postID) {
            String token = SharedPrefsAPI.getInstToken();
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("access_token", token));
            ServerAPI.postResponse("https://api.instagram.com/v1/media/" + postID[0] + "/likes", nameValuePairs);
            return null;
        }
    }

    // Task for removing previously saved image files from disk
    private class ClearTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            // Files of the first 10 posts, the size of the first page, are kept. Only later ones
            // are deleted; a feed that has loaded nothing has none.
            if(posts == null)
                return null;
            for(int i = POST_COUNT; i < posts.size(); i++){
                // Same name scheme that CacheTask uses when saving, so each post maps to exactly
                // one file.
                File temp = new File(SwipeApp.getAppContext().getFilesDir().getAbsoluteFile(), IMAGE_PREFIX + posts.get(i).id);
                if (temp.exists()) {
                    L.d("vkpaper", "deleteFIle");
                    temp.delete();
                }
            }

            return null;
        }
    }
}
