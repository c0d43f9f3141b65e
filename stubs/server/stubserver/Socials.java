/*
 * Stands in for VK's API (api.vk.com: feeds, walls, likes, comments, reposts, the wall photo upload
 * and wall.post, and the sign-in page of the VK SDK stand-in) and Instagram's API v1
 * (api.instagram.com: the feed, comments, likes and the token exchange), as part of StubServer.
 * State is in memory, seeded from stubs/server/data.json; one signed-in user on each network.
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The VK and Instagram endpoints of the stand-in server; StubServer routes to them. */
public class Socials {

    /** A VK wall post; copy is the reposted post. */
    private static class VkPost {
        int owner, id, from, date;
        String text;
        JSONArray attachments = new JSONArray();
        VkPost copy;
        Set<Integer> likers = new HashSet<>();
        List<JSONObject> comments = new ArrayList<>();
    }

    /** An Instagram media item. */
    private static class Media {
        String id, user, caption;
        int date;
        Set<String> likers = new HashSet<>();
        List<JSONObject> comments = new ArrayList<>();
    }

    private static JSONObject vkMe, instMe;
    private static final Map<Integer, JSONObject> vkUsers = new LinkedHashMap<>();
    private static final Map<Integer, JSONObject> vkGroups = new LinkedHashMap<>();
    private static final List<VkPost> vkPosts = new ArrayList<>();
    private static final Map<Integer, JSONObject> vkPhotos = new LinkedHashMap<>();
    private static final Map<String, JSONObject> instUsers = new LinkedHashMap<>();
    private static final List<Media> media = new ArrayList<>();

    /** Seeds the state from the "vk" and "instagram" parts of the server's data (dates: seconds ago). */
    static void seed(JSONObject s) throws JSONException {
        int now = now();
        JSONObject vk = s.getJSONObject("vk");
        vkMe = vk.getJSONObject("me");
        vkUsers.clear();
        vkGroups.clear();
        vkPosts.clear();
        vkPhotos.clear();
        vkUsers.put(vkMe.getInt("id"), vkMe);
        for (int i = 0; i < vk.getJSONArray("users").length(); i++) {
            JSONObject u = vk.getJSONArray("users").getJSONObject(i);
            vkUsers.put(u.getInt("id"), u);
        }
        for (int i = 0; i < vk.getJSONArray("groups").length(); i++) {
            JSONObject g = vk.getJSONArray("groups").getJSONObject(i);
            vkGroups.put(g.getInt("id"), g);
        }
        JSONArray posts = vk.getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++) {
            JSONObject o = posts.getJSONObject(i);
            VkPost p = new VkPost();
            p.owner = o.getInt("owner_id");
            p.from = p.owner;
            p.id = o.getInt("id");
            p.date = now - o.getInt("ago");
            p.text = o.getString("text");
            for (int n = 0; n < o.optInt("photos"); n++) {
                p.attachments.put(new JSONObject().put("type", "photo").put("photo", photo(p.owner, p.id * 10 + n)));
            }
            if (o.has("attachment")) {
                p.attachments.put(o.getJSONObject("attachment"));
            }
            if (o.has("repost")) {
                p.copy = vkPost(o.getJSONArray("repost").getInt(0), o.getJSONArray("repost").getInt(1));
            }
            JSONArray likers = o.optJSONArray("likers");
            for (int n = 0; likers != null && n < likers.length(); n++) {
                p.likers.add(likers.getInt(n));
            }
            JSONArray comments = o.optJSONArray("comments");
            for (int n = 0; comments != null && n < comments.length(); n++) {
                JSONObject c = comments.getJSONObject(n);
                p.comments.add(new JSONObject().put("id", n + 1).put("from_id", c.getInt("from_id"))
                        .put("text", c.getString("text")).put("date", now - c.getInt("ago")));
            }
            vkPosts.add(p);
        }

        JSONObject inst = s.getJSONObject("instagram");
        instMe = inst.getJSONObject("me");
        instUsers.clear();
        media.clear();
        instUsers.put(instMe.getString("id"), instMe);
        for (int i = 0; i < inst.getJSONArray("users").length(); i++) {
            JSONObject u = inst.getJSONArray("users").getJSONObject(i);
            instUsers.put(u.getString("id"), u);
        }
        JSONArray items = inst.getJSONArray("media");
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            Media m = new Media();
            m.id = o.getString("id");
            m.user = o.getString("user");
            m.caption = o.isNull("caption") ? null : o.getString("caption");
            m.date = now - o.getInt("ago");
            JSONArray likers = o.optJSONArray("likers");
            for (int n = 0; likers != null && n < likers.length(); n++) {
                m.likers.add(likers.getString(n));
            }
            JSONArray comments = o.optJSONArray("comments");
            for (int n = 0; comments != null && n < comments.length(); n++) {
                JSONObject c = comments.getJSONObject(n);
                m.comments.add(instComment(c.getString("from"), c.getString("text"), now - c.getInt("ago")));
            }
            media.add(m);
        }
    }

    // ---- VK: api.vk.com/method/<name>, api.vk.com/upload, api.vk.com/oauth/authorize ----

    /** The answer of a VK method, or null for one this server doesn't know. */
    static Object vk(String method, Map<String, String> p) throws JSONException {
        switch (method) {
            case "authorize":
                // VK's authorize page asks the user to sign in and returns the token in a
                // redirect's URL fragment; here the same fields come back at once as the body.
                return "access_token=" + vkMe.getString("token") + "&expires_in=0&user_id=" + vkMe.getInt("id");
            case "users.get":
                return response(authors(p.get("user_ids"), 1).getJSONArray("profiles"));
            case "groups.getById":
                return response(authors(p.get("group_ids"), -1).getJSONArray("groups"));
            case "upload":
                // The uploaded bytes are never read: any upload answers with server, photo and
                // hash, where VK expects the image as a multipart file.
                int pid = vkPhotos.size() + 1;
                return new JSONObject().put("server", 1).put("photo", "[{\"photo\":\"" + pid + "\"}]").put("hash", "h" + pid);
        }
        if (!vkMe.getString("token").equals(p.get("access_token"))) {
            return new JSONObject().put("error", new JSONObject().put("error_code", 5)
                    .put("error_msg", "User authorization failed: invalid access_token"));
        }
        int me = vkMe.getInt("id");
        switch (method) {
            case "newsfeed.get":
                // Every stored post is in the feed, and next_from is the plain end index (for
                // example "20" after the first 20 posts), where VK gives an opaque cursor.
                return feed(vkPosts, p.get("start_from"), p, true);
            case "wall.get":
                List<VkPost> wall = new ArrayList<>();
                for (VkPost post : vkPosts) {
                    if (post.owner == Integer.parseInt(p.get("owner_id"))) {
                        wall.add(post);
                    }
                }
                return feed(wall, p.get("offset"), p, false);
            case "wall.getComments":
                // All comments come back at once, where VK's wall.getComments pages them with
                // offset and count.
                return response(new JSONObject().put("count", post(p).comments.size()).put("items", new JSONArray(post(p).comments)));
            case "wall.addComment":
                VkPost commented = post(p);
                JSONObject c = new JSONObject().put("id", commented.comments.size() + 1).put("from_id", me)
                        .put("text", p.get("text")).put("date", now());
                commented.comments.add(c);
                return response(new JSONObject().put("comment_id", c.getInt("id")));
            case "likes.add":
            case "likes.delete":
                // The type parameter is not read, so every like goes to a wall post, where VK
                // needs type to say what is liked.
                VkPost liked = vkPost(Integer.parseInt(p.get("owner_id")), Integer.parseInt(p.get("item_id")));
                if (method.equals("likes.add")) {
                    liked.likers.add(me);
                } else {
                    liked.likers.remove(me);
                }
                return response(new JSONObject().put("likes", liked.likers.size()));
            case "wall.repost":
                // A message sent with the repost is dropped, and the answer lacks VK's
                // reposts_count and likes_count.
                String[] object = p.get("object").substring("wall".length()).split("_");
                VkPost repost = newPost(me, "");
                repost.copy = vkPost(Integer.parseInt(object[0]), Integer.parseInt(object[1]));
                return response(new JSONObject().put("success", 1).put("post_id", repost.id));
            case "photos.getWallUploadServer":
                return response(new JSONObject().put("upload_url", "https://api.vk.com/upload").put("user_id", p.get("user_id")));
            case "photos.saveWallPhoto":
                // server, photo and hash are not checked: every call saves a new photo, whatever
                // was uploaded, numbered from 1001 up (none saved yet gives 1000 + 0 + 1).
                JSONObject saved = photo(Integer.parseInt(p.get("user_id")), 1000 + vkPhotos.size() + 1);
                vkPhotos.put(saved.getInt("id"), saved);
                return response(new JSONArray().put(saved));
            case "wall.post":
                VkPost post = newPost(Integer.parseInt(p.get("owner_id")), p.get("message"));
                for (String a : p.get("attachments").split(",")) {
                    post.attachments.put(a.startsWith("photo")
                            ? new JSONObject().put("type", "photo").put("photo", vkPhotos.get(Integer.parseInt(a.substring(a.indexOf('_') + 1))))
                            : new JSONObject().put("type", "link").put("link", new JSONObject().put("url", a)));
                }
                return response(new JSONObject().put("post_id", post.id));
            default:
                // Null here, where VK answers an unknown method with error code 3.
                return null;
        }
    }

    /** The posts of a wall, newest first. */
    public static synchronized List<JSONObject> vkWall(int owner) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (VkPost post : vkPosts) {
            if (post.owner == owner) {
                items.add(item(post, false));
            }
        }
        return items;
    }

    /** One post as wall.get gives it, with its comments under "comment_list". */
    public static synchronized JSONObject vkPostJson(int owner, int id) throws JSONException {
        VkPost post = vkPost(owner, id);
        return item(post, false).put("comment_list", new JSONArray(post.comments));
    }

    /** A page of posts (newsfeed.get or wall.get) with the profiles and groups of their authors. */
    private static JSONObject feed(List<VkPost> posts, String from, Map<String, String> p, boolean newsfeed) throws JSONException {
        List<VkPost> sorted = new ArrayList<>(posts);
        sorted.sort((a, b) -> b.date - a.date);
        int start = from == null || from.isEmpty() ? 0 : Integer.parseInt(from);
        int end = Math.min(sorted.size(), start + Integer.parseInt(p.get("count")));
        JSONArray items = new JSONArray();
        StringBuilder users = new StringBuilder();
        StringBuilder groups = new StringBuilder();
        for (int i = start; i < end; i++) {
            VkPost post = sorted.get(i);
            items.put(item(post, newsfeed));
            for (VkPost author = post; author != null; author = author.copy) {
                (author.from > 0 ? users : groups).append(Math.abs(author.from)).append(',');
            }
        }
        JSONObject r = new JSONObject().put("count", sorted.size()).put("items", items)
                .put("profiles", authors(users.toString(), 1).getJSONArray("profiles"))
                .put("groups", authors(groups.toString(), -1).getJSONArray("groups"));
        if (newsfeed) {
            r.put("next_from", String.valueOf(end));
        }
        return response(r);
    }

    private static JSONObject item(VkPost post, boolean newsfeed) throws JSONException {
        JSONObject o = new JSONObject().put("date", post.date).put("text", post.text).put("owner_id", post.owner)
                .put("comments", new JSONObject().put("count", post.comments.size()).put("can_post", 1))
                .put("likes", new JSONObject().put("count", post.likers.size())
                        .put("user_likes", post.likers.contains(vkMe.getInt("id")) ? 1 : 0));
        if (newsfeed) {
            // Newsfeed items carry post_id and source_id as VK's do, but no type field, which VK
            // sets to post.
            o.put("post_id", post.id).put("source_id", post.owner);
        } else {
            o.put("id", post.id).put("from_id", post.from);
        }
        if (post.attachments.length() > 0) {
            o.put("attachments", post.attachments);
        }
        if (post.copy != null) {
            o.put("copy_history", new JSONArray().put(new JSONObject().put("id", post.copy.id)
                    .put("owner_id", post.copy.owner).put("from_id", post.copy.from).put("date", post.copy.date)
                    .put("text", post.copy.text).put("attachments", post.copy.attachments)));
        }
        return o;
    }

    /** "profiles" (sign 1) or "groups" (sign -1) of the comma-separated ids that are known. */
    private static JSONObject authors(String ids, int sign) throws JSONException {
        JSONArray list = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (String s : ids.split(",")) {
            if (s.isEmpty() || !seen.add(s)) {
                continue;
            }
            JSONObject a = (sign > 0 ? vkUsers : vkGroups).get(Integer.parseInt(s));
            if (a != null) {
                list.put(new JSONObject(a.toString()).put("photo_100", "http://img.example/vk/ava" + sign * a.getInt("id") + "_100x100.jpg"));
            }
        }
        return new JSONObject().put(sign > 0 ? "profiles" : "groups", list);
    }

    private static VkPost post(Map<String, String> p) {
        return vkPost(Integer.parseInt(p.get("owner_id")), Integer.parseInt(p.get("post_id")));
    }

    private static VkPost vkPost(int owner, int id) {
        for (VkPost post : vkPosts) {
            if (post.owner == owner && post.id == id) {
                return post;
            }
        }
        throw new IllegalArgumentException("no post wall" + owner + "_" + id);
    }

    private static VkPost newPost(int owner, String text) {
        VkPost post = new VkPost();
        post.owner = owner;
        post.from = vkMe.optInt("id");
        post.text = text;
        post.date = now();
        for (VkPost other : vkPosts) {
            post.id = Math.max(post.id, other.owner == owner ? other.id : 0);
        }
        post.id++;
        vkPosts.add(post);
        return post;
    }

    private static JSONObject photo(int owner, int id) throws JSONException {
        String url = "http://img.example/vk/" + owner + "_" + id + "_";
        return new JSONObject().put("id", id).put("owner_id", owner)
                .put("photo_807", url + "807x605.jpg").put("photo_1280", url + "1280x960.jpg");
    }

    private static JSONObject response(Object r) throws JSONException {
        return new JSONObject().put("response", r);
    }

    // ---- Instagram: api.instagram.com ----

    /** The answer of an Instagram endpoint, or null for one this server doesn't know. */
    static Object instagram(String httpMethod, String path, Map<String, String> p) throws JSONException {
        if (path.equals("/oauth/access_token")) {
            // Any non-empty code is exchanged; client_id, client_secret and redirect_uri, which
            // Instagram required, are not read.
            return p.get("code") == null || p.get("code").isEmpty() ? null
                    : new JSONObject().put("access_token", instMe.getString("token")).put("user", user(instMe.getString("id")));
        }
        if (!instMe.getString("token").equals(p.get("access_token"))) {
            return new JSONObject().put("meta", new JSONObject().put("code", 400).put("error_type", "OAuthAccessTokenException"));
        }
        JSONObject ok = new JSONObject().put("meta", new JSONObject().put("code", 200));
        if (path.startsWith("/v1/users/self/feed")) {
            List<Media> sorted = new ArrayList<>(media);
            sorted.sort((a, b) -> b.date - a.date);
            int start = 0;
            for (int i = 0; i < sorted.size() && p.containsKey("max_id"); i++) {
                if (sorted.get(i).id.equals(p.get("max_id"))) {
                    start = i + 1;
                }
            }
            JSONArray data = new JSONArray();
            for (int i = start; i < Math.min(sorted.size(), start + Integer.parseInt(p.get("count"))); i++) {
                data.put(mediaJson(sorted.get(i)));
            }
            // No pagination object is sent, where Instagram's feed gave next_max_id under
            // pagination for the next page.
            return ok.put("data", data);
        }
        String[] parts = path.split("/");
        Media m = media(parts[3]);
        if (parts[4].equals("comments")) {
            // Every HTTP method only lists the comments, so a POST adds none, where Instagram's
            // POST to this path added one.
            return ok.put("data", new JSONArray(m.comments));
        }
        // Any method but DELETE adds a like, even a GET, which in Instagram's API listed the
        // likers.
        if (httpMethod.equals("DELETE")) {
            m.likers.remove(instMe.getString("id"));
        } else {
            m.likers.add(instMe.getString("id"));
        }
        return ok.put("data", JSONObject.NULL);
    }

    /** One media item as the feed gives it. */
    public static synchronized JSONObject instMedia(String id) throws JSONException {
        return mediaJson(media(id));
    }

    private static JSONObject mediaJson(Media m) throws JSONException {
        return new JSONObject().put("id", m.id).put("created_time", String.valueOf(m.date))
                .put("link", "http://instagram.com/p/" + m.id + "/")
                .put("images", new JSONObject().put("standard_resolution",
                        new JSONObject().put("url", "http://img.example/inst/" + m.id + "_640x640.jpg")))
                .put("user", user(m.user))
                .put("caption", m.caption == null ? JSONObject.NULL : new JSONObject().put("text", m.caption))
                .put("likes", new JSONObject().put("count", m.likers.size()))
                .put("user_has_liked", m.likers.contains(instMe.getString("id")))
                .put("comments", new JSONObject().put("count", m.comments.size()).put("data", new JSONArray(m.comments)));
    }

    private static JSONObject instComment(String from, String text, int date) throws JSONException {
        return new JSONObject().put("from", user(from)).put("text", text).put("created_time", String.valueOf(date));
    }

    private static JSONObject user(String id) throws JSONException {
        JSONObject u = instUsers.get(id);
        return new JSONObject().put("id", id).put("full_name", u.getString("full_name"))
                .put("profile_picture", "http://img.example/inst/ava" + id + "_150x150.jpg");
    }

    private static Media media(String id) {
        for (Media m : media) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        throw new IllegalArgumentException("no media " + id);
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
