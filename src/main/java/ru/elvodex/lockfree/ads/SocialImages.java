/*
 * Routes every call of the lock screen's social pages to one of three sources, chosen by a social
 * type or, for comments and likes, by the post's own type. Instagram and the VK feed are instances
 * held in static fields, while Facebook works only through static calls. VK alone also keeps a
 * second instance for an author's wall. refresh must run before getImage or getPostInfo for a
 * type, since it creates the instances they read. currentOwner then decides whether VK pages come
 * from the feed or from the wall, and the remaining helpers format post times and avatars.
 */
package ru.elvodex.lockfree.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Calendar;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ui.LockPagerView;
import ru.elvodex.lockfree.ui.SwipeApp;

/**
 * The social feeds of the lock screen: hands each call to VKImages, InstImages or FBImages by the
 * social type of the page or post (1 Instagram, 2 VK, 3 Facebook).
 */
public class SocialImages {
    /** Back from an author's wall to the feed, at the page it was left on. */
    public static final int BACK = 0;
    /** A feed chosen afresh. */
    public static final int CHANGE = 1;
    /** An author's wall opened from the feed. */
    public static final int FRONT = 2;

    /** The owner whose wall is shown; 0 for the user's own feed. */
    public static long currentOwner = 0;

    /**
     * Created only by refresh with CHANGE for type 1; getImage and getPostInfo for type 1 need
     * that to have run first.
     */
    private static InstImages instFeed;
    private static VKImages vkFeed;
    /**
     * The wall of currentOwner: created on FRONT for VK, then stopped and dropped on BACK.
     * Meanwhile vkFeed is only stopped and keeps its pages.
     */
    private static VKImages vkWall;
    /**
     * The feed page to come back to on BACK.
     */
    private static int feedPosition = 0;

    /**
     * Prepares the source of a new pager and gives the page it starts at: CHANGE starts the feed
     * anew, FRONT opens the wall of owner (VK), BACK returns to the feed where it was left.
     */
    public static int refresh(int socialType, int owner, int state) {
        // Type 0 has no source to prepare and always starts at page 0.
        if (socialType == 0) {
            return 0;
        }
        if (state == CHANGE) {
            // A fresh feed always starts from the user's own feed, never from a wall.
            currentOwner = 0;
            if (socialType == 1) {
                instFeed = new InstImages();
            } else if (socialType == 2) {
                vkFeed = new VKImages(0);
            }
            return 0;
        }
        if (state == FRONT) {
            // The position is saved only when leaving the feed itself, so going from one wall to
            // another keeps the feed page. For example, with the feed at page 7, opening wall A
            // and then wall B, BACK still returns 7.
            if (currentOwner == 0) {
                feedPosition = LockPagerView.getHardInstance().getPager().getCurrentItem();
            }
            // For Instagram and Facebook only currentOwner changes; no wall source is made for
            // them.
            currentOwner = owner;
            if (socialType == 2) {
                // The feed stops loading while the wall is shown, but the instance and its pages
                // stay for BACK.
                vkFeed.stopLoad();
                vkWall = new VKImages(owner);
            }
            return 0;
        }
        // Any state other than CHANGE or FRONT is treated as BACK.
        currentOwner = 0;
        if (vkWall != null) {
            vkWall.stopLoad();
            vkWall = null;
        }
        return feedPosition;
    }

    /** The page at position of the shown source of socialType. */
    public static BannerObject getImage(int position, int socialType) {
        switch (socialType) {
            case 1:
                return instFeed.getImage(position);
            case 2:
                // A nonzero currentOwner means FRONT opened a wall, so VK pages come from vkWall.
                return (currentOwner == 0 ? vkFeed : vkWall).getImage(position);
            case 3:
                return FBImages.getImage(position);
        }
        return null;
    }

    /** The post shown by a page, or null. */
    public static Post getPostInfo(BannerObject bo, int socialType) {
        switch (socialType) {
            case 1:
                return instFeed.getPostInfo(bo);
            case 2:
                Post post = vkFeed.getPostInfo(bo);
                // A page is looked up in the feed first, then in the wall if one is open; the
                // result is null when neither knows it.
                return post == null && vkWall != null ? vkWall.getPostInfo(bo) : post;
            case 3:
                return FBImages.getPostInfo(bo);
        }
        return null;
    }

    /**
     * Stops the feed of socialType and deletes its cached images; mode 1 keeps the first page's
     * files, any other value deletes all.
     */
    public static void clearSocial(int socialType, int mode) {
        // Instagram ignores mode; mode only matters for VK.
        if (socialType == 1 && instFeed != null) {
            instFeed.clear();
        } else if (socialType == 2 && vkFeed != null) {
            if (mode == 1) {
                vkFeed.clear();
            } else {
                vkFeed.fullClear();
            }
            // The wall is only stopped, not cleared or dropped.
            if (vkWall != null) {
                vkWall.stopLoad();
            }
        } else if (socialType == 3) {
            FBImages.clear();
        }
    }

    /** Loads the comments of a post (blocking), or null. */
    public static Comment[] getComments(Post post) {
        // Chosen by the post's own type, not by a feed; an unknown type gives null.
        switch (post.type) {
            case 1:
                return InstImages.getComments(post);
            case 2:
                return VKImages.getComments(post);
            case 3:
                return FBImages.getComments(post);
        }
        return null;
    }

    public static void sendLike(Post post) {
        // Unknown post types do nothing.
        switch (post.type) {
            case 1:
                InstImages.sendLike(post);
                break;
            case 2:
                VKImages.sendLike(post);
                break;
            case 3:
                FBImages.sendLike(post);
                break;
        }
    }

    public static void removeLike(Post post) {
        switch (post.type) {
            case 1:
                InstImages.removeLike(post);
                break;
            case 2:
                VKImages.removeLike(post);
                break;
            case 3:
                FBImages.removeLike(post);
                break;
        }
    }

    /**
     * The age of a post or comment (unix time in seconds) in words: just now, n minutes ago, 1–4
     * hours ago, today at, yesterday at, else the date.
     */
    public static String parseTime(int time) {
        // The seconds are widened to long before multiplying, since time * 1000 in int overflows
        // for any present-day timestamp.
        long millis = time * 1000L;
        long minutes = (System.currentTimeMillis() - millis) / 60000;
        // A time in the future gives a negative count and also lands here.
        if (minutes < 1) {
            return SwipeApp.getLocString(R.string.minute_ago4);
        }
        if (minutes == 1) {
            return SwipeApp.getLocString(R.string.minute_ago1);
        }
        if (minutes < 60) {
            // Picks the plural form by the last digits. 1, 21 and 31 take minute_ago1; 2–4 and
            // 22–24 take minute_ago2; 5–20 and 25–30 take minute_ago3. The %100 checks keep 11 to
            // 14 in minute_ago3.
            int form = minutes % 10 == 1 && minutes % 100 != 11 ? R.string.minute_ago1
                    : minutes % 10 >= 2 && minutes % 10 <= 4 && (minutes % 100 < 12 || minutes % 100 > 14) ? R.string.minute_ago2
                    : R.string.minute_ago3;
            return minutes + " " + SwipeApp.getLocString(form);
        }
        // Whole hours, rounded down: 119 minutes gives 1 hour, and 299 minutes gives 4.
        long hours = minutes / 60;
        if (hours == 1) {
            return SwipeApp.getLocString(R.string.hour_ago1);
        }
        if (hours < 5) {
            return hours + " " + SwipeApp.getLocString(R.string.hour_ago2);
        }
        // From five hours on, the calendar day decides, measured first from today's midnight and
        // then from the midnight before.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        String at = " " + DateFormat.format("HH:mm", millis);
        if (millis >= day.getTimeInMillis()) {
            return SwipeApp.getLocString(R.string.today_in) + at;
        }
        // Stepping back one day from midnight gives yesterday's midnight. For example, at 08:00 a
        // post from 23:00 the evening before is nine hours old and reads as yesterday at 23:00.
        day.add(Calendar.DAY_OF_MONTH, -1);
        if (millis >= day.getTimeInMillis()) {
            return SwipeApp.getLocString(R.string.yesterday_in) + at;
        }
        // Older posts get the date and still the time.
        return DateFormat.format("dd.MM.yyyy", millis) + at;
    }

    /** The middle square of an avatar, scaled to size and cut to a circle; null for null. */
    public static Bitmap getCroppedAvatar(Bitmap avatar, int size) {
        if (avatar == null) {
            return null;
        }
        // The largest centred square: a 200×300 avatar gives side 200, taken from (0, 50).
        int side = Math.min(avatar.getWidth(), avatar.getHeight());
        Bitmap square = Bitmap.createBitmap(avatar, (avatar.getWidth() - side) / 2, (avatar.getHeight() - side) / 2, side, side);
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The scaled square fills the output exactly, so CLAMP never stretches edge pixels. The
        // circle of radius size / 2 cuts off the corners, which stay transparent in the ARGB_8888
        // bitmap.
        paint.setShader(new BitmapShader(Bitmap.createScaledBitmap(square, size, size, true), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return out;
    }

    /** A post of a feed. */
    public static class Post {
        public String id;
        public long ownerID;
        /** 1 Instagram, 2 VK, 3 Facebook. */
        public int type;
        public String imageLink = "";
        /** Further photos of a VK post. */
        public ArrayList<String> photos;
        public String avatarLink;
        public Bitmap avatar;
        public String userName;
        public String text = "";
        public String link;
        /** Unix time in seconds. */
        public int time;
        public int likesCount;
        public boolean liked;
        public int commentsCount;
        public boolean canComment = true;
        /** Comments that came with the post (Instagram). */
        public Comment[] comments;
    }

    /** A comment of a post. */
    public static class Comment {
        public String name;
        public String profilePicture;
        public String text;
        /** Unix time in seconds. */
        public long createdTime;
    }
}
