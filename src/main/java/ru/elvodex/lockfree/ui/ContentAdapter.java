/*
 * Supplies the pages of the lock-screen pager, and each page is a ContentLayout holding a touch
 * image view. For each position it first asks BannerObject for a banner-only object. If there is
 * none and a social type is set, it shows a SocialImages image. Otherwise it shows a general
 * banner. Positions that banners fill are kept in looked, and social image indexes are shifted
 * past them. imagePaths remembers each position's file so a rebuilt page can be handed the same
 * file again, and refresh clears it.
 */
package ru.elvodex.lockfree.ui;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;

import ru.elvodex.lockfree.ads.BannerObject;
import ru.elvodex.lockfree.ads.SocialImages;
import ru.elvodex.lockfree.custom.SimpleButtons;
import ru.elvodex.lockfree.custom.TouchImageView;
import ru.elvodex.lockfree.custom.TouchImageViewX;
import ru.elvodex.lockfree.custom.TouchLinesView;
import ru.elvodex.lockfree.custom.VKSimpleWindow;
import ru.elvodex.lockfree.util.AnalyticsAPI;
import ru.elvodex.lockfree.util.Logger;

public class ContentAdapter extends PagerAdapter {
	// Declare Variables
	private String[] imagePaths;
	/**
	 * The page count stays 2 until setCount replaces it.
	 */
	private int newCount = 2;
	public int currentPosition = 0;
	private DisableablePager pager = null;
	Bitmap bitmap;
	int socialType = 0;
	boolean isPreparing = false;
	// positions already filled with banners instead of social images
	ArrayList<Integer> looked = new ArrayList<Integer>();
	/**
	 * -1 means no page is attached yet, and setAttached changes it.
	 */
	int attached = -1;
	
	public ContentAdapter(DisableablePager pager, int socialType, int owner, int state) {
		super();
		
		// SocialImages is refreshed first, and the position it returns becomes the starting page.
		currentPosition = SocialImages.refresh(socialType, owner, state);		
		this.socialType = socialType;
		this.pager = pager;

		// Indexed by page position, so positions must stay below 500.
		imagePaths = new String[500];
	}

	public void setCount(int n) {
		newCount = n;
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
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ContentLayout cl;
		
		BannerObject bo;
		// Only page 0 passes true, and initSimpleView uses the same split when it needs a full
		// banner.
		if (position == 0) {
			bo = BannerObject.getOnlyBanner(imagePaths[position], position, true);
		}
		else {
			bo = BannerObject.getOnlyBanner(imagePaths[position], position, false);
		}
		
		// Social type 0 always builds a simple view. A nonzero type builds a social view only when
		// no banner-only object was found.
		if (socialType != 0 && bo == null) {
			cl = initSocialView(position);
		}
		else {
			cl = initSimpleView(position, bo);
		}
		
		((ViewPager) container).addView(cl);
		return cl;
	}
	
	private ContentLayout initSocialView(int position) {
		TouchImageView imgDisplay;
		ContentLayout cl;
		
		// skip positions taken by banners to get the social image index
		int offset = 0;
		// The offset counts banner positions below this one, so with looked = [1, 4] position 5
		// shows social image 3 and position 3 shows image 2.
		for (int i = 0; i < looked.size(); i++) {
			if (looked.get(i) < position) {
				offset++;
			}
		}
		BannerObject bo = SocialImages.getImage(position - offset, socialType);
		
		// A bitmap that is present or still being prepared gets an image view. Anything else gets
		// a lines view and a failure report.
		if (bo != null && (bo.banner != null || bo.inPreparing)) {
			imgDisplay = new TouchImageViewX(SwipeApp.getAppContext(), pager);
		}
		else {
			AnalyticsAPI.sendFail("load bitmap", "lines in social ");
			imgDisplay = new TouchLinesView(SwipeApp.getAppContext(), pager);
		}
		
		// Social type 2 uses VKSimpleWindow, and every other type uses SocialLayout.
		if (socialType == 2) {
			cl = new VKSimpleWindow(LockPagerView.getHardInstance().getContext());
		}
		else {
			cl = new SocialLayout(LockPagerView.getHardInstance().getContext());
		}
		imgDisplay.setContent(cl);
		cl.setImageView(imgDisplay);				
		
		imgDisplay.setBanner(bo);
		imagePaths[position] = bo != null ? bo.file : null;
		// Only the first page is resumed at once, and only if the pager view is already resumed.
		if (position == 0 && LockPagerView.getHardInstance().resumed) 
			imgDisplay.onResume();
		
		cl.setTag(position);
		return cl;
	}
	
	private ContentLayout initSimpleView(int position, BannerObject bo) {
		Logger.writefile("init simple view");
		TouchImageView imgDisplay;
		
		// Without a banner-only object, a general banner is fetched. Only banner-only positions go
		// into looked, each at most once, so the social offset counts each banner one time.
		if (bo == null) {
			if (position == 0) {
				bo = BannerObject.getBanner(imagePaths[position], position, true);
			}
			else {
				bo = BannerObject.getBanner(imagePaths[position], position, false);
			}
		}
		else {
			if (!looked.contains(position)) looked.add(position);
		}
		
		if (bo != null && (bo.banner != null || bo.inPreparing)) {
			imgDisplay = new TouchImageView(SwipeApp.getAppContext(), pager);
		}
		else {
			AnalyticsAPI.sendFail("load bitmap", "lines in social");
			imgDisplay = new TouchLinesView(SwipeApp.getAppContext(), pager);
		}
		
		ContentLayout cl = new ContentLayout(LockPagerView.getHardInstance().getContext());
		imgDisplay.setContent(cl);
		imgDisplay.setBanner(bo);
		cl.setImageView(imgDisplay);
	    
	    imagePaths[position] = bo != null ? bo.file : null;
		if (position == 0 && LockPagerView.getHardInstance().resumed) 
			imgDisplay.onResume();		
		
		cl.setTag(position);
		
		// The info view is added only on the first page.
		if (position == 0) {
			cl.setInfoView();
		}
		
		// The liked state is set only on the attached page and only for a banner that is not
		// lookable. If the buttons are of another type, a failure report describes them instead.
		if (attached == position && bo != null && !bo.isLookable) {
			if (cl.simpleButtons instanceof SimpleButtons) {
				((SimpleButtons) cl.simpleButtons).setLiked();
			}
			else {
				if (cl.simpleButtons == null) AnalyticsAPI.sendFail("cast simple buttons", "buttons is null"); 
				else AnalyticsAPI.sendFail("cast simple buttons", cl.simpleButtons.toString());
			}
		}
		
		return cl;
	}
	
	/**
	 * The page is destroyed before it is removed from the pager.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ContentLayout) object).onDestroy();
		((ViewPager) container).removeView((ContentLayout) object);
	}

	public void refresh() {
		// Only the cached file paths are cleared, and looked and the page count stay as they are.
		Arrays.fill(imagePaths, null);
	}

	public void setAttached(int currentItem) {
		attached = currentItem;
	}
}
