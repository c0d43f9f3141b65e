/*
 * A full-screen pager of a post's photos, with one ImageView per URL loaded by Universal Image
 * Loader. While attached, it takes the back key through BackDispatcher. Back or close removes it
 * from the lock screen, shows the lock screen's own pager again and tells the post's window;
 * detaching drops the back listener.
 */
package ru.elvodex.lockfree.uivk;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import ru.elvodex.lockfree.custom.VKSimpleWindow;
import ru.elvodex.lockfree.ui.LockPagerView;
import ru.elvodex.lockfree.util.BackDispatcher;

/**
 * The photos of a VK post, one page each, over the lock screen. Back closes it and gives the lock
 * screen's pager and the post's window back.
 */
public class ExtendedViewPager extends ViewPager {
    private final VKSimpleWindow window;

    public ExtendedViewPager(Context context, final ArrayList<String> urls, VKSimpleWindow window) {
        super(context);
        this.window = window;
        final ImageLoader imageLoader = ImageLoader.getInstance();
        // The shared loader gets the default configuration the first time any gallery needs it.
        if (!imageLoader.isInited()) imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // displayImage fills the view asynchronously, so the page is added before its
                // photo arrives.
                imageLoader.displayImage(urls.get(position), image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and removed on detach, so back only reaches a gallery that is on
        // screen.
        BackDispatcher.addBackListener(this, new BackDispatcher.BackListener() {
            @Override
            public void onBack() {
                close();
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        BackDispatcher.removeListener(this);
    }

    /** Removes the gallery and shows the lock screen's pager again. */
    public void close() {
        // Removing the view detaches it, which also removes its back listener; the window is told
        // last, once the lock screen is restored.
        LockPagerView.getHardInstance().removeView(this);
        LockPagerView.getHardInstance().getPager().setVisibility(View.VISIBLE);
        window.onClosePager();
    }
}
