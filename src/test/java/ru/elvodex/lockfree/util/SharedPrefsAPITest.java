/*
 * Tests of SharedPrefsAPI's local store. updateBanners merges a server banner list with the views
 * already stored, and getAvailableBanner and getAdApp choose from it by end date, daily cap,
 * chosen categories, installed packages and apps that were swiped away. The last test checks that
 * values saved by separate setters and by a whole-prefs save are all read back. Banners are built
 * through BannerObject.parseFromServer, and their icons are saved as bitmaps first so that nothing
 * is fetched. Stored state lives in the "lockfree" preferences, banners as a JSON array under
 * "banners".
 */
package ru.elvodex.lockfree.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.text.format.DateUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import ru.elvodex.lockfree.ads.BannerObject;
import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.custom.FastApps;
import ru.elvodex.lockfree.custom.InfoView;
import ru.elvodex.lockfree.ui.SwipeApp;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsAPITest {

    /** A banner as the backend sends it, through BannerObject's own parser. */
    private static BannerObject banner(int id, String type, String finish, int cap, int... categories)
            throws Exception {
        // The id is folded into the package, name and link, so banner 4 is named b4 and its app is
        // com.example.ad4; cap goes to maxUniqueCountViews.
        JSONObject o = new JSONObject().put("type", type).put("placeURL", "https://api.example/b/")
                .put("icon_place_url", "https://api.example/i.png").put("app_package_id", "com.example.ad" + id).put("description", "app " + id)
                .put("linkURL", "https://example.com/" + id).put("name", "b" + id).put("bannerid", id)
                .put("finishDate", finish).put("maxUniqueCountViews", cap);
        // A banner with no categories gets no categories key at all.
        if (categories.length > 0)
            o.put("categories", new JSONArray(categories));
        return BannerObject.parseFromServer(o);
    }

    /** App icons as if already loaded, so that updateBanners does not fetch them. */
    private static void saveIcons(int... ids) {
        for (int id : ids)
            Images.saveBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "adApp" + id, true);
    }

    private static ArrayList<BannerObject> serverList() throws Exception {
        // Banner 1 has ended, 2 has a cap of 1, 3 is a BANNER_APP of nature only, 4 is of nature
        // and cats, and 5 is an APP.
        return new ArrayList<>(Arrays.asList(
                banner(1, BannerObject.BANNER, "2001-01-01", 5),
                banner(2, BannerObject.BANNER, "2099-12-31", 1),
                banner(3, BannerObject.BANNER_APP, "2099-12-31", 5, Constants.VK_MAP.get("nature")),
                banner(4, BannerObject.BANNER, "2099-12-31", 5, Constants.VK_MAP.get("nature"), Constants.VK_MAP.get("cats")),
                banner(5, BannerObject.APP, "2099-12-31", 5)));
    }

    @Test
    public void availableBannerIsRunningUnderItsDailyCapAndOfAChosenCategory() throws Exception {
        saveIcons(3, 5);
        // Only cats is chosen, so 3 is out and 4 qualifies.
        SharedPrefsAPI.setChoosedCategory("cats", true);
        SharedPrefsAPI.updateBanners(serverList());

        // 1 has expired, 3 is of another category, 5 is a panel app
        assertEquals(2, SharedPrefsAPI.getAvailableBanner().bannerID);
        // One view fills banner 2's cap of 1, so 4 is offered next.
        SharedPrefsAPI.lookBanner(2);
        assertEquals(4, SharedPrefsAPI.getAvailableBanner().bannerID);

        // the next list from the server keeps today's views
        SharedPrefsAPI.updateBanners(serverList());
        assertEquals(4, SharedPrefsAPI.getAvailableBanner().bannerID);
        // A stored banner is found by "banner" plus its name.
        assertEquals("bannerb4", SharedPrefsAPI.getBanner("bannerb4").file);

        // views of an earlier day no longer count
        setLastLook(2, System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
        assertEquals(2, SharedPrefsAPI.getAvailableBanner().bannerID);
        SharedPrefsAPI.lookBanner(2);
        SharedPrefsAPI.setChoosedCategory("cats", false);
        // 2 is at its cap again, and without cats 4 no longer qualifies, so nothing is left.
        assertNull(SharedPrefsAPI.getAvailableBanner());
    }

    /** Moves the stored last view of a banner to another time, as if days had passed. */
    private static void setLastLook(int id, long time) throws Exception {
        SharedPreferences prefs = SwipeApp.getAppContext().getSharedPreferences("lockfree", Context.MODE_PRIVATE);
        // The stored array is edited directly, and commit writes it at once so that the next read
        // sees it.
        JSONArray banners = new JSONArray(prefs.getString("banners", "[]"));
        for (int i = 0; i < banners.length(); i++) {
            if (banners.getJSONObject(i).getInt("bannerid") == id)
                banners.getJSONObject(i).put("lastLook", time);
        }
        prefs.edit().putString("banners", banners.toString()).commit();
    }

    @Test
    public void adAppIsAPanelAppNotInstalledNotSwipedAwayAndUnderItsCap() throws Exception {
        Context context = SwipeApp.getAppContext();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.ad10";
        // com.example.ad10 counts as installed, so app 10 must be passed over.
        shadowOf(context.getPackageManager()).installPackage(installed);
        saveIcons(10, 11, 12);
        SharedPrefsAPI.updateBanners(new ArrayList<>(Arrays.asList(
                banner(9, BannerObject.BANNER, "2099-12-31", 5),
                banner(10, BannerObject.APP, "2099-12-31", 5),
                banner(11, BannerObject.APP, "2099-12-31", 1),
                banner(12, BannerObject.APP, "2099-12-31", 5))));

        FastApps.AdApp app = SharedPrefsAPI.getAdApp();
        // While 11 and 12 both qualify, 11 is offered, with its link and the icon saved earlier.
        assertEquals(11, app.id);
        assertEquals("https://example.com/11", app.link);
        assertTrue(app.bmp != null);
        // One view fills 11's cap of 1, so 12 is next; deleting 12 leaves no app.
        SharedPrefsAPI.lookAdApp(11);
        assertEquals(12, SharedPrefsAPI.getAdApp().id);
        SharedPrefsAPI.deleteAdApp(12);
        assertNull(SharedPrefsAPI.getAdApp());
        // Apps are never offered as banners: 9 is still the available banner.
        assertEquals(9, SharedPrefsAPI.getAvailableBanner().bannerID);
    }

    @Test
    public void whatTheSettingsScreensSaveIsReadBack() {
        // a screen keeps the prefs it read while other screens save theirs
        SharedPrefsAPI.SwipePrefs held = SharedPrefsAPI.getPrefs();
        SharedPrefsAPI.setUseAccel(true);
        SharedPrefsAPI.setChoosedSocial(2, true);
        SharedPrefsAPI.setChoosedSocial(1, true);
        // Social 2 on, 1 on, 2 off leaves only 1 chosen.
        SharedPrefsAPI.setChoosedSocial(2, false);
        // This one-argument form sets the flag read back as isChoosedSocial.
        SharedPrefsAPI.setChoosedSocial(true);
        held.statusOn = false;
        held.showLines = false;
        // Saving the held prefs must keep what other setters stored since they were read: useAccel
        // and the social flag stay true.
        SharedPrefsAPI.savePrefs(held);
        SharedPrefsAPI.setLockMode(2);
        SharedPrefsAPI.setPattern(1235);
        SharedPrefsAPI.setPin(4321);
        InfoView.ClockParams clock = new InfoView.ClockParams();
        clock.size = 3;
        clock.font = 2;
        clock.place = 2;
        SharedPrefsAPI.setClockParams(clock);
        SharedPrefsAPI.setChoosedCategory("space", true);
        SharedPrefsAPI.setChoosedCategory("cats", true);
        // Space on, cats on, space off leaves only cats.
        SharedPrefsAPI.setChoosedCategory("space", false);

        SharedPrefsAPI.SwipePrefs prefs = SharedPrefsAPI.getPrefs();
        assertFalse(prefs.statusOn);
        assertFalse(prefs.showLines);
        // waveOn is never set here, so its stored default is true.
        assertTrue(prefs.waveOn);
        assertTrue(prefs.useAccel);
        assertTrue(prefs.isChoosedSocial);
        assertEquals(2, SharedPrefsAPI.getLockMode());
        assertEquals(1235, SharedPrefsAPI.getPattern());
        assertEquals(4321, SharedPrefsAPI.getPin());
        InfoView.ClockParams read = SharedPrefsAPI.getClockParams();
        assertEquals(Arrays.asList(3, 2, 2), Arrays.asList(read.size, read.font, read.place));
        assertEquals(Arrays.asList("cats"), SharedPrefsAPI.getChoosedCategories());
        assertEquals(Arrays.asList(1), SharedPrefsAPI.getChoosedSocials());
    }
}
