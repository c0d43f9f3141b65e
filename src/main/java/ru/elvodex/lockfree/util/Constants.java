/*
 * Builds the app's fixed tables of wallpaper categories and social feeds in the static
 * initializer, which runs when the class is first loaded. Each category(...) call adds one key to
 * CATEGORIES, QUEUE, CATEGORIES_IMG and VK_MAP at once, so those four stay in step. category500px
 * skips CATEGORIES and QUEUE, and social fills the two feed tables. Display names come through
 * SwipeApp.getAppContext(), so the app context must exist before the class is first used.
 * getSocialAnal turns the pager's current feed into an analytics label.
 */
package ru.elvodex.lockfree.util;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ui.LockPagerView;
import ru.elvodex.lockfree.ui.SwipeApp;

/**
 * Wallpaper categories and social feeds. The names are read from the string resources, so the
 * class must first be used after SwipeApp has started.
 */
public class Constants {
    /** Category key -> name shown. */
    public static final HashMap<String, String> CATEGORIES = new HashMap<>();
    /** 500px category key -> name shown. */
    public static final HashMap<String, String> CATEGORIES_500px = new HashMap<>();
    /** Picture of every category key; no two keys share one. */
    public static final HashMap<String, Integer> CATEGORIES_IMG = new HashMap<>();
    /** Order of the CATEGORIES keys in the list. */
    public static final ArrayList<String> QUEUE = new ArrayList<>();
    /** Category key -> the backend's category id (vk_albums). */
    public static final HashMap<String, Integer> VK_MAP = new HashMap<>();
    /** Categories of text cards, marked in the list. */
    public static final Set<String> SIMPLE_SET = new HashSet<>(Arrays.asList("irr_verbs", "easy_ten"));
    /** Special sets -> the backend's category id; "6" is the morning picture. At most 127: compared with !=. */
    public static final HashMap<String, Integer> SPECIALS = new HashMap<>();

    /** Feed id -> name: 1 Instagram, 2 VK, 3 Facebook. */
    public static final ArrayList<Pair<Integer, String>> SOCIALS = new ArrayList<>();
    /**
     * Feed id -> picture. As a TreeMap, it iterates in ascending id order.
     */
    public static final TreeMap<Integer, Integer> SOCIALS_IMG = new TreeMap<>();
    /** Order of the feeds in the list; only the first two can be chosen. */
    public static final ArrayList<Integer> SOCIALS_QUEUE = new ArrayList<>(Arrays.asList(1, 2, 3));

    /** How far (dp) the buttons and the player slide: the player's height. */
    public static final int PLAYER_SIZE = 170;
    public static final List<String> FILE_EXTN = Arrays.asList("jpg", "jpeg", "png");

    static {
        // The call order fixes QUEUE, from "all" first to "easy_ten" last. The ids skip 6, which
        // SPECIALS uses, so no regular category shares that backend id.
        category("all", R.string.all, R.drawable.all_img, 1);
        category("nature", R.string.nature, R.drawable.nature_img, 2);
        category("space", R.string.space, R.drawable.space_img, 3);
        category("city", R.string.city, R.drawable.city_img, 4);
        category("cars", R.string.cars, R.drawable.car_img, 5);
        category("girls", R.string.girls, R.drawable.girl_img, 7);
        category("cats", R.string.cats, R.drawable.cat_img, 8);
        category("animals", R.string.animals, R.drawable.animals_img, 9);
        category("food", R.string.food, R.drawable.food_img, 10);
        category("macro", R.string.macro, R.drawable.macro_img, 11);
        category("abstrac", R.string.abstrac, R.drawable.abstr_img, 12);
        category("black_and_white", R.string.black_and_white, R.drawable.black_img, 13);
        category("sports", R.string.sports, R.drawable.sport_img, 14);
        category("games", R.string.games, R.drawable.game_img, 15);
        category("anime", R.string.anime, R.drawable.anime_img, 16);
        category("cartoons", R.string.cartoons, R.drawable.cartoon_img, 17);
        category("irr_verbs", R.string.irr_verbs, R.drawable.irrverbs_img, 18);
        category("easy_ten", R.string.easy_ten, R.drawable.ten_img, 19);

        // 500px categories take ids after the last regular one (19) and use fixed Russian names
        // rather than string resources. They get pictures and backend ids but are not added to
        // QUEUE.
        category500px("transport", "Транспорт", R.drawable.car_thin_img, 20);
        category500px("people", "Люди", R.drawable.girl_thin_img, 21);

        SPECIALS.put("6", 6);

        // Adding them in this order keeps SOCIALS in the same order as SOCIALS_QUEUE (1, 2, 3).
        social(1, "Instagram", R.drawable.instagram_img);
        social(2, "ВКонтакте", R.drawable.vk_img);
        social(3, "Facebook", R.drawable.facebook_img);
    }

    /**
     * Calling this twice with one key would put the key in QUEUE twice, while the three maps keep
     * only the last values.
     */
    private static void category(String key, int name, int img, int id) {
        CATEGORIES.put(key, SwipeApp.getAppContext().getString(name));
        QUEUE.add(key);
        CATEGORIES_IMG.put(key, img);
        VK_MAP.put(key, id);
    }

    private static void category500px(String key, String name, int img, int id) {
        CATEGORIES_500px.put(key, name);
        CATEGORIES_IMG.put(key, img);
        VK_MAP.put(key, id);
    }

    private static void social(int id, String name, int img) {
        SOCIALS.add(new Pair<>(id, name));
        SOCIALS_IMG.put(id, img);
    }

    /** Analytics name of the pictures now swiped: the wallpapers or a feed. */
    public static String getSocialAnal() {
        // Reads currentSocial from the instance returned by LockPagerView.getHardInstance(). Only
        // ids 1 and 2 get their own label; every other value, 3 included, gives "Swipe Pictures".
        switch (LockPagerView.getHardInstance().currentSocial) {
            case 1:
                return "Swipe Instagram";
            case 2:
                return "Swipe VKontakte";
            default:
                return "Swipe Pictures";
        }
    }
}
