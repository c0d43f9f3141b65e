/*
 * Wraps one private SharedPreferences file, "lockfree", with typed getters and setters for
 * registration, settings, wallpaper counters, banners and feed tokens. Plain values go through the
 * small get/put helpers. Lists, arrays and maps are stored as JSON strings and parsed again on
 * every read, and missing or broken text yields an empty result. Every write uses apply(), so
 * later reads in the process see it at once while the disk write happens later. Read-then-write
 * methods such as setChoosedCategory or incSwipesCount are not atomic; only the synchronized
 * banner methods exclude one another.
 */
package ru.elvodex.lockfree.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.format.DateUtils;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import ru.elvodex.lockfree.ads.BannerObject;
import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.custom.FastApps;
import ru.elvodex.lockfree.custom.InfoView;
import ru.elvodex.lockfree.ui.SwipeApp;

/**
 * The app's settings and counters, kept in its SharedPreferences. Nothing is cached here, so
 * every getter reads what was last saved, also after a restart of the app.
 */
public class SharedPrefsAPI {

    /**
     * These are preference keys; CATEGORIES and SOCIALS here are not the Constants tables.
     */
    private static final String BANNERS = "banners", PREPARED_BANNER = "preparedBanner",
            DELETED_AD_APPS = "deletedAdApps", CATEGORIES = "choosedCategories", SOCIALS = "choosedSocials";

    /** Lock-screen settings. useAccel and isChoosedSocial are saved by setUseAccel and setChoosedSocial. */
    public static class SwipePrefs {
        public boolean statusOn, showLines, playerOn, waveOn, useAccel, isChoosedSocial;
    }

    /** Wallpaper animation: type 0 tilt / 1 simple wave, vel 0..2, scroll 0 bar on / 1 off. */
    public static class AnimParams {
        public int type, vel, scroll;
    }

    /** What Images needs to pick a wallpaper, read at once. */
    public static class BkgPrefs {
        public int readyCount, newCount, vkCount, cachedCount;
        public boolean useFavorite;
    }

    public static class GoogleAccount {
        public String googleEmail;
    }

    public static class Profile {
        public String cityName, countryName, sex, age;
    }

    /** The backend's user id and token. */
    public static class TempAccount {
        public String userID, userToken;
    }

    /**
     * Looked up on every call rather than cached. The platform returns the same instance for the
     * same name within a process, so reads and writes meet.
     */
    private static SharedPreferences prefs() {
        return SwipeApp.getAppContext().getSharedPreferences("lockfree", Context.MODE_PRIVATE);
    }

    private static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    /**
     * apply() updates memory at once and the disk later, so a process kill right after the call
     * can lose the value.
     */
    private static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    private static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    private static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    private static long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    private static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    private static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    private static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /**
     * A missing key reads as "[]", and text that is not a JSON array also gives an empty array, so
     * callers never get null.
     */
    private static JSONArray getArray(String key) {
        try {
            return new JSONArray(getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Same rule for objects: a missing key reads as "{}", and broken text gives an empty object.
     */
    private static JSONObject getObject(String key) {
        try {
            return new JSONObject(getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    // registration on the backend

    public static boolean getRegistred() {
        return getBoolean("registred", false);
    }

    public static void setRegistred() {
        putBoolean("registred", true);
    }

    /** True once sign-up was tried with a profile, so that it can be retried. */
    public static boolean getClientRegistred() {
        return getBoolean("clientRegistred", false);
    }

    public static void setClientRegistred() {
        putBoolean("clientRegistred", true);
    }

    public static void setOpenRegistration(boolean open) {
        putBoolean("openRegistration", open);
    }

    /**
     * Each field falls back to "" when its key is absent, so callers need no null checks.
     */
    public static Profile getProfileInfo() {
        Profile p = new Profile();
        p.cityName = getString("cityName", "");
        p.countryName = getString("countryName", "");
        p.sex = getString("sex", "");
        p.age = getString("age", "");
        return p;
    }

    /**
     * A null field is stored by putString as a removal of the key, so it reads back as "".
     */
    public static void setProfileInfo(Profile p) {
        prefs().edit().putString("cityName", p.cityName).putString("countryName", p.countryName)
                .putString("sex", p.sex).putString("age", p.age).apply();
    }

    /**
     * A device that never registered gets "" for both fields.
     */
    public static TempAccount getTempAccount() {
        TempAccount ta = new TempAccount();
        ta.userID = getString("userID", "");
        ta.userToken = getString("userToken", "");
        return ta;
    }

    public static void saveTempAccount(TempAccount ta) {
        prefs().edit().putString("userID", ta.userID).putString("userToken", ta.userToken).apply();
    }

    /** The device's Google account; its e-mail is "" when there is none. */
    public static GoogleAccount getAccount() {
        GoogleAccount ga = new GoogleAccount();
        // When the device has several Google accounts, the first one listed is used.
        Account[] accounts = AccountManager.get(SwipeApp.getAppContext()).getAccountsByType("com.google");
        ga.googleEmail = accounts.length > 0 ? accounts[0].name : "";
        return ga;
    }

    // general settings

    public static boolean getOnlyWifi() {
        return getBoolean("onlyWifi", false);
    }

    public static void setOnlyWifi(boolean onlyWifi) {
        putBoolean("onlyWifi", onlyWifi);
    }

    public static boolean getNeedToRestartService() {
        return getBoolean("needToRestartService", false);
    }

    public static String getTopTask() {
        return getString("topTask", "");
    }

    public static void setTopTask(String task) {
        putString("topTask", task);
    }

    /** What a swipe down opens: "justUnlock", "journal" or an app's package. */
    public static String getUnlockApp() {
        return getString("unlockApp", "justUnlock");
    }

    public static void setUnlockApp(String app) {
        putString("unlockApp", app);
    }

    /** Marks the swipe-down settings as seen. */
    public static void firstDownUnlock() {
        putBoolean("firstDownUnlock", false);
    }

    /** True only the first time it is asked. */
    public static boolean isFirstOpen500px() {
        // The flag is cleared before the method returns, so every later call, even after a
        // restart, gets false.
        boolean first = getBoolean("firstOpen500px", true);
        putBoolean("firstOpen500px", false);
        return first;
    }

    // lock screen

    public static SwipePrefs getPrefs() {
        SwipePrefs p = new SwipePrefs();
        // statusOn, showLines and waveOn default to true; the other three default to false.
        p.statusOn = getBoolean("statusOn", true);
        p.showLines = getBoolean("showLines", true);
        p.playerOn = getBoolean("playerOn", false);
        p.waveOn = getBoolean("waveOn", true);
        p.useAccel = getBoolean("useAccel", false);
        p.isChoosedSocial = getBoolean("isChoosedSocial", false);
        return p;
    }

    /**
     * Only four keys are written, so changes to useAccel or isChoosedSocial in p are dropped here.
     */
    public static void savePrefs(SwipePrefs p) {
        prefs().edit().putBoolean("statusOn", p.statusOn).putBoolean("showLines", p.showLines)
                .putBoolean("playerOn", p.playerOn).putBoolean("waveOn", p.waveOn).apply();
    }

    public static void setUseAccel(boolean useAccel) {
        putBoolean("useAccel", useAccel);
    }

    /**
     * Defaults when never saved: type 1 (simple wave), vel 1 (the middle of 0..2), scroll 0 (bar
     * on).
     */
    public static AnimParams getAnimParams() {
        AnimParams p = new AnimParams();
        p.type = getInt("animType", 1);
        p.vel = getInt("animVel", 1);
        p.scroll = getInt("animScroll", 0);
        return p;
    }

    public static void setAnimParams(AnimParams p) {
        prefs().edit().putInt("animType", p.type).putInt("animVel", p.vel).putInt("animScroll", p.scroll).apply();
    }

    /**
     * Defaults when never saved: size 1, font 0, place 1.
     */
    public static InfoView.ClockParams getClockParams() {
        InfoView.ClockParams p = new InfoView.ClockParams();
        p.size = getInt("clockSize", 1);
        p.font = getInt("clockFont", 0);
        p.place = getInt("clockPlace", 1);
        return p;
    }

    public static void setClockParams(InfoView.ClockParams p) {
        prefs().edit().putInt("clockSize", p.size).putInt("clockFont", p.font).putInt("clockPlace", p.place).apply();
    }

    /** 0 none, 1 pattern, 2 PIN. */
    public static int getLockMode() {
        return getInt("lockMode", 0);
    }

    public static void setLockMode(int mode) {
        putInt("lockMode", mode);
    }

    public static long getPattern() {
        // -1 means no pattern has been saved.
        return getLong("pattern", -1);
    }

    public static void setPattern(long pattern) {
        putLong("pattern", pattern);
    }

    public static long getPin() {
        // -1 means no PIN has been saved.
        return getLong("pin", -1);
    }

    public static void setPin(long pin) {
        putLong("pin", pin);
    }

    // wallpapers

    public static int getReadyCount() {
        return getInt("readyCount", 0);
    }

    public static void setReadyCount(int count) {
        putInt("readyCount", count);
    }

    public static int getNewCount() {
        return getInt("newCount", 0);
    }

    public static void setNewCount(int count) {
        putInt("newCount", count);
    }

    public static void setVkCount(int count) {
        putInt("vkCount", count);
    }

    public static void setCached(int count) {
        putInt("cachedCount", count);
    }

    /**
     * Reads the five values one after another, not as one snapshot, so a write in between can show
     * up in some fields.
     */
    public static BkgPrefs getBkgPrefs() {
        BkgPrefs p = new BkgPrefs();
        p.readyCount = getReadyCount();
        p.newCount = getNewCount();
        p.vkCount = getInt("vkCount", 0);
        p.cachedCount = getInt("cachedCount", 0);
        p.useFavorite = getUseFavorite();
        return p;
    }

    private static int[] getInts(String key) {
        // Unlike getArray, a missing key gives null here, so callers can tell "never saved" apart
        // from "saved empty".
        if (getString(key, null) == null)
            return null;
        JSONArray a = getArray(key);
        int[] ints = new int[a.length()];
        for (int i = 0; i < ints.length; i++)
            ints[i] = a.optInt(i);
        return ints;
    }

    /**
     * ints must not be null, or the for-each throws.
     */
    private static void putInts(String key, int[] ints) {
        JSONArray a = new JSONArray();
        for (int i : ints)
            a.put(i);
        putString(key, a.toString());
    }

    /** Focus (%) of each "newa" picture. */
    public static int[] getOffsets() {
        int[] offsets = getInts("offsets");
        // When never saved, this gives LOAD_COUNT entries of 50 (centred). Once saved, the length
        // is whatever was stored, which need not equal LOAD_COUNT.
        if (offsets == null) {
            offsets = new int[Images.LOAD_COUNT];
            Arrays.fill(offsets, 50);
        }
        return offsets;
    }

    public static void setOffsets(int[] offsets) {
        putInts("offsets", offsets);
    }

    /** Focus (%) of each "cached" picture; null before any was saved. */
    public static int[] getCachedOffsets() {
        return getInts("cachedOffsets");
    }

    public static void setCachedOffsets(int[] offsets) {
        putInts("cachedOffsets", offsets);
    }

    public static int getFavOffset() {
        // Defaults to 50, the same centre as the offsets default.
        return getInt("favOffset", 50);
    }

    public static void setFavOffset(int offset) {
        putInt("favOffset", offset);
    }

    public static boolean getUseFavorite() {
        return getBoolean("useFavorite", false);
    }

    public static void setUseFavorite(boolean use) {
        putBoolean("useFavorite", use);
    }

    /** True while the user's own backgrounds are shown, which are not updated. */
    public static boolean getUseMyBacks() {
        return getBoolean("useMyBacks", false);
    }

    public static void setUseMyBacks(boolean use) {
        putBoolean("useMyBacks", use);
    }

    /** Time of the last wallpaper update; 0 asks for one. */
    public static long getLastUpdate() {
        return getLong("lastUpdate", 0);
    }

    public static void setLastUpdate(long time) {
        putLong("lastUpdate", time);
    }

    /** Keys of Constants.CATEGORIES the user chose. */
    public static ArrayList<String> getChoosedCategories() {
        // Keys come back in the order they were chosen, not in QUEUE order.
        JSONArray a = getArray(CATEGORIES);
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++)
            list.add(a.optString(i));
        return list;
    }

    public static void setChoosedCategory(String key, boolean choosed) {
        ArrayList<String> list = getChoosedCategories();
        // Removing first keeps each key at most once, and choosing an already chosen key moves it
        // to the end. For example, [nature, cats] with ("nature", true) becomes [cats, nature].
        list.remove(key);
        if (choosed)
            list.add(key);
        putString(CATEGORIES, new JSONArray(list).toString());
    }

    /**
     * The map always includes "6", set to 0 unless a saved value replaces it. optLong gives 0 for
     * a non-number.
     */
    private static HashMap<String, Long> getTimes(String key) {
        HashMap<String, Long> times = new HashMap<>();
        times.put("6", 0L);
        JSONObject o = getObject(key);
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String name = it.next();
            times.put(name, o.optLong(name));
        }
        return times;
    }

    /**
     * Rewrites the whole map, so the default "6" entry is stored as well from the first write on.
     */
    private static void putTime(String key, String name, long time) {
        HashMap<String, Long> times = getTimes(key);
        times.put(name, time);
        putString(key, new JSONObject(times).toString());
    }

    /** Time each special set (Constants.SPECIALS) was last updated. */
    public static HashMap<String, Long> getLastUpdates() {
        return getTimes("lastSpecialUpdates");
    }

    public static void setLastSpecialUpdate(String name, long time) {
        putTime("lastSpecialUpdates", name, time);
    }

    /** Time each special set was last shown. */
    public static HashMap<String, Long> getLastShows() {
        return getTimes("lastSpecialShows");
    }

    public static void setLastSpecialShow(String name, long time) {
        putTime("lastSpecialShows", name, time);
    }

    /** Index of the last picture seen of each special set. */
    public static TreeMap<String, Integer> getCategoriesBase() {
        // Same shape as getTimes: "6" starts at 0 and saved entries override it. The TreeMap
        // orders keys as strings, so "10" comes before "6".
        TreeMap<String, Integer> base = new TreeMap<>();
        base.put("6", 0);
        JSONObject o = getObject("categoriesBase");
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String name = it.next();
            base.put(name, o.optInt(name));
        }
        return base;
    }

    public static void saveNewImageCategoriesInfo(TreeMap<String, Integer> base) {
        // Replaces the whole stored map with base; entries left out are lost.
        putString("categoriesBase", new JSONObject(base).toString());
    }

    public static boolean getAllViewed() {
        return getBoolean("allViewed", false);
    }

    public static void setAllViewed(boolean viewed) {
        putBoolean("allViewed", viewed);
    }

    /** True when no special picture is left to show (so at first), which asks for more. */
    public static boolean getAllSpecViewed() {
        return getBoolean("allSpecViewed", true);
    }

    public static void setAllSpecViewed(boolean viewed) {
        putBoolean("allSpecViewed", viewed);
    }

    public static int getLastPhotoPosition() {
        return getInt("lastPhotoPosition", 0);
    }

    public static void setLastPhotoPosition(int position) {
        putInt("lastPhotoPosition", position);
    }

    public static int getLastSpecPosition() {
        return getInt("lastSpecPosition", 0);
    }

    public static void setLastSpecPosition(int position) {
        putInt("lastSpecPosition", position);
    }

    // banners and ads

    private static ArrayList<BannerObject> getBanners() {
        // Parsed afresh on each call, so changing a returned banner has no effect until
        // saveBanners writes the list.
        JSONArray a = getArray(BANNERS);
        ArrayList<BannerObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++)
            list.add(BannerObject.parseFromPrefs(a.optJSONObject(i)));
        return list;
    }

    /**
     * Overwrites the whole stored list, so any banner left out is dropped.
     */
    private static void saveBanners(ArrayList<BannerObject> list) {
        JSONArray a = new JSONArray();
        for (BannerObject b : list)
            a.put(BannerObject.unparse(b));
        putString(BANNERS, a.toString());
    }

    /**
     * Keeps the server's list of banners. A banner that was there before keeps its views, look
     * times and file. App icons not yet loaded are saved as "adApp" + id.
     */
    public static synchronized void updateBanners(ArrayList<BannerObject> banners) {
        // Banners are matched by bannerID. Views, look times and file come from the stored copy;
        // caps, dates and the rest come from the server. A stored banner missing from the new list
        // is dropped together with its counts.
        for (BannerObject old : getBanners()) {
            for (BannerObject b : banners) {
                if (b.bannerID == old.bannerID) {
                    b.currentDailyViews = old.currentDailyViews;
                    b.firstLook = old.firstLook;
                    b.lastLook = old.lastLook;
                    b.file = old.file;
                }
            }
        }
        for (BannerObject b : banners) {
            // An icon is fetched only while no "adApp"+id file exists, so each icon is loaded
            // once. A failed load leaves no file and is retried on the next update.
            if (b.iconURL != null && !SwipeApp.getAppContext().getFileStreamPath("adApp" + b.bannerID).exists()) {
                Bitmap icon = ServerAPI.loadBitmap(b.iconURL);
                if (icon != null)
                    Images.saveBitmap(icon, "adApp" + b.bannerID, true);
            }
        }
        // Saved while the class lock is held, so a lookBanner count cannot be written between the
        // merge above and this write and then be overwritten.
        saveBanners(banners);
    }

    private static int viewsToday(BannerObject b) {
        // Compares calendar days in the device's time zone, so views from an earlier day count as
        // 0 and the cap resets at local midnight without any write. For example, 5 views with
        // lastLook at 23:50 yesterday give 0 today.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return day.format(new Date(b.lastLook)).equals(day.format(new Date())) ? b.currentDailyViews : 0;
    }

    /**
     * Still running (through its finish day), seen fewer times today than its cap, and, if it names
     * categories, in one of the chosen ones.
     */
    private static boolean isAvailable(BannerObject b) {
        // Adding one day keeps a banner with finishDate T available until T + 24 h. Once today's
        // views reach maxDailyViews, it is out until the next day.
        if (System.currentTimeMillis() >= b.finishDate + DateUtils.DAY_IN_MILLIS
                || viewsToday(b) >= b.maxDailyViews)
            return false;
        // A banner without categories is available for any choice, even when no category is
        // chosen.
        if (b.categories == null)
            return true;
        for (String key : getChoosedCategories()) {
            for (int category : b.categories) {
                // Banner categories are backend ids, compared with the VK_MAP id of each chosen
                // key by value. A chosen key missing from VK_MAP gives null and never matches.
                if (Integer.valueOf(category).equals(Constants.VK_MAP.get(key)))
                    return true;
            }
        }
        return false;
    }

    /** The available banner (not a panel app) seen least today, or null. */
    public static synchronized BannerObject getAvailableBanner() {
        BannerObject best = null;
        // Panel apps are left to getAdApp. Only a strictly smaller count replaces best, so ties
        // keep the earlier banner; views 2, 0, 0 pick the second.
        for (BannerObject b : getBanners()) {
            if (!b.bannerType.equals(BannerObject.APP) && isAvailable(b)
                    && (best == null || viewsToday(b) < viewsToday(best)))
                best = b;
        }
        return best;
    }

    /** Counts a view of the banner for its daily cap. */
    public static synchronized void lookBanner(int id) {
        ArrayList<BannerObject> list = getBanners();
        long now = System.currentTimeMillis();
        for (BannerObject b : list) {
            if (b.bannerID == id) {
                // viewsToday resets a count from an earlier day before adding, so the first view
                // of a day stores 1.
                b.currentDailyViews = viewsToday(b) + 1;
                // firstLook is set once and then kept, and updateBanners carries it over to new
                // server lists too.
                if (b.firstLook == 0)
                    b.firstLook = now;
                b.lastLook = now;
            }
        }
        // An unknown id still rewrites the list, unchanged.
        saveBanners(list);
    }

    /** The stored banner whose picture is saved under this file name, or null. */
    public static BannerObject getBanner(String file) {
        for (BannerObject b : getBanners()) {
            // Stored banners are searched before the prepared one. The file argument must not be
            // null.
            if (file.equals(b.file))
                return b;
        }
        BannerObject prepared = getPreparedBanner();
        return prepared != null && file.equals(prepared.file) ? prepared : null;
    }

    /** The banner whose picture is ready to be shown. */
    public static BannerObject getPreparedBanner() {
        // Stored as one JSON object string; a missing key or broken text gives null.
        String banner = getString(PREPARED_BANNER, null);
        try {
            return banner == null ? null : BannerObject.parseFromPrefs(new JSONObject(banner));
        } catch (JSONException e) {
            return null;
        }
    }

    public static void setPreparedBanner(BannerObject banner) {
        putString(PREPARED_BANNER, BannerObject.unparse(banner).toString());
    }

    public static boolean getHaveBanner() {
        return getBoolean("haveBanner", false);
    }

    /**
     * Keeps the stored flag and the static BannerObject.haveBanner in step; getHaveBanner reads
     * only the stored flag.
     */
    public static void setHaveBanner(boolean have) {
        putBoolean("haveBanner", have);
        BannerObject.haveBanner = have;
    }

    public static long getLastBannerUpdate() {
        return getLong("lastBannerUpdate", 0);
    }

    public static void setLastBannerUpdate(long time) {
        putLong("lastBannerUpdate", time);
    }

    public static int getSwipesCount() {
        return getInt("swipesCount", 0);
    }

    public static void incSwipesCount() {
        // Reads then writes, so calls from more than one thread must not overlap, or an increment
        // is lost.
        putInt("swipesCount", getSwipesCount() + 1);
    }

    /** Swipe count when a banner was last seen. */
    public static int getAdSwipesCount() {
        return getInt("adSwipesCount", 0);
    }

    public static void setAdSwipesCount(int count) {
        putInt("adSwipesCount", count);
    }

    /**
     * The first available panel_app banner that the user has not swiped away, whose app is not
     * installed and whose icon is saved; null if none.
     */
    public static FastApps.AdApp getAdApp() {
        // The set returned by getStringSet must not be modified, so it is only read here.
        Set<String> deleted = prefs().getStringSet(DELETED_AD_APPS, new HashSet<String>());
        // The first match in stored order wins, not the least viewed as in getAvailableBanner. A
        // banner whose icon file cannot be loaded is passed over, and the next one is tried.
        for (BannerObject b : getBanners()) {
            if (b.bannerType.equals(BannerObject.APP) && isAvailable(b)
                    && !deleted.contains(String.valueOf(b.bannerID)) && !isPackageExisted(b.packageName)) {
                FastApps.AdApp app = new FastApps.AdApp();
                app.id = b.bannerID;
                app.packageName = b.packageName;
                app.link = b.link;
                app.bmp = Images.loadBitmap("adApp" + b.bannerID);
                if (app.bmp != null)
                    return app;
            }
        }
        return null;
    }

    /** The ad app was swiped away: it is not offered again. */
    public static void deleteAdApp(int id) {
        // Copies the set before adding, because the instance getStringSet returns must not be
        // modified or the change may never be saved.
        Set<String> deleted = new HashSet<>(prefs().getStringSet(DELETED_AD_APPS, new HashSet<String>()));
        deleted.add(String.valueOf(id));
        prefs().edit().putStringSet(DELETED_AD_APPS, deleted).apply();
    }

    /** The ad app was shown: counts for its daily cap. */
    public static void lookAdApp(int id) {
        // Ad apps are stored banners, so lookBanner counts the view under the same id and the same
        // daily cap.
        lookBanner(id);
    }

    public static boolean isPackageExisted(String packageName) {
        try {
            // Flag 0 asks for no extra package details; only whether the lookup throws matters.
            SwipeApp.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Counts closings of the fast-apps panel; returns the new count. */
    public static int incAppsOpenedCount() {
        // A never-saved count starts at 0, so the first call returns 1.
        int count = getInt("appsOpenedCount", 0) + 1;
        putInt("appsOpenedCount", count);
        return count;
    }

    /** Packages of the fast apps, in order. */
    public static String[] getFastApps() {
        // Empty when the list was never saved.
        JSONArray a = getArray("fastApps");
        String[] apps = new String[a.length()];
        for (int i = 0; i < apps.length; i++)
            apps[i] = a.optString(i);
        return apps;
    }

    public static void setFastApps(ArrayList<String> apps) {
        // new JSONArray(Collection) keeps the list order, which getFastApps returns unchanged.
        putString("fastApps", new JSONArray(apps).toString());
    }

    // social networks

    /** Ids of the chosen feeds (Constants.SOCIALS). */
    public static ArrayList<Integer> getChoosedSocials() {
        JSONArray a = getArray(SOCIALS);
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++)
            list.add(a.optInt(i));
        return list;
    }

    public static void setChoosedSocial(int id, boolean choosed) {
        ArrayList<Integer> list = getChoosedSocials();
        // Integer.valueOf makes this remove(Object) rather than remove(int index). With a plain
        // int, remove(2) would drop the third entry instead of id 2.
        list.remove(Integer.valueOf(id));
        if (choosed)
            list.add(id);
        putString(SOCIALS, new JSONArray(list).toString());
    }

    /** Whether any feed is shown on the lock screen (SwipePrefs.isChoosedSocial). */
    public static void setChoosedSocial(boolean choosed) {
        putBoolean("isChoosedSocial", choosed);
    }

    /** The token of the VK session, null when there is none. */
    public static String getVKToken() {
        // Asked of the VK SDK on every call; it is not stored in these preferences.
        VKAccessToken token = VKSdk.getAccessToken();
        return token == null ? null : token.accessToken;
    }

    public static long getUserVKID() {
        // 0 when no VK user id has been saved.
        return getLong("userVKID", 0);
    }

    public static void setUserVKID(long id) {
        putLong("userVKID", id);
    }

    /** The user's VK profile as JSON, "" when not loaded. */
    public static String getMyVKProfile() {
        return getString("vkProfile", "");
    }

    public static void saveVKProfileInfo(String profile) {
        putString("vkProfile", profile);
    }

    public static String getInstToken() {
        // "" when no Instagram token has been saved.
        return getString("instToken", "");
    }

    public static void saveInstToken(String token) {
        putString("instToken", token);
    }

    /** The code of Instagram's sign-in, exchanged for the token. */
    public static String getInstCode() {
        // Read by InstagramAPI.getToken when the exchange runs; "" when no code has been saved.
        return getString("instCode", "");
    }

    public static void saveInstCode(String code) {
        putString("instCode", code);
    }

    /** Nothing signs in to Facebook, so there is no token. */
    public static String getFBToken() {
        return "";
    }
}
