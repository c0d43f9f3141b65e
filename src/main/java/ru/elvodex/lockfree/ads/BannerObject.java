/*
 * Models one lock-screen ad, either an image banner, an image banner for an app, or an app panel,
 * and moves it between server JSON, stored JSON and the pager views. The static side decides when
 * ads are fetched and hands them out. prepare() starts RefreshAdTask when the last banner update
 * is at least two minutes old. Otherwise, once swipes exceed ad swipes by 15, it downloads one
 * banner through DownloadAdTask or reloads the stored one. getBanner and getOnlyBanner give that
 * prepared banner out once. adIsLoading, haveBanner, preparedBanner and isWaiting are static state
 * shared by these calls and by the tasks' UI-thread callbacks.
 */
package ru.elvodex.lockfree.ads;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elvodex.lockfree.custom.TouchImageView;
import ru.elvodex.lockfree.ui.LockPagerView;
import ru.elvodex.lockfree.util.AnalyticsAPI;
import ru.elvodex.lockfree.util.L;
import ru.elvodex.lockfree.util.Logger;
import ru.elvodex.lockfree.util.ServerAPI;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

public class BannerObject {

	/**
	 * In unparse, any type other than BANNER or BANNER_APP is written like APP. In both parse
	 * methods, any type other than BANNER_APP or APP is read like BANNER.
	 */
	public static final String BANNER = "banner", BANNER_APP = "banner_app", APP = "panel_app";
    public static Integer forwardSwipesCount = null;
	public String bannerType = BANNER;// banner
								// banner_app
								// panel_app
	public int bannerID;
	public boolean isDeprecate = false;
	public long firstLook = 0;
	public int socialType = 0;
	public boolean isImportant = false;
	/**
	 * The parsers set this to true. getBanner sets it to false when a page gets an ordinary image
	 * instead of an ad.
	 */
	public boolean isLookable = false;
	public boolean isRejected = false;
	/**
	 * Epoch milliseconds; the server gives it as a yyyy-MM-dd string, which parseFromServer
	 * converts.
	 */
	public long finishDate = 0;
	public long lastLook = 0;
	public int currentDailyViews = 0;
	public int maxDailyViews = 0;
	public int[] categories;
	public boolean inPreparing = false;
	public int imageOffset = 50;

	public int vkID = -1;
	/**
	 * The view that setPreparedBitmap fills. While it is null, setPreparedBitmap only updates file
	 * and inPreparing.
	 */
	public TouchImageView parentView;
	/**
	 * Name of the saved bitmap; parseFromServer builds it as "banner" plus name, so a banner named
	 * "Sale" is stored as "bannerSale".
	 */
	public String file;

	public Bitmap banner;
	public String link; // ссылка в браузере
	public String iconURL; // иконка приложения
	public String name; // название
	public String packageName; // имя пакета
	public String url; // ссылка на баннер
	public String description; // краткое описание

	/**
	 * Builds the stored form that parseFromPrefs reads back, with dates and view counters as plain
	 * numbers. The categories key is written only when the array is non-null. Returns null if any
	 * put throws.
	 */
	public static JSONObject unparse(BannerObject banner) {
		JSONObject obj;
		try {
			obj = new JSONObject();
			obj.put("type", banner.bannerType);
            
			if (banner.bannerType.equals(BANNER)) {
				obj.put("placeURL", banner.url);
            } else if (banner.bannerType.equals(BANNER_APP)) {
				obj.put("placeURL", banner.url);
				obj.put("description", banner.description);
				obj.put("icon_place_url", banner.iconURL);
				obj.put("app_package_id", banner.packageName);
			} else {
				obj.put("icon_place_url", banner.iconURL);
				obj.put("app_package_id", banner.packageName);

			}
			obj.put("linkURL", banner.link);
			obj.put("isImportant", banner.isImportant);
			obj.put("name", banner.name);
			obj.put("bannerid", banner.bannerID);
			obj.put("maxUniqueCountViews", banner.maxDailyViews);
			obj.put("currentDailyViews", banner.currentDailyViews);
			obj.put("finishDate", banner.finishDate);
			obj.put("firstLook", banner.firstLook);
			obj.put("lastLook", banner.lastLook);
			obj.put("file", banner.file);

			if (banner.categories != null) {
				JSONArray arr = new JSONArray();
				for (int a = 0; a < banner.categories.length; a++) {
					arr.put(banner.categories[a]);
				}
				obj.put("categories", arr);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return obj;
	}

	/**
	 * Copies the content and limit fields from b2 into b. bannerID, file, the view counters,
	 * firstLook, lastLook and the bitmap keep b's values. The categories array is shared by
	 * reference, not duplicated.
	 */
	public static void copy(BannerObject b, BannerObject b2) {
		b.bannerType = b2.bannerType;
		b.iconURL = b2.iconURL;
		b.description = b2.description;
		b.packageName = b2.packageName;
		b.link = b2.link;
		b.url = b2.url;
		b.isImportant = b2.isImportant;
		b.isLookable = b2.isLookable;
		b.name = b2.name;
		b.maxDailyViews = b2.maxDailyViews;
		b.finishDate = b2.finishDate;
		b.categories = b2.categories;
	}

	/**
	 * Never returns null. On a missing key or an unparsable date, it returns the banner filled up
	 * to that point, with later fields left at their defaults. An empty categories array leaves
	 * categories null, so unparse later omits the key.
	 */
	public static BannerObject parseFromServer(JSONObject obj) {
		BannerObject banner = new BannerObject();
		try {
			banner.bannerType = obj.getString("type");
			if (banner.bannerType.equals(BANNER_APP)) {
				banner.url = obj.getString("placeURL");
				banner.iconURL = obj.getString("icon_place_url");
				banner.packageName = obj.getString("app_package_id");
				banner.description = obj.getString("description");

			} else if (banner.bannerType.equals(APP)) {
				banner.iconURL = obj.getString("icon_place_url");
				banner.packageName = obj.getString("app_package_id");
			} else
				banner.url = obj.getString("placeURL");
			banner.link = obj.getString("linkURL");
			if (obj.has("isImportant"))
				banner.isImportant = obj.getBoolean("isImportant");
			banner.isLookable = true;
			banner.name = obj.getString("name");

			banner.bannerID = obj.getInt("bannerid");
			banner.file = "banner" + banner.name;

			// The date is parsed in the device's default time zone, so finishDate is midnight
			// local time on that day.
			Date date = new SimpleDateFormat("yyyy-MM-dd").parse(obj
					.getString("finishDate"));

			banner.finishDate = date.getTime();

			banner.maxDailyViews = obj.getInt("maxUniqueCountViews");
			if (obj.has("categories")) {
				JSONArray arr = obj.getJSONArray("categories");
				if (arr.length() > 0) {
					banner.categories = new int[arr.length()];
					for (int a = 0; a < arr.length(); a++)
						banner.categories[a] = arr.getInt(a);
				}

			}

		} catch (JSONException e1) {
			e1.printStackTrace();
			return banner;
		} catch (ParseException e1) {
			e1.printStackTrace();
			return banner;
		}
		return banner;

	}

	/**
	 * Reads the shape written by unparse. Unlike parseFromServer, it takes finishDate as a long
	 * and also restores file, the view counters and the look times.
	 */
	public static BannerObject parseFromPrefs(JSONObject obj) {
		BannerObject banner = new BannerObject();
		try {
			banner.bannerType = obj.getString("type");
			if (banner.bannerType.equals(BANNER_APP)) {
				banner.iconURL = obj.getString("icon_place_url");
				banner.packageName = obj.getString("app_package_id");
				banner.description = obj.getString("description");
				banner.url = obj.getString("placeURL");

			} else if (banner.bannerType.equals(APP)) {
				banner.iconURL = obj.getString("icon_place_url");
				banner.packageName = obj.getString("app_package_id");
			} else
				banner.url = obj.getString("placeURL");
			banner.link = obj.getString("linkURL");
			if (obj.has("isImportant"))
				banner.isImportant = obj.getBoolean("isImportant");
			banner.isLookable = true;
			banner.name = obj.getString("name");
			L.d("myLogs", "parse from prefs type " + banner.bannerType + " "
					+ banner.name);

			banner.bannerID = obj.getInt("bannerid");
			banner.finishDate = obj.getLong("finishDate");
			banner.maxDailyViews = obj.getInt("maxUniqueCountViews");
			banner.lastLook = obj.getLong("lastLook");
			banner.firstLook = obj.getLong("firstLook");
			banner.file = obj.getString("file");
			banner.currentDailyViews = obj.getInt("currentDailyViews");
			if (obj.has("categories")) {
				JSONArray arr = obj.getJSONArray("categories");
				if (arr.length() > 0) {
					banner.categories = new int[arr.length()];
					for (int a = 0; a < arr.length(); a++)
						banner.categories[a] = arr.getInt(a);
				}

			}

		} catch (JSONException e1) {
			e1.printStackTrace();
			return banner;
		}
		return banner;
	}

	/**
	 * Loads the saved file into the attached view. If that load yields null, it shows the banner
	 * from Images.refreshPreparedBitmap(0, prefs) instead.
	 */
	public void setPreparedBitmap(String fileName) {
		file = fileName;
		inPreparing = false;
		if (parentView != null) {
			Bitmap bmp = Images.loadBitmap(file);
			if (bmp != null)
				parentView.setImageBitmap(Images.loadBitmap(file));
			else {
				SharedPrefsAPI.BkgPrefs prefs = SharedPrefsAPI.getBkgPrefs();
				parentView
						.setImageBitmap(Images.refreshPreparedBitmap(0, prefs).banner);
			}
			// Only the image on the pager's current page is resumed; pages off screen are just
			// given the bitmap.
			if (parentView == LockPagerView.getHardInstance().getPager()
					.getCurrentView().imageView) {
				parentView.onResume();
			}
		}
	}

	public void setPreparedBitmap(String fileName, Bitmap mBitmap) {
		file = fileName;
		inPreparing = false;
		if (parentView != null) {
			L.d("instagram", "on set prepared");
			L.d("banner", "setPrepared ");
			parentView.setImageBitmap(mBitmap);
			if (parentView == LockPagerView.getHardInstance().getPager()
					.getCurrentView().imageView) {
				parentView.onResume();
			}
		} else {
            // With no view to take the bitmap, it is recycled here.
            mBitmap.recycle();
        }
	}

	public static void refreshBanners() {
		new RefreshAdTask().execute();
	}

	/**
	 * The banner ready for the next page. Each hand-out or remove() sets it back to null, so one
	 * prepared banner is given out at most once.
	 */
	private static BannerObject preparedBanner = null;
	/**
	 * Set when a prepared banner is handed out. While it is true, getBanner and getOnlyBanner skip
	 * calling prepare() when nothing is prepared.
	 */
	public static boolean isWaiting = false;
	/**
	 * Stays null until prepare() first reads it from prefs; DownloadAdTask sets it to true after a
	 * successful download.
	 */
	public static Boolean haveBanner = null;
	/**
	 * True from the moment prepare() or a task's onPreExecute starts loading until onPostExecute,
	 * so only one load runs at a time.
	 */
	private static boolean adIsLoading = false;

	public static void prepare() {
		if (!adIsLoading && ServerAPI.isOnline()) {
			// 1000 * 120 ms is two minutes. The early return keeps a refresh and a download from
			// starting in the same call.
			if ((System.currentTimeMillis() - SharedPrefsAPI
					.getLastBannerUpdate()) >= 1000 * 120) {
				refreshBanners();
				return;
			}
		}
		int swipes = SharedPrefsAPI.getSwipesCount();
		int adSwipes = SharedPrefsAPI.getAdSwipesCount();
		L.d("bannertest", "preparing " + swipes + " " + adSwipes);
		// Example: 40 swipes and 20 ad swipes give 20, which is at least 15, so a banner is
		// fetched or loaded. 30 and 20 give 10, so nothing happens.
		if ((!adIsLoading) && (swipes - adSwipes) >= 15) {
			if (!ServerAPI.isOnline())
				return;

			// The have-banner flag is read from prefs once and then kept in memory;
			// SharedPrefsAPI.setHaveBanner keeps it in step with prefs.
			if (haveBanner == null) {
				haveBanner = SharedPrefsAPI.getHaveBanner();
				L.d("bannertest", "haveBanner " + haveBanner);
			}

			if (!haveBanner) {
				if (!adIsLoading && !haveBanner) {
					L.d("bannertest", "download ads");
					adIsLoading = true;
					new DownloadAdTask().execute();
				}
			} else {
				// When prefs say a banner exists but none is held in memory, the stored one is
				// reloaded.
				if (preparedBanner == null) {
					preparedBanner = SharedPrefsAPI.getPreparedBanner();
				}
				L.d("bannertest", "preparedBanner " + preparedBanner.name);
			}
		}
	}

	private static class RefreshAdTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before the background work, so the flag is
			// already set for any prepare() that follows.
			adIsLoading = true;
		}

		@Override
		protected Void doInBackground(Void... params) {
			ServerAPI.refreshBanners();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			adIsLoading = false;

		}
	}

	private static class DownloadAdTask extends
			AsyncTask<Void, Void, BannerObject> {
		@Override
		protected void onPreExecute() {
			adIsLoading = true;
		}

		@Override
		protected BannerObject doInBackground(Void... params) {
			// Lowers this download thread's priority.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			BannerObject banner = ServerAPI.getBanner();
			if (banner != null && banner.banner != null) {
				// The flag and the banner JSON go to prefs before the bitmap is saved under
				// banner.file.
				SharedPrefsAPI.setHaveBanner(true);
				SharedPrefsAPI.setPreparedBanner(banner);
				Bitmap cropbmp = Images.prepareBitmap(banner.banner, -1, -1);
				// prepareBitmap may return the same Bitmap. The original is recycled only when a
				// separate crop was made; otherwise this would recycle the bitmap about to be
				// saved.
				if (cropbmp != banner.banner)
					banner.banner.recycle();
				Images.saveBitmap(cropbmp, banner.file, false);
				// After saving, only the file remains; getBanner reloads it with
				// Images.loadBitmap(file).
				if (cropbmp != null) cropbmp.recycle();
			} else
				banner = null;
			return banner;
		}

		@Override
		protected void onPostExecute(BannerObject result) {
			if (result == null) {
				adIsLoading = false;
			} else {
				haveBanner = true;
				preparedBanner = result;
				adIsLoading = false;
			}
		}
	}

	/**
	 * A non-null tag restores what a page showed before; a null tag picks new content. With _swipe
	 * true, only an important prepared banner is used, and any other case gets the ordinary image
	 * for position.
	 */
	public static BannerObject getBanner(String tag, int position, boolean _swipe) {
		BannerObject ads = null;
		Logger.writefile("get banner position = " + position + " isMain = "
				+ _swipe + " name = " + tag);
		if (tag != null) {
			// Tags containing "banner" name a saved banner, because parseFromServer sets file to
			// "banner" plus the name.
			if (tag.indexOf("banner") != -1) {
				// A stored banner gets its bitmap from the file named by the tag itself.
				ads = SharedPrefsAPI.getBanner(tag);
				// A banner no longer stored gives its page an ordinary image instead.
				if (ads != null) ads.banner = Images.loadBitmap(tag);
				else ads = Images.getImage(position);
			} else {
				ads = Images.getImage(tag);
			}
		} else {
			if (preparedBanner == null && !isWaiting) {
				BannerObject.prepare();
			}
			if (preparedBanner == null
					|| (!preparedBanner.isImportant && _swipe)) {
				ads = Images.getImage(position);
				ads.isLookable = false;
			} else {
				// Hands out the prepared banner and clears it, so the next null-tag call must wait
				// for prepare() to supply another.
				ads = preparedBanner;
				preparedBanner = null;
				isWaiting = true;
				ads.isLookable = true;
				ads.banner = Images.loadBitmap(ads.file);
			}
		}
		return ads;
	}

	/**
	 * Follows getBanner's rules but returns null wherever getBanner would fall back to an ordinary
	 * image. A tag without "banner" also gives null. A saved banner that can no longer be found is
	 * reported through AnalyticsAPI.
	 */
	public static BannerObject getOnlyBanner(String tag, int position,
			boolean _swipe) {
		BannerObject ads = null;
		if (tag != null) {
			if (tag.indexOf("banner") != -1) {
				ads = SharedPrefsAPI.getBanner(tag);
				if (ads != null) ads.banner = Images.loadBitmap(tag);
                else {
                    AnalyticsAPI.sendFail("getOnlyBanner", "banner " + tag + " is null");
                }
			}
		} else {
			if (preparedBanner == null && !isWaiting) {
				BannerObject.prepare();
			}
			if (preparedBanner == null
					|| (!preparedBanner.isImportant && _swipe)) {
				ads = null;
			} else {
				ads = preparedBanner;
				preparedBanner = null;
				isWaiting = true;
				ads.isLookable = true;
				ads.banner = Images.loadBitmap(ads.file);
			}
		}
		return ads;
	}

	/**
	 * Drops the prepared banner and calls prepare(), which may start a refresh or download or
	 * reload the stored banner from prefs.
	 */
	public static void remove(BannerObject obj) {
		preparedBanner = null;
		prepare();
	}
}
