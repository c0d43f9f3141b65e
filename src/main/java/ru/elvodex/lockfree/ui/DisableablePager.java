/*
 * A ViewPager whose swiping can be switched off, which scrolls with a fixed-duration scroller and
 * drives the per-page lifecycle of ContentLayout pages found by their Integer position tag. When a
 * drag starts, it pauses the current page and records its position. When scrolling settles on a
 * different page, it counts the swipe, reports a lookable banner on the page just left as looked
 * in the background, and then resumes the image of the settled page. The looked list and the swipe
 * counter are the state shared between that listener and the public accessors.
 */
package ru.elvodex.lockfree.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.flurry.android.FlurryAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import ru.elvodex.lockfree.ads.BannerObject;
import ru.elvodex.lockfree.custom.TouchImageView;
import ru.elvodex.lockfree.util.AnalyticsAPI;
import ru.elvodex.lockfree.util.Constants;
import ru.elvodex.lockfree.util.L;
import ru.elvodex.lockfree.util.ServerAPI;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

public class DisableablePager extends ViewPager {

	/**
	 * Checked by both touch overrides; when false the pager neither scrolls nor intercepts.
	 */
	private boolean isPagingEnabled;
	/**
	 * Page shown when the last drag began; compared at idle to tell a real page change from a drag
	 * that snapped back.
	 */
	private int prevItem = 0;
	
	/**
	 * Positions reached right after a lookable banner was left; each is added once, and
	 * checkLastBanner reports whether the current position is absent.
	 */
	ArrayList<Integer> looked = new ArrayList<Integer>();
	
    public DisableablePager(Context context) {
        super(context);
        isPagingEnabled = true;
        
    	this.setClipChildren(false);
    	setMyScroller();
        
        // Keeps one page on each side attached, so after a one-page swipe the page just left is
        // still found by its tag at idle.
        this.setOffscreenPageLimit(1);
        setOnPageChangeListener(new OnPageChangeListener() {
			public void onPageSelected(int arg0) {
				Log.d("pager", "selected");
			}
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {

					prevItem = getCurrentItem();
					
					// Page views must carry their Integer position as tag; findViewWithTag returns
					// null for a page that is not attached, hence the null checks.
					ContentLayout cl = (ContentLayout)findViewWithTag(getCurrentItem());
					if (cl != null)
						cl.onPause();
				}
				// IDLE also arrives when a drag snaps back to the same page; then only the resume
				// below runs.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					int currentItem = getCurrentItem();

					if (currentItem != prevItem){
						++swipesCount;
						
						
						// Persisted counter, untouched by resetSwipesCount, which clears only the
						// in-memory one.
						SharedPrefsAPI.incSwipesCount();
						// Example: after resetSwipesCount, the first settled change makes this 1
						// and starts the timed Flurry event; later changes only count.
						if (swipesCount == 1) {
							FlurryAgent.logEvent(Constants.getSocialAnal(), true);
						}
						
						ContentLayout cl = ((ContentLayout)findViewWithTag(prevItem));
						if (cl != null) {
							TouchImageView tiv = cl.imageView;
							if (tiv != null) {
								BannerObject bo = tiv.getBanner();
								if (bo != null && bo.isLookable) {
									// The report goes over the network on a background thread, and
									// onPostExecute logs on the UI thread.
									new LookBannerTask().execute(bo);
									AnalyticsAPI.sendEvent("Dummy Look Banner", bo.name, null, null);
									BannerObject.isWaiting = false;
									// Keyed by the new position, so the have-banner flag is
									// cleared only the first time that position follows a looked
									// banner.
									if (!looked.contains(currentItem)) {
										SharedPrefsAPI.setHaveBanner(false);
										looked.add(currentItem);
									} 
									
									// Records the persisted swipe total at which the last banner
									// was looked at.
									SharedPrefsAPI.setAdSwipesCount(SharedPrefsAPI.getSwipesCount());
								} 
							}
						} else
							AnalyticsAPI.sendFail("change page", "cl prev = null " + prevItem + " " + getCurrentItem());
					} 
					
					// Runs on every idle, whether or not the page changed, resuming the image of
					// whichever page is now shown.
					ContentLayout cl = (ContentLayout)findViewWithTag(getCurrentItem());
					if (cl != null) {
						TouchImageView iv = cl.imageView;
						if (iv != null) {
							iv.onResume();
						}
					} else 
						AnalyticsAPI.sendFail("change page", "cl cur = null " + prevItem + " " + getCurrentItem());

				}
			}
		});
    }
    
    /**
     * Sends a non-click banner report with the banner's id, then logs a Look banner event carrying
     * Is clicked=false.
     */
    private class LookBannerTask extends AsyncTask<BannerObject, Void, String> {

		@Override
		protected String doInBackground(BannerObject... params) {
			return ServerAPI.clickBanner(params[0].bannerID, false);
		}
		
		@Override
		protected void onPostExecute(String resp) {
			// flurryMap is one instance field reused by every task; the entry is overwritten with
			// the same value each time.
			flurryMap.put("Is clicked", "false");
			FlurryAgent.logEvent("Look banner" , flurryMap);
			resp.equals("true");
		}
    	
    }
    
    /**
     * Reflectively replaces ViewPager's private mScroller with MyScroller; if the field cannot be
     * found or set, the trace is printed and the default scroller stays.
     */
    private void setMyScroller() {
        try {
            Class<?> viewpager = ViewPager.class;
            Field scroller = viewpager.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new MyScroller(getContext()));
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
 

    /**
     * Page changes since construction or the last resetSwipesCount; only the idle handler
     * increments it.
     */
    private int swipesCount = 0;

    public void resetSwipesCount() {
    	swipesCount = 0;
    }
    
    public int getSwipesCount() {
    	return swipesCount;
    }

    /**
     * Forwards resume to the current page only; a page that is not found is ignored.
     */
    public void onResume() {
    	ContentLayout v = (ContentLayout)findViewWithTag(getCurrentItem());
		if (v != null)
			v.onResume();
    }
    
    /**
     * Mirrors onResume; the page listener also pauses the current page at each drag start.
     */
    public void onPause() {
    	ContentLayout v = (ContentLayout)findViewWithTag(getCurrentItem());
		if (v != null)
			v.onPause();
    }
  
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.isPagingEnabled) {
            return super.onTouchEvent(event);
        }
       
        return false;
    }

    /**
     * While enabled, these two exceptions from the base interception are swallowed and reported as
     * not intercepting, so the event goes on to the child.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.isPagingEnabled) {
        	boolean result = false;
        	try {
        		result = super.onInterceptTouchEvent(event);
        	} catch (IllegalArgumentException e) {} 
        	catch (IndexOutOfBoundsException e2) {}
            return result;
        }
       
        return false;
    }
 
    public void setPagingEnabled(boolean b) {
    	L.d("myLogs", "setEnabling " + b);
        this.isPagingEnabled = b;
    }
    
    /**
     * Expects the current page to be attached and to hold an image view, since the chained calls
     * do no null checks, unlike getCurrentView.
     */
    public BannerObject getCurrentBanner() {
    	return ((ContentLayout)findViewWithTag(getCurrentItem())).imageView.getBanner();
    }
    
    public ContentLayout getCurrentView() {
    	return (ContentLayout)findViewWithTag(getCurrentItem());
    }
    
    public boolean checkLastBanner() {
    	return !looked.contains(getCurrentItem());
    }
    
    private HashMap<String, String> flurryMap = new HashMap<String, String>();
    
    public class MyScroller extends Scroller {

        /**
         * The decelerate interpolator makes each settle slow down toward its end.
         */
        public MyScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        // Page scroll always lasts a fixed 300 ms regardless of requested duration
        @Override
        public void startScroll(final int startX, final int startY, final int dx, final int dy, final int duration) {
            super.startScroll(startX, startY, dx, dy, 300);
        }
    }

}
