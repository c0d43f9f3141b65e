/*
 * ViewPager that reports user swipes to TutorialActivity and can have touch paging switched off.
 * The scroll-state listener records the page when a drag starts, calls tutorial.onUp when the
 * pager settles while on a different page, and when it comes to rest on a different page
 * increments swipesCount and passes it to tutorial.onChangeScreen.
 */
package ru.elvodex.lockfree.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;

public class TutorialPager extends ViewPager {
	
	/**
	 * When false, both touch methods return false, so the pager neither scrolls nor takes events
	 * from its children.
	 */
	private boolean isPagingEnabled = true;
    int swipesCount = 0;
	private int prevItem = 0;
	private TutorialActivity tutorial;
	
	public TutorialPager(Context context, TutorialActivity tutorial) {
		super(context);
		this.tutorial = tutorial;

		this.setOffscreenPageLimit(1);

		this.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                Log.d("pager", "selected");
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    prevItem = TutorialPager.this.getCurrentItem();
                }

                if (state == ViewPager.SCROLL_STATE_SETTLING &&
                        (prevItem != TutorialPager.this.getCurrentItem())) {
                    TutorialPager.this.tutorial.onUp();
                }

                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (TutorialPager.this.getCurrentItem() != prevItem) {
                        swipesCount++;
                        TutorialPager.this.tutorial.onChangeScreen(swipesCount);
                    }
                }
            }
        });
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.isPagingEnabled) {
	       return super.onTouchEvent(event);
	    }

	    return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
	    if (this.isPagingEnabled) {
	        return super.onInterceptTouchEvent(event);
	    }

	    return false;
	}

	public void setPagingEnabled(boolean b) {
	    this.isPagingEnabled = b;
	}
}
