/*
 * Keeps wallpaper photo links taken from VK albums in a local SQLite database and hands them out
 * one by one. openConnection must run on the singleton before any query, since db stays null until
 * then. writeNewAlbums fills the photos or specials table by drawing from randomly chosen albums.
 * getNext and getNextSpec walk their table in cursor order from a position stored in
 * SharedPrefsAPI, wrapping to the start and setting an all-viewed flag at the end. cleanCategories
 * trims photos already shown and wipes all photos when the category set changes. The albums table
 * stores a per-album offset and count pair.
 */
package ru.elvodex.lockfree.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Point;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elvodex.lockfree.ui.SwipeApp;

public class VkPaperAPI {
    public static final String TABLE_PHOTOS = "photos";
    public static final String TABLE_SPECIALS = "specials";
    public static final String TABLE_CATEGORIES = "categories";
    public static final String TABLE_ALBUMS = "albums";

    /**
     * cleanCategories returns null once the photos table holds at least 300 rows.
     */
    public static final int MAX_COUNT = 300;

    private static VkPaperAPI instance = null;
    /**
     * Created with the object; db is assigned only by openConnection.
     */
    DBHelper dbHelper = new DBHelper(SwipeApp.getAppContext());
    SQLiteDatabase db;

    /**
     * One photos row: its link, its offset and the row's autoincrement id.
     */
    public static class VkPhoto {
        public String link = null;
        public int offset = -1;
        public int id = -1;
    }

    public static class VkPhotoFull {
        public String link = null;
        public  int offset = -1;
        public int pid = -1;
        public int cid = -1;
        public int gid = -1;
        public int aid = -1;
    }

    /**
     * Filled by getPhotoInfo from the gid, aid and pid columns.
     */
    public static class PhotoInfo {
        int gid;
        int aid;
        int pid;
    }

    /**
     * photos and offsets are parallel lists filled by setPhotos; writeNewAlbums removes the head
     * of both together, so they must stay the same length.
     */
    public static class VkAlbum {
        public int cid;
        public int gid;
        public int aid;
        public ArrayList<Pair<Integer,String>> photos;
        public ArrayList<Integer> offsets;

        /**
         * Windows at least 700 px wide take photo_2560, else photo_1280, else null. Narrower
         * windows take photo_1280, else photo_807 without checking that it exists. For example, a
         * 1080 px window with only photo_807 present gives null, so setPhotos skips the photo. A
         * 480 px window with only photo_604 gives photo_807; getString then throws, and setPhotos
         * skips that photo.
         */
        public static String getSize(JSONObject photo) {
            String text = null;
            Point size = CommonUtils.getWindowSize();

            if (size.x >= 700) {
                if (photo.has("photo_2560")) {
                    text = "photo_2560";
                } else if (photo.has("photo_1280")) {
                    text = "photo_1280";
                }
            } else { // Не нужно запрашивать картинки больше 1280 пикселей
                if (photo.has("photo_1280")) {
                    text = "photo_1280";
                } else {
                    text = "photo_807";
                }
            }
            return text;
        }

        /**
         * Falls through every smaller size down to photo_75, so it returns null only when none of
         * the listed keys is present. Narrow windows start the search at photo_1280.
         */
        public static String getSizeSmall(JSONObject photo) {
            String text = null;
            Point size = CommonUtils.getWindowSize();

            if (size.x >= 700) {
                if (photo.has("photo_2560")) {
                    text = "photo_2560";
                } else if (photo.has("photo_1280")) {
                    text = "photo_1280";
                } else if (photo.has("photo_807")) {
                    text = "photo_807";
                } else if (photo.has("photo_604")) {
                    text = "photo_604";
                } else if (photo.has("photo_200")) {
                    text = "photo_200";
                } else if (photo.has("photo_130")) {
                    text = "photo_130";
                } else if (photo.has("photo_100")) {
                    text = "photo_100";
                } else if (photo.has("photo_75")) {
                    text = "photo_75";
                }
            } else { // Не нужно запрашивать картинки больше 1280 пикселей
                if (photo.has("photo_1280")) {
                    text = "photo_1280";
                } else if (photo.has("photo_807")) {
                    text = "photo_807";
                } else if (photo.has("photo_604")) {
                    text = "photo_604";
                } else if (photo.has("photo_200")) {
                    text = "photo_200";
                } else if (photo.has("photo_130")) {
                    text = "photo_130";
                } else if (photo.has("photo_100")) {
                    text = "photo_100";
                } else if (photo.has("photo_75")) {
                    text = "photo_75";
                }
            }
            return text;
        }

        /**
         * Replaces both lists. A JSONException from the id or the link is thrown before anything
         * is added for that entry, so both lists stay aligned.
         */
        public void setPhotos(JSONArray array) {
            photos = new ArrayList<>();
            offsets = new ArrayList<>();

            for (int i = 0; i < array.length(); i ++) {
                try {
                    JSONObject photo = (JSONObject)array.get(i);
                    String size = getSize(photo);
                    if (size != null) {
                        photos.add(new Pair(photo.getInt("id"), photo.getString(size)));

                        String text = photo.optString("text");
                        // For text "a:37:b" the offset is 37, for "42" it is 42, and for "", no
                        // text or a caption that is no number it is 50, the column default.
                        String[] parts = text.split(":");
                        if (parts.length == 3) { // three-part text, offset is the middle part
                            offsets.add(Integer.valueOf(parts[1]));
                        } else { // otherwise the whole text is the offset
                            if (text.length() > 0) {
                                offsets.add(Integer.valueOf(text));
                            } else {
                                offsets.add(50);
                            }

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    // Only the offset parse throws this, after the photo was added.
                    offsets.add(50);
                }
            }

        }
    }


    /**
     * Reads the whole table and moves to the stored position. When the position equals the row
     * count, it sets the all-viewed flag and wraps to 0. For example, with 3 rows and a stored
     * position of 3, row 0 is returned and 1 is saved. Columns 0, 6 and 7 are id, link and offset
     * in the table layout from onCreate. Returns null when the table is empty.
     */
    public VkPhoto getNext() {
        VkPhoto photo = null;
        Cursor c = db.query(TABLE_PHOTOS, null, null, null, null, null, null);
        if (c.getCount() == 0) {
            c.close();
        } else {
            int lastPosition = SharedPrefsAPI.getLastPhotoPosition();
            if (lastPosition == c.getCount()) {
                SharedPrefsAPI.setAllViewed(true);
                lastPosition = 0;
            }
            c.moveToPosition(lastPosition);
            lastPosition ++;
            SharedPrefsAPI.setLastPhotoPosition(lastPosition);
            photo = new VkPhoto();
            photo.offset = c.getInt(7);
            photo.link = c.getString(6);
            photo.id = c.getInt(0);
            c.close();
        }
        return photo;
    }

    /**
     * Same walk over the specials table, with its own stored position and flag; only the link is
     * returned.
     */
    public String getNextSpec() {
        String link = null;
        Cursor c = db.query(TABLE_SPECIALS, null, null, null, null, null, null);
        if (c.getCount() == 0) {
            c.close();
        } else {
            int lastPosition = SharedPrefsAPI.getLastSpecPosition();
            if (lastPosition == c.getCount()) {
                SharedPrefsAPI.setAllSpecViewed(true);
                lastPosition = 0;
            }
            c.moveToPosition(lastPosition);
            lastPosition ++;
            SharedPrefsAPI.setLastSpecPosition(lastPosition);
            VkPhoto photo = new VkPhoto();
            photo.offset = c.getInt(7);
            photo.link = c.getString(6);
            c.close();
            link = photo.link;
        }
        return link;
    }

    /**
     * Returns (offset, count) for the album. When no row exists yet, it inserts one holding zeros
     * and returns (0, 0), so a later setOffset has a row to update.
     */
    public Pair<Integer,Integer> getOffset(VkAlbum album) {
        int offset = 0;
        int count = 0;
        String[] col = {"offset","count"};
        Cursor c = db.query(TABLE_ALBUMS, col, "cid = " + album.cid + " AND gid = " + album.gid + " AND aid = " + album.aid, null, null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            offset = c.getInt(0);
            count = c.getInt(1);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("cid",album.cid);
            cv.put("gid", album.gid);
            cv.put("aid", album.aid);
            cv.put("count", 0);
            cv.put("offset",0);
            db.insert(TABLE_ALBUMS, null, cv);
        }
        c.close();

        return new Pair<>(offset,count );
    }

    /**
     * Updates only an existing row; with no matching row nothing changes, so getOffset must run
     * first for the album.
     */
    public void setOffset(VkAlbum album,int offset, int count) {
        ContentValues cv = new ContentValues();
        cv.put("offset", offset);
        cv.put("count", count);
        db.update(TABLE_ALBUMS, cv, "cid=? AND gid=? AND aid=?", new String[]{String.valueOf(album.cid), String.valueOf(album.gid), String.valueOf(album.aid)});
    }

    /**
     * Each round picks a random album and moves its head photo into the database. Albums found
     * empty are removed without using up maxPhotos. The loop ends after maxPhotos inserts or when
     * every album is drained. The caller's list and albums are emptied as a side effect. For
     * example, with 4 albums and Math.random() = 0.6, the index is 2.
     */
    public synchronized void writeNewAlbums(ArrayList<VkAlbum> albums, int maxPhotos) {
        int h = 0;
        ContentValues cv = new ContentValues();

        while (albums.size() > 0 && maxPhotos > 0) {
            int currentIndex = (int)(albums.size() * Math.random());

            if (currentIndex == albums.size()) currentIndex = albums.size() - 1;

            // cv is reused across rounds; every key is overwritten before each insert.
            cv.put("cid",albums.get(currentIndex).cid);
            cv.put("gid",albums.get(currentIndex).gid);
            cv.put("aid",albums.get(currentIndex).aid);

            if (albums.get(currentIndex).photos.size() == 0) {
                albums.remove(currentIndex);
                continue;
            }
            Pair<Integer,String> p = albums.get(currentIndex).photos.remove(0);
            cv.put("pid",p.first);
            cv.put("link", p.second);
            cv.put("offset", albums.get(currentIndex).offsets.remove(0));
            // Rows whose cid differs from Constants.SPECIALS.get("6") go to photos, and the rest
            // go to specials.
            if (cv.getAsInteger("cid") != Constants.SPECIALS.get("6")) {
                db.insert(TABLE_PHOTOS, null, cv);
            } else {
                db.insert(TABLE_SPECIALS, null, cv);
            }
            h ++;
            maxPhotos --;
        }
        // The stored count covers the photos table only, not specials.
        Cursor c = db.query(TABLE_PHOTOS, new String[]{"pid"}, null, null, null, null, null);
        SharedPrefsAPI.setVkCount(c.getCount());
        c.close();
    }

    public static VkPaperAPI getInstance() {
        if (instance == null) {
            instance = new VkPaperAPI();
        }
        return instance;
    }

    public void openConnection() {
        db = dbHelper.getWritableDatabase();
    }
    public void closeConnection() {
        db.close();
    }


    /**
     * First trims photos. When all have been viewed, it empties photos and categories. Otherwise
     * it deletes rows with an id below the row at the stored position (clamped to the last row) so
     * that the next unshown photo becomes position 0. For example, with ids 10 to 14 and position
     * 2, ids 10 and 11 are deleted. It then compares the stored categories with cats and returns
     * null when the photos table is full, else cats.
     */
    public ArrayList<Integer> cleanCategories(ArrayList<Integer> cats) {
        ArrayList<Integer> removed = new ArrayList<>();
        ArrayList<Integer> used = new ArrayList<>();
        int lastPosition = SharedPrefsAPI.getLastPhotoPosition();
        boolean allViewed = SharedPrefsAPI.getAllViewed();

        Cursor cp = db.query(TABLE_PHOTOS, null, null, null, null, null,null);
        if (allViewed) {
            db.delete(TABLE_PHOTOS, "1", null);
            db.delete(TABLE_CATEGORIES,"1",null);
            SharedPrefsAPI.setLastPhotoPosition(0);
        } else {
            if (cp.getCount() > 0) {
                cp.moveToPosition(Math.min(cp.getCount()-1,lastPosition));
                int id = cp.getInt(cp.getColumnIndex("id"));
                db.delete(TABLE_PHOTOS, "id < " + id, null);
                SharedPrefsAPI.setLastPhotoPosition(0);
            }
        }


        Cursor c = db.query(TABLE_CATEGORIES,null,null,null,null,null,null);
        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                do {
                    int cid = c.getInt(c.getColumnIndex("cid"));

                    if (!cats.contains(cid)) {
                        removed.add(cid);
                    } else {
                        used.add(cid);
                    }
                } while (c.moveToNext());
            }


           // Any stored cid missing from cats, or a different count, wipes photos and resets the
           // stored categories to cats. For example, stored {1,2} against cats {1,2,3} resets,
           // while stored {1,2} against cats {2,1} keeps everything.
           if (c.getCount() != cats.size() || removed.size() > 0) {
                L.d("myLogs", "photos delete ");
                db.delete(TABLE_PHOTOS, "1", null);
                db.delete(TABLE_CATEGORIES, "1", null);
                SharedPrefsAPI.setVkCount(0);

                ContentValues cv = new ContentValues();

                for (int i = 0; i < cats.size(); i++) {
                    cv.put("cid", cats.get(i));
                    db.insert(TABLE_CATEGORIES, null, cv);
                }
           }
        } else {
            ContentValues cv = new ContentValues();

            for (int i = 0; i < cats.size(); i++) {
                cv.put("cid", cats.get(i));
                db.insert(TABLE_CATEGORIES, null, cv);
            }
        }
        int count = 0;
        cp.close();
        cp = db.query(TABLE_PHOTOS, null, null, null, null, null,null);
        count = cp.getCount();
        cp.close();
        L.d("myLogs","photos count " + count);
        c.close();

        if (count >= MAX_COUNT) return null;
        return cats;
    }

    /**
     * Looks the photo up by its row id, not by pid; returns null when no row matches.
     */
    public PhotoInfo getPhotoInfo (int vkID) {
        String[] col = {"gid","aid","pid"};
        PhotoInfo pi = null;
        Cursor c = db.query(TABLE_PHOTOS, col, "id = " + vkID, null, null, null, null);

        if (c.getCount() != 0) {
            c.moveToFirst();
            pi = new PhotoInfo();
            pi.gid = c.getInt(0);
            pi.aid = c.getInt(1);
            pi.pid = c.getInt(2);
        }
        c.close();

        return pi;
    }


    /**
     * Database VkPaperDB at schema version 2.
     */
    class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context) {
            super(context, "VkPaperDB", null, 2);
        }

        /**
         * photos and specials share one layout, and the offset default of 50 matches the fallback
         * in setPhotos. The column order fixes the indexes read by getNext: id is 0, link is 6 and
         * offset is 7.
         */
        public void onCreate(SQLiteDatabase db) {
            L.d("vk", "--- onCreate database ---");
            db.execSQL("create table " + TABLE_PHOTOS + " ("
                    + "id integer primary key autoincrement,"
                    + "cid int NOT NULL,"
                    + "gid int NOT NULL,"
                    + "aid int NOT NULL,"
                    + "pid int NOT NULL,"
                    + "used int default 0,"
                    + "link text  NOT NULL,"
                    + "offset int default 50"
                    + ");");
            db.execSQL("create table " + TABLE_CATEGORIES + " ("
                    + "id integer primary key autoincrement,"
                    + "cid int NOT NULL"
                    + ");");
            db.execSQL("create table " + TABLE_ALBUMS + " ("
                    + "id integer primary key autoincrement,"
                    + "cid int NOT NULL,"
                    + "gid int NOT NULL,"
                    + "aid int NOT NULL,"
                    + "offset int NOT NULL,"
                    + "count int NOT NULL"
                    + ");");

            db.execSQL("create table " + TABLE_SPECIALS + " ("
                    + "id integer primary key autoincrement,"
                    + "cid int NOT NULL,"
                    + "gid int NOT NULL,"
                    + "aid int NOT NULL,"
                    + "pid int NOT NULL,"
                    + "used int default 0,"
                    + "link text  NOT NULL,"
                    + "offset int default 50"
                    + ");");
        }

        /**
         * Only an upgrade from 1 to 2 does anything; it adds the specials table with the same
         * layout onCreate uses.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion == 1 && newVersion == 2) {
                db.execSQL("create table " + TABLE_SPECIALS + " ("
                        + "id integer primary key autoincrement,"
                        + "cid int NOT NULL,"
                        + "gid int NOT NULL,"
                        + "aid int NOT NULL,"
                        + "pid int NOT NULL,"
                        + "used int default 0,"
                        + "link text  NOT NULL,"
                        + "offset int default 50"
                        + ");");
            }
        }
    }
}
