/*
 * Supplies one full-screen image per ready wallpaper to the tutorial pager. Each image is loaded
 * by name as its page is created, and its view is removed when the pager drops the page.
 */
package ru.elvodex.lockfree.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

/**
 * Pages of the tutorial's phone screen: the bundled wallpapers that Images.prepare saved as
 * a1, a2, ...
 */
public class TutorialImageAdapter extends PagerAdapter {

    private TutorialPager pager;

    public TutorialImageAdapter(TutorialPager pager) {
        this.pager = pager;
    }

    @Override
    public int getCount() {
        return SharedPrefsAPI.getReadyCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its ImageView itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView iv = new ImageView(pager.getContext());
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Names count from 1: position 0 loads a1, and position 2 loads a3.
        iv.setImageBitmap(Images.loadBitmap("a" + (position + 1)));
        container.addView(iv);
        return iv;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
