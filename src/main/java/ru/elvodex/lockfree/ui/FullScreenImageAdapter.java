/*
 * Supplies the pages of a view pager, building one touch-aware image view per position. For social
 * type 1 each page's banner comes from SocialImages by position; otherwise BannerObject.getBanner
 * is given the file path remembered in imagePaths for that position. instantiateItem writes the
 * loaded banner's file back into that slot, and refresh empties every slot. The page count comes
 * from setCount and starts at 2.
 */
package ru.elvodex.lockfree.ui;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import ru.elvodex.lockfree.ads.BannerObject;
import ru.elvodex.lockfree.ads.SocialImages;
import ru.elvodex.lockfree.custom.TouchImageView;
import ru.elvodex.lockfree.custom.TouchLinesView;
import ru.elvodex.lockfree.util.L;

public class FullScreenImageAdapter extends PagerAdapter {

	private String[] imagePaths;
	private DisableablePager pager = null;
	int socialType = 0;
	Bitmap bitmap;
	private int newCount = 2;
	boolean isPreparing = false;

	public FullScreenImageAdapter(DisableablePager pager, int socialType) {
		this.socialType = socialType;
		this.pager = pager;
		// Fixed capacity: positions used with this adapter must stay below 500.
		imagePaths = new String[500];
	}

	public void setCount(int newCount) {
		L.d("banner", "set count " + newCount);
		this.newCount = newCount;
	}

	public ViewPager getPager() {
		return pager;
	}

	@Override
	public int getCount() {
		return newCount;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key, so identity comparison is
		// enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TouchImageView imgDisplay;
		BannerObject bo = null;

		// social type 1 takes its images from Instagram
		if (socialType == 1) {
			bo = SocialImages.getImage(position, socialType);
		} else {
			if (position == 0)
				bo = BannerObject.getBanner(imagePaths[position], position, true);
			else
				bo = BannerObject.getBanner(imagePaths[position], position, false);
		}

		// A banner with a loaded image, or one still preparing, gets a TouchImageView; otherwise a
		// TouchLinesView is used.
		if (bo != null && bo.banner != null) {
			imgDisplay = new TouchImageView(SwipeApp.getAppContext(), pager);
		} else if (bo != null && bo.inPreparing) {
			imgDisplay = new TouchImageView(SwipeApp.getAppContext(), pager);
		} else {
			imgDisplay = new TouchLinesView(SwipeApp.getAppContext(), pager);
		}
		imgDisplay.setBanner(bo);
		// Remembers the banner's file so the next instantiation of this position passes it to
		// getBanner, until refresh clears it.
		imagePaths[position] = bo.file;

		// Only the first page is resumed straight away, and only while the lock pager view is
		// marked resumed.
		if (position == 0 && LockPagerView.getInstance().resumed) {
			imgDisplay.onResume();
		}
		imgDisplay.setTag(position);
		((ViewPager) container).addView(imgDisplay);
		return imgDisplay;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((TouchImageView) object).onDestroy();
		((ViewPager) container).removeView((TouchImageView) object);
	}

	/**
	 * Only clears the remembered paths; it does not notify the pager, so pages already built keep
	 * their banners.
	 */
	public void refresh() {
		Arrays.fill(imagePaths, null);
	}
}
