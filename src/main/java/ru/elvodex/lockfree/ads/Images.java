/*
 * Supplies the wallpaper bitmaps of a swipe screen: images are scaled to cover the window, cropped
 * to a strip at most two screens wide around a horizontal focus percentage, and saved as private
 * files named "a<i>" (bundled), "newa<i>" (downloaded per update), "cached<i>" (fetched ahead),
 * "spec6" and "fav". UpdateImagesTask fills the "newa" slots. CacheTask appends "cached" files and
 * deletes the oldest beyond the cache limit, and CacheRemovedTask downloads deleted ones again,
 * counting down. Callers get BannerObjects from getImage. Those handed out before their file
 * exists wait in cachedBanners until a task's progress callback fills them. The static counters
 * cached, removed and vcached, together with the stop and request flags, are shared between the UI
 * thread and the tasks, which change the cache only while holding the Images class lock.
 */
package ru.elvodex.lockfree.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elvodex.lockfree.ui.SwipeApp;
import ru.elvodex.lockfree.util.AnalyticsAPI;
import ru.elvodex.lockfree.util.CommonUtils;
import ru.elvodex.lockfree.util.Constants;
import ru.elvodex.lockfree.util.L;
import ru.elvodex.lockfree.util.Locator;
import ru.elvodex.lockfree.util.Logger;
import ru.elvodex.lockfree.util.ServerAPI;
import ru.elvodex.lockfree.util.SharedPrefsAPI;
import ru.elvodex.lockfree.util.VkPaperAPI;
import ru.elvodex.lockfree.util.VkPaperAPI.VkAlbum;
import ru.elvodex.lockfree.util.VkPaperAPI.VkPhoto;

public class Images {

	/**
	 * Keeps prepare from running twice at once.
	 */
	private static boolean preparing = false;
	/**
	 * Set from onPreExecute to onPostExecute of UpdateImagesTask; while it is set, page requests
	 * start no caching and do not read the "newa" slots, which may be half written.
	 */
	public static boolean isUpdating = false;
	/**
	 * Number of bundled images a1..a7, size of readyUsed, and the most photos one CacheTask or
	 * CacheRemovedTask run handles.
	 */
	public static final int defaultCount = 7;
	/**
	 * Photos per update, saved as newa0..newa13; pages at or above this number are served from the
	 * "cached" files.
	 */
	public static final int LOAD_COUNT = 14;
	/**
	 * Focus percentage per "newa" slot, loaded lazily from preferences and saved again after each
	 * change.
	 */
	private static int[] offsets;
	private static int[] cachedOffsets;
	/**
	 * Entry i belongs to file "cached"+i; entries stay after their file is deleted, so
	 * CacheRemovedTask can still find the link.
	 */
	private static ArrayList<VkPhoto> cachedPhotos;
	private static boolean isRemovedCaching = false;
	private static boolean isCaching = false;
	private static boolean offlineMod = false;
	/**
	 * Marks which bundled images the current rotation has already handed out.
	 */
	private static boolean[] readyUsed = new boolean[defaultCount];
	private static Point realSize = new Point();
	private static int loadedCount = 0;
	public static int updateProgress;
	/**
	 * Next free "newa" slot in the running update; a failed photo does not take a slot.
	 */
	private static int newLen = 0;

	public static boolean needToUpdate = false;
	public static UpdateImagesTask updateTask;
	/**
	 * Files cached<removed>..cached<cached-1> exist; the ones below removed were deleted to
	 * respect the cache limit.
	 */
	private static int removed = 0, cached = 0;
	/**
	 * BannerObjects handed out before their cache file was written, keyed by cache index and
	 * completed in onProgressUpdate.
	 */
	private static HashMap<Integer, BannerObject> cachedBanners = new HashMap<Integer, BannerObject>();
	/**
	 * Stop request checked once per photo by both cache tasks; the task that sees it resets it.
	 */
	private static boolean needToEnd = false;
	/**
	 * Count of cache files kept from an earlier session, refreshed from preferences on each page
	 * request.
	 */
	private static int oldCached = 0;

	private final static int MAX_CACHE = 21;

	/**
	 * Prepares the bundled images a<readyCount+1>..a7 with no focus. The ready count is stored
	 * after each image, so an interrupted run resumes where it stopped.
	 */
	public static void prepare() {
		int readyCount = SharedPrefsAPI.getReadyCount();
		if (!preparing) {
			preparing = true;
			for (int i = readyCount + 1; i <= defaultCount; i++) {
				Bitmap banner = Images.getBitmapFromAsset(
						SwipeApp.getAppContext(), "a" + i + ".jpg");
				prepareSwipeBitmap(banner, "a" + i, -1);
				SharedPrefsAPI.setReadyCount(++readyCount);
			}
			preparing = false;
		}
	}

	/**
	 * Scales to cover the window, then crops. Example: window 1080x1920, image 2000x1000, offset
	 * 50: width scaling gives height 540 < 1920, so height scaling is used, giving 3840x1920;
	 * focus is 1920, the left edge is 1920-1080 = 840, and the crop is 2160x1920 from x=840. An
	 * image already window-sized is returned as is and its offset is not recorded. On
	 * OutOfMemoryError it returns null.
	 */
	@SuppressLint("NewApi")
	public static Bitmap prepareBitmap(Bitmap banner, int offset, int index) {
		float w = banner.getWidth();
		float h = banner.getHeight();
		CommonUtils.getWindowSize(realSize);
		float nw = realSize.x;
		float nh = realSize.y;
		if (nw != w || nh != h) {
			float dw = nw / w;
			float cw = nw;
			float ch = dw * h;
			// The scaled image must be at least the window's height as well as its width.
			if (ch < nh) {
				float dh = nh / h;
				cw = dh * w;
				ch = nh;
			}
			// Left edge of a two-screen strip centred on the focus; offset -1 makes it negative,
			// which the clamp below turns into 0, giving a left-aligned crop.
			float xmid = offset * cw * 0.01f - nw;
			// Moves the strip left so it ends inside the scaled image; when the image is narrower
			// than two screens this goes negative and the next check resets it to 0.
			if (2.0f * nw + xmid > cw) {
				xmid = cw - 2.0f * nw - 1;
			}
			if (xmid < 0) {
				xmid = 0;
			}
			float xend = Math.min(2.0f * nw, cw);
			float focus = offset * cw * 0.01f;
			float f = (focus - xmid) / (xend + xmid);

			Bitmap cropbmp = null;
			L.d("myLogs", "image h =" + h);
			try {
				Bitmap bmp = Bitmap.createScaledBitmap(banner, (int) (cw),
						(int) ch, true);
				// Crops when the image is wider than two screens or taller than the window;
				// otherwise the scaled copy is used whole.
				if (cw >= 2 * nw || nh != ch) {
					int beginX = (int) xmid;
					int beginY = Math.max((int) (ch - nh) / 2, 0);
					int width = (int) xend;
					int height = Math.min((int) nh, (int) ch);
					cropbmp = Bitmap.createBitmap(bmp, beginX, beginY, width,
							height);
				} else {
					cropbmp = bmp;
				}
				if (bmp != cropbmp) {
					bmp.recycle();
				}
			} catch (OutOfMemoryError e) {
				System.gc();
			}

			// Only "newa" slots pass an index; their focus is stored so the page can later be
			// scrolled to it.
			if (index != -1) {
				if (offsets == null) {
					offsets = SharedPrefsAPI.getOffsets();
				}
				offsets[index] = offset;
				SharedPrefsAPI.setOffsets(offsets);
			}
			return cropbmp;
		}
		return banner;
	}

	/**
	 * Names "newa<N>" store the focus under slot N. The input bitmap and the result are both
	 * recycled, so callers must not use the input afterwards. Returns false, with nothing saved,
	 * when scaling failed.
	 */
	public static boolean prepareSwipeBitmap(Bitmap banner, String name, int offset) 
	{
		boolean pr = false;
		int index = -1;
		if (name.indexOf("newa") == 0) {
			index = Integer.valueOf(name.substring(4));
		}
		Bitmap cropbmp = prepareBitmap(banner, offset, index);
		if (cropbmp != null) {
			saveBitmap(cropbmp, name, false);
			pr = true;
			if (banner != cropbmp){
				banner.recycle();
			}
			cropbmp.recycle();
		} else {
			if (banner != cropbmp) {
				banner.recycle();
			}
		}
		return pr;
	}
	
	/**
	 * Saves the favourite unscaled as lossless PNG and leaves the bitmap for the caller to
	 * recycle.
	 */
	public static boolean prepareFavoriteBitmap(Bitmap banner) 
	{
		boolean result = false;
		if (banner != null && !banner.isRecycled()) {
			saveBitmap100(banner, "fav");
			result = true;
		}
		return result;
	}

	/**
	 * Offset -1 gives a left-aligned crop and records no focus.
	 */
	public static void prepareUserFavoriteBitmap(Bitmap banner, String name) 
	{
		Bitmap cropbmp = prepareBitmap(banner, -1, -1);
		saveBitmap(cropbmp, name, false);
		if (banner != cropbmp) {
			banner.recycle();
		}
		if (cropbmp != null) cropbmp.recycle();
	}

	/**
	 * Reads the platform's status bar dimension resource and returns 0 if it is not found.
	 */
	public static int getStatusBarHeight() {
		int result = 0;
		int resourceId = SwipeApp.getAppContext().getResources()
				.getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = SwipeApp.getAppContext().getResources()
					.getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	/**
	 * Asks for special "6" once six hours have passed since its last update.
	 */
	private static ArrayList<String> getNeededSpec(){
		HashMap<String, Long> lastUpdates = SharedPrefsAPI.getLastUpdates();
		ArrayList<String> spec = new ArrayList<String>();
		if (System.currentTimeMillis() - lastUpdates.get("6") > 6 * 3600000){
				spec.add("6");
		}
		return spec;
	}
	
	/**
	 * Adds the VK category id of special "6" only after the user has viewed all specials.
	 */
	private static ArrayList<Integer> getNeededVkSpec(){
		ArrayList<Integer> spec = new ArrayList<Integer>();
		if (SharedPrefsAPI.getAllSpecViewed()){
			spec.add(Constants.SPECIALS.get("6"));
		}
		return spec;
	}
	
	/**
	 * Shows the special only between 06:00 and 11:59 and at most once per 12 hours; the show time
	 * is recorded even if the file did not load.
	 */
	private static Bitmap getSpecBitmap(){
		Bitmap bitmap = null;
		HashMap<String, Long> lastShows = SharedPrefsAPI.getLastShows();
		Calendar cal = Calendar.getInstance();
		if (cal.get(Calendar.HOUR_OF_DAY) >= 6 && cal.get(Calendar.HOUR_OF_DAY) <= 11) {
			if (System.currentTimeMillis() - lastShows.get("6") > 12 * 3600000){
				bitmap = loadBitmap("spec6");
				SharedPrefsAPI.setLastSpecialShow("6", System.currentTimeMillis());
			}
		}
		return bitmap;
	}

	/**
	 * Fetches up to seven new photos per run into the next "cached" files.
	 */
	private static class CacheTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			VkPaperAPI vk = VkPaperAPI.getInstance();
			vk.openConnection();
			for (int i = 0; i < Images.defaultCount; i++) {
				if (needToEnd) {
					needToEnd = false;
					break;
				}
				// Hands over to CacheRemovedTask, which was requested while this task ran.
				if (needToCacheRemoved) {
					needToCacheRemoved = false;
					cacheRemovedBitmaps();
					break;
				}
				Bitmap bmp = null;
				VkPaperAPI.VkPhoto photo = null;
				// Up to three photos are tried before this cache slot is given up for the current
				// pass.
				for (int j = 0; j < 3; j++) {
					if (cachedPhotos == null) {
						cachedPhotos = new ArrayList<VkPhoto>();
					}
					photo = vk.getNext();
					if (photo != null) {
						bmp = ServerAPI.loadBitmap(photo.link);
					}
					if (bmp != null) {
						break;
					}
				}
				if (bmp != null) {
					// The UI thread reads and clears the cache under the same lock; once clearCache
					// or stopLoad has asked the task to end, no more photos are stored.
					synchronized (Images.class) {
						if (!needToEnd && prepareSwipeBitmap(bmp, "cached" + cached,
								photo.offset)) {
							L.d("cache", "cached " + cached);
							final int c = cached++;
							cachedPhotos.add(photo);
							publishProgress(new Integer[] { c });
							int maxCache = CommonUtils.getAvailableCache();
							L.d("cache", "maxCache " + maxCache);
							// Deletes the oldest files until no more than maxCache are left.
							// Example: cached=25, removed=0, maxCache=21 deletes cached0..cached3
							// and leaves removed=4.
							for (int j = removed; j < cached - maxCache; j++) {
								L.d("cache", "removed " + removed);
								SwipeApp.getAppContext().deleteFile(
										"cached" + removed++);
							}
						}
					}
				}
			}
			return null;
		}

		/**
		 * Runs on the UI thread and completes the BannerObject that was waiting for this index.
		 */
		@Override
		public void onProgressUpdate(Integer... values) {
			if (cachedBanners.containsKey(values[0])) {
				cachedBanners.get(values[0]).imageOffset = cachedPhotos.get(
						values[0]).offset;
				cachedBanners.get(values[0]).vkID = cachedPhotos
						.get(values[0]).id;
				cachedBanners.get(values[0]).setPreparedBitmap(
						"cached" + values[0]);
				cachedBanners.remove(values[0]);
			}
		}

		@Override
		public void onPreExecute() {
			isCaching = true;
		}

		/**
		 * Starts another run if a caller is still waiting for an index beyond what is cached.
		 * Example: currentNeededCache=10 and cached=7.
		 */
		@Override
		public void onPostExecute(Void result) {
			isCaching = false;
			if (currentNeededCache > cached) {
				cacheBitmaps();
			}
		}

	}

	/**
	 * Last "newa" slot handed out in the page rotation.
	 */
	private static int prevUsed = 0;
	/**
	 * Latest cache index a caller is waiting for; -1 means none.
	 */
	private static int currentNeededCache = -1;
	/**
	 * Set by getImage(String) when CacheTask is running, so that CacheTask starts CacheRemovedTask
	 * when it stops.
	 */
	private static boolean needToCacheRemoved = false;

	/**
	 * Downloads deleted cache files again, from cached<removed-1> downward, at most seven per run
	 * and never below index 0. Example: removed=10 restores cached9..cached3 and leaves removed=3.
	 */
	private static class CacheRemovedTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			VkPaperAPI vk = VkPaperAPI.getInstance();
			vk.openConnection();
			final int last = removed - Images.defaultCount;
			for (int i = removed; i > last && i > 0; i--) {
				if (needToEnd) {
					needToEnd = false;
					break;
				}
				// Hands over to CacheTask, which was requested while this task ran.
				if (needToCache) {
					needToCache = false;
					cacheBitmaps();
					break;
				}
				// As in CacheTask, the cache is read and changed under the UI thread's lock, and not
				// after clearCache has emptied it.
				String link;
				synchronized (Images.class) {
					if (needToEnd) continue;
					link = cachedPhotos.get(removed - 1).link;
				}
				// The download runs outside the lock, so page requests are not blocked during
				// network calls.
				Bitmap bmp = ServerAPI.loadBitmap(link);
				synchronized (Images.class) {
					if (needToEnd) continue;
					if (bmp != null) {
						if (prepareSwipeBitmap(bmp,
								"cached" + (removed - 1), cachedPhotos.get(
										removed - 1).offset)) {
							L.d("cache", "cached " + (removed - 1));
							publishProgress(new Integer[] { removed - 1 });
						}
					}
					// Lowered whether or not the download or save succeeded.
					removed--;
				}
			}
			return null;
		}

		@Override
		public void onProgressUpdate(Integer... values) {
			if (cachedBanners.containsKey(values[0])) {
				cachedBanners.get(values[0]).imageOffset = cachedPhotos.get(
						values[0]).offset;
				cachedBanners.get(values[0]).setPreparedBitmap(
						"cached" + values[0]);
				cachedBanners.remove(values[0]);
			}
		}

		@Override
		public void onPreExecute() {
			isRemovedCaching = true;
		}

		/**
		 * Runs again while a requested index is still below removed.
		 */
		@Override
		public void onPostExecute(Void result) {
			isRemovedCaching = false;
			if (currentNeededCache < removed && currentNeededCache != -1) {
				cacheRemovedBitmaps();
			}
		}

	}

	/**
	 * Set when CacheRemovedTask is running, so that it starts CacheTask when it stops.
	 */
	private static boolean needToCache = false;
	private static int rec = 1;
	/**
	 * Next cache index to hand to a page, in order of requests.
	 */
	private static int vcached = 0;

	/**
	 * Uses the same lock as the tasks' blocks. Page 0 first checks whether an update is due.
	 * Caching starts when the page is at least seven ahead of the cached count and at least
	 * LOAD_COUNT VK photos are known. Example: page 20 with cached 13 starts it. With no network,
	 * offline mode is set instead.
	 */
	public static synchronized BannerObject getImage(int page) {
		Log.d("banner", "getImage " + page);
		SharedPrefsAPI.BkgPrefs bp = SharedPrefsAPI.getBkgPrefs();
		if (page == 0){
			updateImages();
		}
		oldCached = bp.cachedCount;
		if (!isUpdating) {
			if (page - cached >= Images.defaultCount && !isCaching) {
				if (bp.vkCount >= Images.LOAD_COUNT) {
					boolean hasNet = ServerAPI.haveNetwork();
					if (hasNet) {
						if (!isRemovedCaching) {
							cacheBitmaps();
						} else 
							needToCache = true;
					} else {
						offlineMod = true;
					}
				}
			}
		}
		return refreshPreparedBitmap(page, bp);
	}

	/**
	 * Decodes a private file at full size. It returns null when the file is missing, when decoding
	 * fails or when memory runs out.
	 */
	public static Bitmap loadBitmap(String name) {
		L.d("instagram", "loadBitmap " + rec);
		rec++;
		try (FileInputStream fis = SwipeApp.getAppContext()
					.openFileInput(name)) {
			Bitmap bitmap;
			BitmapFactory.Options ops = new BitmapFactory.Options();
			ops.inSampleSize = 1;
			bitmap = BitmapFactory.decodeStream(fis, null, ops);
			
			if (bitmap == null){
				AnalyticsAPI.sendFail("on load bitmap", "null " + name);
			}
			if (bitmap.isRecycled()){
				AnalyticsAPI.sendFail("on load bitmap", "recycled " + name);
			}
			return bitmap;
		} catch (OutOfMemoryError e) {
			System.gc();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Chooses the source in this order: the morning special on page 0; the favourite on page 0 or
	 * below; then the "cached" files for pages from LOAD_COUNT on; then the "newa" rotation; then
	 * the bundled images.
	 */
	static BannerObject refreshPreparedBitmap(final int page,
			final SharedPrefsAPI.BkgPrefs bp) {
		BannerObject bo = new BannerObject();
		if (page == 0){
			Bitmap spec = getSpecBitmap();
			if (spec != null){
				bo.file = "spec6";
				bo.banner = spec;
				return bo;
			}
		}
		Logger.writefile("useFavorite = " + bp.useFavorite + " page = " + page);
		if (bp.useFavorite && page <= 0) {
			bo.file = "fav";
			bo.banner = loadBitmap("fav");
			Logger.writefile("loading fav, isNull = "
					+ (bo.banner == null ? true : false));
			bo.imageOffset = SharedPrefsAPI.getFavOffset();
		} else {
			if (bp.newCount != 0 && !isUpdating) {
				// Online with enough VK photos: pages take cache indexes in order. An index not
				// yet written gets a pending BannerObject that CacheTask fills later.
				if (page >= LOAD_COUNT && !offlineMod && ServerAPI.haveNetwork() && bp.vkCount >= LOAD_COUNT) {
					L.d("banner", "removed = " + removed + "; page = " + page);
					if (cached <= vcached) {
						currentNeededCache = vcached;
						cachedBanners.put(vcached, bo);
						bo.file = "cached" + vcached;
						bo.inPreparing = true;
						vcached++;
					} else if (cached > 0) {
						bo.file = "cached" + vcached;
						bo.imageOffset = cachedPhotos.get(vcached).offset;
						bo.vkID = cachedPhotos.get(vcached).id;
						bo.banner = loadBitmap("cached" + vcached);
						vcached++;
					}
				} else {
					L.d("banner", "load from cache " + bp.vkCount);
					// Offline or short of VK photos: reads the files kept from the earlier
					// session, with focus values from preferences, until those run out.
					if (page >= LOAD_COUNT && vcached < oldCached){
						offlineMod = true;
						bo.file = "cached" + vcached;
						bo.banner = loadBitmap("cached" + vcached);
						if (cachedOffsets == null){
							cachedOffsets = SharedPrefsAPI.getCachedOffsets();
						}
						bo.imageOffset = cachedOffsets[vcached];
						vcached++;
					} else {
						// Cycles slots 1, 2 and onward, wrapping to 0 at newCount or at
						// LOAD_COUNT. Example: newCount=5 gives 1,2,3,4,0,1.
						prevUsed++;
						if (prevUsed == bp.newCount || prevUsed
								== LOAD_COUNT) {
							prevUsed = 0;
						}
						bo.file = "newa" + prevUsed;
						bo.banner = loadBitmap("newa" + prevUsed);
						if (offsets == null) {
							offsets = SharedPrefsAPI.getOffsets();
						}
						bo.imageOffset = offsets[prevUsed];
					}
					if (bo.banner == null) {
						getDefaultBitmap(bo, bp);
					}
				}
			} else {
				getDefaultBitmap(bo, bp);
			}
		}
		return bo;
	}
	
	/**
	 * Starts an update at most every six hours and only with network. Users with their own
	 * backgrounds only have the time recorded, so they are not checked again before the next six
	 * hours.
	 */
	public static void updateImages(){
		if (!isUpdating) {
			boolean hasNet = ServerAPI.haveNetwork();
			if (System.currentTimeMillis()
					- SharedPrefsAPI.getLastUpdate() > 1000 * 3600 * 6
					&& hasNet) {
				if (!SharedPrefsAPI.getUseMyBacks()) {
					Locator.refresh();
					needToUpdate = false;
					Images.updateTask = new UpdateImagesTask();
					updateTask.execute();
				} else {
					Locator.refresh();
					SharedPrefsAPI.setLastUpdate(System.currentTimeMillis());
				}
			}
		}
	}

	/**
	 * Hands out the first bundled image not used in this round. When none is left or a load fails,
	 * the round restarts at a1. Example: readyCount=3 gives a1,a2,a3,a1.
	 */
	public static void getDefaultBitmap(BannerObject bo, SharedPrefsAPI.BkgPrefs bp) {
		for (int i = 0; i < bp.readyCount && i < readyUsed.length; i++) {
			if (!readyUsed[i]) {
				readyUsed[i] = true;
				bo.file = "a" + (i + 1);
				bo.banner = Images.loadBitmap("a" + (i + 1));
				break;
			}
		}
		if (bo.banner == null) {
			Arrays.fill(readyUsed, false);
			readyUsed[0] = true;
			bo.file = "a1";
			bo.banner = Images.loadBitmap("a1");
		}
	}

	/**
	 * Reopens a named file. Online, a cache name also triggers refilling: if it is within four of
	 * the deleted range, CacheRemovedTask runs (or is queued); if it is at or beyond cached,
	 * CacheTask runs. Example: removed=8, num=11 triggers the refill. A file not on disk yields a
	 * pending BannerObject.
	 */
	public static synchronized BannerObject getImage(String name) {
		BannerObject bo = new BannerObject();
		if (!ServerAPI.haveNetwork()) {
			offlineMod = true;
		}
		if (name.contains("fav")) {
			bo.banner = loadBitmap(name);
			bo.imageOffset = SharedPrefsAPI.getFavOffset();
			bo.file = name;
		} else if (name.contains("cached") && !offlineMod) {
			int num = Integer.valueOf(name.substring("cached".length()));
			if (removed > num - 4 && !isRemovedCaching
					&& removed > 0) {
				if (!isCaching) {
					cacheRemovedBitmaps();
				} else {
					needToCacheRemoved = true;
				}
			} else {
				if (num >= cached) {
					if (!isCaching) {
						if (!isRemovedCaching) {
							cacheBitmaps();
						} else {
							needToCache = true;
						}
					}
				}
			}
			if (num >= removed && num < cached) {
				bo.banner = loadBitmap(name);
				bo.imageOffset = cachedPhotos.get(num).offset;
				if (bo.banner == null) {
					L.d("cache", "LOADED BANNER = NULL" + name);
				}
			} else {
				currentNeededCache = num;
				bo.inPreparing = true;
				cachedBanners.put(num, bo);
			}
			bo.file = name;
		} else {
			bo.file = name;
			bo.banner = loadBitmap(name);
			if (name.contains("newa")) {
				int pos = Integer.valueOf(name.substring("newa".length()));
				if (pos != -1) {
					if (offsets == null) {
						offsets = SharedPrefsAPI.getOffsets();
					}
					bo.imageOffset = offsets[pos];
				}
			} else {
				if (name.contains("cached")) {
					int pos = Integer.valueOf(name.substring("cached".length()));
					if (pos != -1) {
						if (cachedOffsets == null) {
							cachedOffsets = SharedPrefsAPI.getCachedOffsets();
						}
						if (cachedOffsets != null){
							if (pos < cachedOffsets.length){
								bo.imageOffset = cachedOffsets[pos];
							} else {
								AnalyticsAPI.sendFail("on get image", "cachedOffsets.length <= ", pos);
							}
						} else {
							AnalyticsAPI.sendFail("on get image", "cachedOffsets = null", pos);
						}
					}
				}
			}
			if (bo.banner == null) {
				getDefaultBitmap(bo, SharedPrefsAPI.getBkgPrefs());
			}
		}
		return bo;
	}

	/**
	 * After renaming, the indexes start again from 0, so the counters and maps are reset with the
	 * files.
	 */
	public static synchronized void clearCache() {
		// Running tasks see this at their next per-photo check and store no more photos; nothing
		// is interrupted. With no task running, the next one is not stopped.
		needToEnd = isCaching || isRemovedCaching;
		renameFiles();
		currentNeededCache = -1;
		if (cachedPhotos != null) {
			cachedPhotos.clear();
		}
		if (cachedBanners != null) {
			cachedBanners.clear();
		}
		removed = 0;
		cached = 0;
		vcached = 0;
		offlineMod = false;
	}
	
	// Swaps the latest cached images into the "newa" slots, then compacts the remaining cache files.
	private static void renameFiles(){
		// Example for the first loop: cached=20 moves cached19..cached6 into newa0..newa13. Each
		// old "newa" file takes the vacated cache name through "temp", and the focus values are
		// swapped to match.
		if (!offlineMod) {
			int j = 0;
			if (cached > 0) {
				// Restarts the page rotation at the newest downloaded images.
				prevUsed = 0;
			}
			for (int i = cached - 1; i >= cached - LOAD_COUNT && i >= 0; i--) {
				if (offsets == null) {
					offsets = SharedPrefsAPI.getOffsets();
				}
				File f = new File(SwipeApp.getAppContext().getFilesDir()
						.getAbsoluteFile(), "cached" + i);
				File temp = new File(SwipeApp.getAppContext().getFilesDir()
						.getAbsoluteFile(), "temp");
				if (f.exists()) {
					File to = new File(SwipeApp.getAppContext().getFilesDir()
							.getAbsoluteFile(), "newa" + j);
					to.renameTo(temp);
					int tempOffset = offsets[j];
					offsets[j++] = cachedPhotos.get(i).offset;
					cachedPhotos.get(i).offset = tempOffset;
					f.renameTo(to);
					temp.renameTo(f);
				}
			}
			if (offsets != null){
				SharedPrefsAPI.setOffsets(offsets);
			}
			// Moves cached<removed..cached-1> down to cached0.. so that the kept files start at
			// index 0.
			int k = 0;
			for (int i = removed; i < cached; i++) {
				File f = new File(SwipeApp.getAppContext().getFilesDir()
						.getAbsoluteFile(), "cached" + i);
				if (f.exists()) {
					f.renameTo(new File(SwipeApp.getAppContext().getFilesDir()
							.getAbsoluteFile(), "cached" + k));
					cachedPhotos.get(k).offset = cachedPhotos.get(i).offset;
					k++;
				}
			}
			// A fresh array is made only when more files are kept than before; otherwise the
			// stored array is reused, and entries past k keep their old values.
			if (oldCached < k){
				cachedOffsets = new int[k];
			} else {
				if (cachedOffsets == null){
					cachedOffsets = SharedPrefsAPI.getCachedOffsets();
				}
			}
			for (int i = 0; i < k; i++){
				cachedOffsets[i] = cachedPhotos.get(i).offset;
			}
			if (k > 0 || oldCached > 0) {
				SharedPrefsAPI.setCachedOffsets(cachedOffsets);
				SharedPrefsAPI.setCached(Math.max(k, oldCached));
			}
		}
	}
	
	/**
	 * JPEG at quality 85 unless PNG is requested; a null bitmap is reported and nothing is
	 * written.
	 */
	public static void saveBitmap(Bitmap bmp, String name, boolean isPNG) 
	{
		if (bmp == null){
			AnalyticsAPI.sendFail("saveBitmap", "bmp is null " + name);
		} else {
			try {
				FileOutputStream fos = SwipeApp.getAppContext()
						.openFileOutput(name, Context.MODE_PRIVATE);
				if (isPNG) {
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				} else {
					bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
				}
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Always lossless PNG, for the favourite.
	 */
	public static void saveBitmap100(Bitmap bmp, String name) {
		try {
			FileOutputStream fos = SwipeApp.getAppContext().openFileOutput(
					name, Context.MODE_PRIVATE);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null if the asset cannot be opened.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String strName) {
		AssetManager assetManager = context.getAssets();
		InputStream istr = null;
		Bitmap bitmap = null;
		try {
			istr = assetManager.open(strName);
			bitmap = BitmapFactory.decodeStream(istr);
			istr.close();
		} catch (IOException e) {
		}
		return bitmap;
	}

	/**
	 * Starts a new task on each call, so callers check isCaching and isRemovedCaching first.
	 */
	public static void cacheBitmaps() {
		new CacheTask().execute();
	}

	public static void cacheRemovedBitmaps() {
		new CacheRemovedTask().execute();
	}
	
	/**
	 * The update stops before its next photo. The cache stop flag is set only while a cache task
	 * runs, so a later task is not ended by a stale request.
	 */
	public static void stopLoad(){
		if (Images.updateTask != null){
			Images.updateTask.needToCancel = true;
		}
		needToEnd = isCaching || isRemovedCaching;
	}

	public static interface UpdateCallback {
		public void call();
	}

	/**
	 * needToCancel is checked before each photo. The button shows progress and is enabled again at
	 * the end.
	 */
	public static class UpdateImagesTask extends AsyncTask<Void, Integer, Void> {

		public boolean needToCancel;
		public UpdateCallback callback;
		public Button button;
		
		@Override
		protected void onPreExecute() {
			isUpdating = true;
			needToCancel = false;
			publishProgress(new Integer[] { 0, LOAD_COUNT });
		}

		@Override
		protected void onProgressUpdate(Integer... params) {
			// Integer percent; example: 7 of 14 gives 50. At 100 the button switches to its
			// preparing message.
			updateProgress = params[0] * 100 / params[1];
			if (button != null) {
				if (updateProgress != 100){
					button.setText("Идет обновление..."
							+ updateProgress + "%");
				} else {
					button.setText("Идет подготовка...");
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			int i;
			loadedCount = 0;
			newLen = 0;
			// The update time is stored first, so updateImages starts no second update while this
			// one runs.
			SharedPrefsAPI.setLastUpdate(System.currentTimeMillis());
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			ArrayList<String> al = new ArrayList<String>();
			al.addAll(SharedPrefsAPI.getChoosedCategories());
			ArrayList<Integer> cats = new ArrayList<Integer>();
			for (i = 0; i < al.size(); i++) {
				if (Constants.VK_MAP.containsKey(al.get(i))) {
					cats.add(Constants.VK_MAP.get(al.get(i)));
				}
			}
			ArrayList<Integer> spec = getNeededVkSpec();
			if (spec.size() > 0){
				cats.add(spec.get(0));
			}
			VkPaperAPI vk = VkPaperAPI.getInstance();
			vk.openConnection();
			cats = vk.cleanCategories(cats);
			if (cats != null && cats.size() > 0) {
				HashMap<Integer, ArrayList<Pair<Integer, Integer>>> albumsMap = new HashMap<Integer, ArrayList<Pair<Integer, Integer>>>();
				Integer albumsCount = ServerAPI.getVKAlbums(cats, albumsMap);
				if (albumsCount > 0) {
					// Splits about 300 photos across the albums. Example: 6 albums get 50 each.
					int limitPerAlbum = 300 / albumsCount;
					L.d("vkpaper", "limit per album" + limitPerAlbum);
					// The first three albums exclude the special category and feed the LOAD_COUNT
					// photos. Later up to 100 more albums, including special ones, are written
					// with a limit of 5000.
					ArrayList<VkAlbum> vkAlbums = initVkAlbums(albumsMap, 3, limitPerAlbum, spec);
					vk.writeNewAlbums(vkAlbums, LOAD_COUNT);
					for (i = 0; i < LOAD_COUNT; i++) {
						if (needToCancel) {
							return null;
						}
						VkPhoto photo = vk.getNext();
						if (photo != null) {
							Bitmap bitmap = ServerAPI.loadBitmap(photo.link);
							if (bitmap != null) {
								if (prepareSwipeBitmap(bitmap, "newa" + newLen,
										photo.offset)) {
									newLen++;
								}
							}
						}
						// (1, 14), (2, 14), (3, 14)
						publishProgress(new Integer[] { i + 1, LOAD_COUNT });
					}
					vkAlbums.addAll(initVkAlbums(albumsMap, 100, limitPerAlbum, null));
					vk.writeNewAlbums(vkAlbums, 5000);
				} else {
					for (i = 0; i < LOAD_COUNT; i++) {
						if (needToCancel) {
							return null;
						}
						VkPhoto photo = vk.getNext();
						if (photo != null) {
							Bitmap bitmap = ServerAPI.loadBitmap(photo.link);
							if (bitmap != null) {
								if (prepareSwipeBitmap(bitmap, "newa" + newLen,
										photo.offset)) {
									newLen++;
								}
							}
						}
						// (1, 14), (2, 14), (3, 14)
						publishProgress(new Integer[] { i + 1, LOAD_COUNT });
					}
				}
			} else {
				for (i = 0; i < LOAD_COUNT; i++) {
					if (needToCancel) {
						return null;
					}
					VkPhoto photo = vk.getNext();
					if (photo != null) {
						Bitmap bitmap = ServerAPI.loadBitmap(photo.link);
						if (bitmap != null) {
							if (prepareSwipeBitmap(bitmap, "newa" + newLen,
									photo.offset)) {
								newLen++;
							}
						}
					}
					// (1, 14), (2, 14), (3, 14)
					publishProgress(new Integer[] { i + 1, LOAD_COUNT });
				}
			}
			updateSpecVk(vk);
			// Keeps the larger count, so older slots stay in the rotation when this update got
			// fewer photos.
			SharedPrefsAPI.setNewCount(Math.max(newLen, SharedPrefsAPI.getNewCount()));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			isUpdating = false;
			needToCancel = false;
			if (button != null) {
				button.setText("Обновить обои");
				button.setEnabled(true);
			}
			button = null;
			if (callback != null) {
				callback.call();
			}
			// Cleared so stopLoad and onTrimMemory no longer reach a finished task.
			updateTask = null;
		}

	}
	
	/**
	 * Moves each category to its next image modulo its count. Example: count 5 and last seen 4
	 * gives 0. The index is stored even when the download fails.
	 */
	private static Void directUpdateSpec(ArrayList<CategoryInfo> newImages){
		int newCatsCount = newImages.size();
		if (newCatsCount != 0) {
			TreeMap<String, Integer> categoriesMap = SharedPrefsAPI
					.getCategoriesBase();
			for (int i = 0; i < newImages.size(); i++) {
				CategoryInfo ci = newImages.get(i);
				int lastSeen = categoriesMap.get(ci.name);
				++lastSeen;
				int all = ci.count;
				lastSeen %= all;

				Bitmap bitmap = ServerAPI.loadBitmap(ci.link + "a" + lastSeen
						+ ".jpg");

				categoriesMap.put(ci.name, lastSeen);
				if (bitmap != null) {
					Images.prepareSwipeBitmap(bitmap, "spec" + ci.name, -1);
					SharedPrefsAPI.setLastSpecialUpdate(ci.name,
							System.currentTimeMillis());
				}
			}

			SharedPrefsAPI.saveNewImageCategoriesInfo(categoriesMap);
		}
		return null;
	}
	
	/**
	 * Follows the same six-hour rule as getNeededSpec and saves the next special photo as "spec6".
	 */
	private static void updateSpecVk(VkPaperAPI vk){
		HashMap<String, Long> lastUpdates = SharedPrefsAPI.getLastUpdates();
		if (System.currentTimeMillis() - lastUpdates.get("6") > 6 * 3600000){
			String link = vk.getNextSpec();
			if (link != null){
				Bitmap bitmap = ServerAPI.loadBitmap(link);
				if (bitmap != null){
					Images.prepareSwipeBitmap(bitmap, "spec6", -1);
					SharedPrefsAPI.setLastSpecialUpdate("6",
							System.currentTimeMillis());
				}
			}
		}
	}
	
	/**
	 * Takes albums round-robin, the first remaining one from each category not excluded, until
	 * maxFirst albums are done or every list is empty. Albums taken are removed from albumsMap, so
	 * a second call continues with the rest. A JSON error or interrupt ends the collection with
	 * what was gathered.
	 */
	private static ArrayList<VkAlbum> initVkAlbums(HashMap<Integer, 
			ArrayList<Pair<Integer, Integer>>> albumsMap, 
			int maxFirst, int limitPerAlbum, ArrayList<Integer> exclude){
		int currentFirst = 0;
		boolean flag = false, empty;
		ArrayList<VkAlbum> vkAlbums = new ArrayList<VkAlbum>();
		while (!flag) {
			try {
				empty = true;
				for (Map.Entry<Integer, ArrayList<Pair<Integer, Integer>>> albumsEntry : 
					albumsMap.entrySet()) {
					if (exclude != null && exclude.contains(albumsEntry.getKey())){
						continue;
					}
					ArrayList<Pair<Integer, Integer>> albums = albumsEntry
							.getValue();
					if (albums.size() > 0) {
						empty = false;
						Pair<Integer, Integer> album = albums.remove(0);
						VkAlbum vkAlbum = new VkAlbum();
						vkAlbum.cid = albumsEntry.getKey();
						vkAlbum.gid = album.first;
						vkAlbum.aid = album.second;
						VkPaperAPI vk = VkPaperAPI.getInstance();
						Pair<Integer, Integer> offsets = vk.getOffset(vkAlbum);
						int offset = offsets.first;
						int oldCount = offsets.second;
						// Restarts at 0 when the next window would pass the album's known size.
						// Example: offset 280, limit 50, 300 photos.
						if (offset + limitPerAlbum > oldCount) {
							offset = 0;
						}
						L.d("bannertest", "buildeVkQuery " + limitPerAlbum);
						StringBuilder response = ServerAPI.getResponse(
								ServerAPI.buildVkQuery(album.first,
										album.second, limitPerAlbum, offset));
						L.d("bannertest", "after buildeVK");
						if (response != null) {
							JSONObject json = new JSONObject(response.toString());
							JSONObject answer = json.getJSONObject("response");
							int newCount = answer.getInt("count");
							offset += limitPerAlbum;
							vk.setOffset(vkAlbum, offset, newCount);
							JSONArray array = answer.getJSONArray("items");
							vkAlbum.setPhotos(array);
							vkAlbums.add(vkAlbum);
							L.d("vkpaper", "add album to db");
						} else {
							// The album has already been taken from the list; a failed request
							// skips the wait and does not count toward maxFirst.
							continue;
						}
						Thread ct = Thread.currentThread();
						synchronized (ct) {
							// Pauses 400 ms between album requests.
							ct.wait(400);
						}
						currentFirst++;
						if (currentFirst == maxFirst) {
							flag = true;
							break;
						}
					}
				}
				if (empty) {
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				break;
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
		return vkAlbums;
	}

	/**
	 * Cancels only the update; cache tasks keep running.
	 */
	public static void onTrimMemory() {
		if (Images.updateTask != null){
			Images.updateTask.needToCancel = true;
		}
	}
	
	/**
	 * Name, link prefix and image count of a special category, as used by directUpdateSpec.
	 */
	public static class CategoryInfo {
		public String name = "";
		public String link = "";
		public int count = 0;

		public static CategoryInfo parse(JSONObject o) {
			CategoryInfo ci = new CategoryInfo();
			return ci;
		}
	}

}
