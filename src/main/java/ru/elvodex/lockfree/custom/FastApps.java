/*
 * Implements a horizontal strip of quick-launch app icons on the lock screen. It holds at most
 * five icons plus a trailing plus button, and an optional ad icon with a separator line at the
 * front. Tapping the plus button slides in a ChooseApps panel that calls addApp back. Swiping an
 * icon left animates it out, returns its package to the panel and saves the list through
 * SharedPrefsAPI. The host calls onBeginShow, onShowing and onClose around each display, so the ad
 * icon is loaded, faded in and later cleared in that order. Both delete animations share one
 * listener and one flag set, so only one removal runs at a time.
 */
package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.ui.TutorialActivity;
import ru.elvodex.lockfree.util.CommonUtils;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

public class FastApps extends LinearLayout implements IWidgets{
	
	/**
	 * Cap on app icons; addApp ignores calls at this count and hides the plus button on reaching
	 * it.
	 */
	private final int maxCount = 5;
	/**
	 * Number of app icons in the row, not counting the plus button, ad icon or line.
	 */
	private int appsCount = 0;
	private float density = 0;
	private int widgetSize = 0;
	
	Animation deleteAnim, deleteNewAppsAnim, scaleAnim;
	private ChooseApps newAppsView;
	
	public ImageView plusView;
	public FastAppClickListener fastAppClickListener;
	ArrayList<ImageView> btns;
	RelativeLayout mainLayout;
	
	/**
	 * Non-null while an icon's delete animation runs; both touch handlers ignore all events until
	 * the deferred removal clears it.
	 */
	View deletingView = null;
	
	ImageView adAppView; 
	
	public static class AdApp {
		public int id;
		public String packageName;
		public Bitmap bmp;
		public String link;
	}
	
	public AdApp adApp;
	
	TutorialActivity tutActivity;
	
	ArrayList<String> appsPackages = new ArrayList<String>();
	
	/**
	 * Returns true for every event so the view keeps receiving MOVE and UP. A leftward drag over
	 * 25 px from the DOWN point starts deletion, e.g. down at x=200, move to 170 gives -30. UP
	 * reports the package with false, and any exception from the listener, including a null one,
	 * is swallowed.
	 */
	private OnTouchListener onAppTouch = new OnTouchListener() {
		int firstX = 0;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (deletingView == null) {
				final String packageName = (String)v.getTag();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					firstX = (int)event.getRawX();
					v.startAnimation(scaleAnim);
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					int curX = (int)event.getRawX();
					if (!fakeMode) {
						if (curX - firstX < -25) {
							deletingView = v;
							for (int i = 0; i < appsPackages.size(); i++) {
								if (packageName.equals(appsPackages.get(i))) {
									appsPackages.remove(i);
								}
							}
							// deleteAnim is shared with the ad icon, which swaps in its own
							// listener, so the app listener is set again before each use.
							deleteAnim.setAnimationListener(deleteListener);
							v.startAnimation(deleteAnim);
							// Detaches the handler so the animating icon cannot start a second
							// delete or click.
							v.setOnTouchListener(null);
						}
					}
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					try {
						fastAppClickListener.onClick(packageName, false);
					} catch (Exception e) {}
				}
			}
			return true;
		}
	};
	
	/**
	 * Same swipe and tap gesture as app icons, but UP reports the ad link with true, and
	 * deletingView is not set.
	 */
	private OnTouchListener onAdAppTouch = new OnTouchListener() {
		int firstX = 0;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (deletingView == null) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					firstX = (int)event.getRawX();
					v.startAnimation(scaleAnim);
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					int curX = (int)event.getRawX();
					if (!fakeMode) {
						if (curX - firstX < -25) {
							deleteAnim.setAnimationListener(deleteAdAppListener);
							v.startAnimation(deleteAnim);
							v.setOnTouchListener(null);
						}
					}
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					try {
						fastAppClickListener.onClick(adApp.link, true);
					} catch (Exception e) {}
				}
			}
			return true;
		}
	};
	
	public void setTutorialActivity(TutorialActivity activity) {
		tutActivity = activity;
	}

	private boolean isDeleting = false;
	public boolean fakeMode = false;
	
	private Animation.AnimationListener deleteAdAppListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationEnd(Animation animation) {
			// Posting defers the view removal to a later pass of the UI thread's queue instead of
			// running it inside the animation callback.
			post(new Runnable() {
				@Override
				public void run() {
					SharedPrefsAPI.deleteAdApp(adApp.id);
					removeView(adAppView);
					removeView(line);
					adApp = null;
					adAppView = null;
					line = null;
					deletingView = null;
				}
			});
		}
	};
	
	/**
	 * Shared by deleteAnim and deleteNewAppsAnim. The end of deleteAnim, with deletingView set,
	 * means an icon was swiped away. The end of deleteNewAppsAnim means the chooser panel finished
	 * sliding out, which also clears isChoosing and isDeleting.
	 */
	private Animation.AnimationListener deleteListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationEnd(Animation animation) {
			// Because the listener is shared, comparing the finished animation with
			// deleteNewAppsAnim separates an icon swipe from the panel slide-out.
			if (deletingView != null && animation != deleteNewAppsAnim) {
				post(new Runnable() {
					@Override
					public void run() {
						removeView(deletingView);
						appsCount--;
						appsPackages.remove((String)deletingView.getTag());
						
						// The count has just dropped from the maximum of 5, so the plus button
						// hidden by addApp comes back.
						if (appsCount == 4) {
							plusView.setVisibility(View.VISIBLE);
							plusView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.app_up));
						}
						
						if (newAppsView != null) {
							newAppsView.addApp((String)deletingView.getTag());
						}
						
						deletingView = null;
						SharedPrefsAPI.setFastApps(appsPackages);
						
						// In the tutorial the first deletion closes the panel and notifies the
						// activity; clearing tutActivity makes that happen once.
						if (tutActivity != null) {
							closeChooseApps();
							tutActivity.onDeleteApp();
							tutActivity = null;
						}
					}
				});
			} else if (newAppsView != null) {
				post(new Runnable() {
					@Override
					public void run() {
						if (newAppsView.getParent() != null)
							mainLayout.removeView(newAppsView);
						isChoosing = false;
						isDeleting = false;
					}
				});
			}
		}
	};
	
	private boolean isChoosing = false;
	
	/**
	 * Toggles the panel: opens it when closed, otherwise starts the slide-out through
	 * closeChooseApps.
	 */
	private OnClickListener onPlus = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!isChoosing) {
				FlurryAgent.logEvent("Try to add widgets");
				isChoosing = true;
				// The plus button is removed here and re-added after the panel attaches, keeping
				// it the last child, which addApp relies on when it inserts before the final
				// child.
				removeView(plusView);
				post(new Runnable() {
					@Override
					public void run() {
						// The panel is built lazily and reused between openings; the tutorial
						// variant takes the activity's density.
						if (newAppsView == null) {
							if (tutActivity == null)
								newAppsView = new ChooseApps(getContext());
							else
								newAppsView = new ChooseApps(getContext(), tutActivity.getFakeDensity());
							newAppsView.setFastApps(FastApps.this);
						}
						if (CommonUtils.checkForUpOffset()) {
							newAppsView.setMarginTop(Images.getStatusBarHeight());
						} else {
							newAppsView.setMarginTop(0);
						}
						mainLayout.addView(newAppsView);
						addView(plusView);
						Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.apps_toright);
						newAppsView.startAnimation(anim);
					}
				});
				// Runs at once, before the posted runnable has added the panel.
				if (tutActivity != null)
					tutActivity.onPlus();
			} else {
				closeChooseApps();
			}
		}
	};
		
	public FastApps(Context context) {
		this(context, null, false);
	}
	
	public void prepareChoosing() {
		if (tutActivity == null)
			newAppsView = new ChooseApps(getContext());
		else
			newAppsView = new ChooseApps(getContext(), tutActivity.getFakeDensity());
		newAppsView.setFastApps(this);
	}
	
	/**
	 * Inserts each icon just before the last child, the plus button. A missing package only prints
	 * the stack trace, so an icon view without an image is still added. The whole list is saved on
	 * every call, including during restore.
	 */
	@Override
	public void addApp(String packageName) {
		if (appsCount == maxCount)
			return;
		
		// Created lazily because initButtons calls this method before the constructor loads the
		// other animations.
		if (deleteNewAppsAnim == null) {
			deleteNewAppsAnim = AnimationUtils.loadAnimation(getContext(), R.anim.apps_toleft);
			deleteNewAppsAnim.setAnimationListener(deleteListener);
		}
		
		ImageView iv = new ImageView(getContext());
		iv.setOnTouchListener(onAppTouch);
		
		PackageManager pm = getContext().getPackageManager();
		iv.setTag(packageName);
		try {
			iv.setImageDrawable(pm.getApplicationIcon(packageName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		LayoutParams lp = new LayoutParams(widgetSize, widgetSize);
		lp.topMargin = (int)(10.0f * density);
		iv.setLayoutParams(lp);
		addView(iv, getChildCount() - 1);
		iv.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.app_up));
		
		appsCount++;
		appsPackages.add(packageName);
		
		SharedPrefsAPI.setFastApps(appsPackages);
		
		if (appsCount == maxCount)
			plusView.setVisibility(View.GONE);
	}
	
	/**
	 * Starts the panel slide-out only when it is attached and not already leaving; isDeleting
	 * blocks a second start until deleteListener clears it.
	 */
	public void closeChooseApps() {
		if (newAppsView != null && newAppsView.getParent() != null && !isDeleting) {
			if (deleteNewAppsAnim == null) {
				deleteNewAppsAnim = AnimationUtils.loadAnimation(getContext(), R.anim.apps_toleft);
				deleteNewAppsAnim.setAnimationListener(deleteListener);
			}
			newAppsView.startAnimation(deleteNewAppsAnim);
			isDeleting = true;
		}
	}
	
	public void setMainLayout(RelativeLayout layout) {
		mainLayout = layout;
	}
	
	/**
	 * fakeMode is assigned before initButtons, which reads it both to skip the plus listener and
	 * to skip restoring saved apps.
	 */
	public FastApps(Context context, AttributeSet attrs, boolean fakeMode) {
		super(context, attrs);
		
		this.fakeMode = fakeMode;
		
		initButtons();
		
		deleteAnim = AnimationUtils.loadAnimation(getContext(), R.anim.delete); 
		scaleAnim = AnimationUtils.loadAnimation(getContext(), R.anim.app_scale);
		deleteAnim.setAnimationListener(deleteListener);
	}
	
	/**
	 * Example with density 2.0: widgetSize is 90 px, the plus button is 90 − 32 = 58 px square
	 * with 16 px top and left margins.
	 */
	private void initButtons() {
		this.setBackgroundColor(getResources().getColor(R.color.transparent));
		
		density = getResources().getDisplayMetrics().density;
		widgetSize = (int)(45.0f * density); 
		
		plusView = new ImageView(getContext());
		plusView.setImageResource(R.drawable.plus);
		
		int plusSize = (int)(widgetSize - 16.0f * density);
		LayoutParams lp = new LayoutParams(plusSize, plusSize); 
		lp.topMargin = (int)(8.0f * density);
		lp.leftMargin = (int)(8.0f * density);
		plusView.setLayoutParams(lp);
		if (!fakeMode)
			plusView.setOnClickListener(onPlus);
		// The plus button is added before restoring apps so each restored icon is inserted ahead
		// of it.
		addView(plusView);
		
		String[] prefs = SharedPrefsAPI.getFastApps();
		if (!fakeMode) {
			// Empty saved entries are skipped; in fakeMode nothing is restored.
			for (int i = 0; i < prefs.length; i++) {
				if (!prefs[i].equals(""))
					addApp(prefs[i]);
			}
		}
	}
	
	/**
	 * Drops the panel entirely so the next plus tap builds a new one; isDeleting is left
	 * unchanged.
	 */
	public void refresh() {
		isChoosing = false;
		if (newAppsView != null) {
			if (newAppsView.getParent() != null)
				mainLayout.removeView(newAppsView);
			newAppsView = null;
		}
	}

	@Override
	public int getCount() {
		return appsCount;
	}

	public void removePlusListener() {
		plusView.setOnClickListener(null);
	}
	
	/**
	 * Separator drawn between the ad icon and the app icons.
	 */
	View line;
	/**
	 * Set by createAdApp and consumed by onShowing so the entry animation plays once per created
	 * ad.
	 */
	private boolean showNow = false;
	
	/* Дисплей, разные анимации */
	
	public void createAdApp(Bitmap bmp, String link) {
		showNow = true;
		adAppView = new ImageView(getContext());
		adAppView.setImageBitmap(bmp);
		
		line = new View(getContext());
		line.setBackgroundColor(0xAAFFFFFF);
		LayoutParams lineLP = new LayoutParams(LayoutParams.FILL_PARENT, (int)(2.0f * density));
		lineLP.topMargin = (int)(8.0f * density);
		line.setLayoutParams(lineLP);
		
		LayoutParams appLP = new LayoutParams(widgetSize, widgetSize);
		adAppView.setLayoutParams(appLP);
		
		line.setVisibility(View.INVISIBLE);
		addView(line, 0);
		adAppView.setVisibility(View.INVISIBLE);
		addView(adAppView, 0);
		
		adAppView.setOnTouchListener(onAdAppTouch);
	}
	
	public void onBeginShow() {
		// With no ad shown, loads one if stored. Otherwise the current ad is replaced when
		// SharedPrefsAPI.isPackageExisted reports true for its package.
		if (adApp == null) {
			adApp = SharedPrefsAPI.getAdApp();
			if (adApp != null) {
				createAdApp(adApp.bmp, adApp.link);
			}
		} else {
			if (SharedPrefsAPI.isPackageExisted(adApp.packageName)) {
				cleanAdApp();
				adApp = SharedPrefsAPI.getAdApp();
				if (adApp != null) {
					createAdApp(adApp.bmp, adApp.link);
				}
			}
		}
	} 
	
	public void onShowing() {
		if (showNow) {
			showNow = false;
			
			// Slides the line in from widgetSize px to the right while the ad icon fades in, both
			// over 300 ms.
			TranslateAnimation tr = new TranslateAnimation(widgetSize, 0, 0, 0);
			tr.setDuration(300);
			line.setAnimation(tr);
			
			AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
			alpha.setDuration(300);
			adAppView.setAnimation(alpha);
			
			adAppView.setVisibility(View.VISIBLE);
			line.setVisibility(View.VISIBLE);
		}
	}
	
	public void onClose() {
		// Clears the ad whenever the counter value returned is a multiple of 3, e.g. at 3, 6, 9.
		if (SharedPrefsAPI.incAppsOpenedCount() % 3 == 0)
			cleanAdApp();
	}
	
	/**
	 * Each step checks for null or a detached view, so it can run with no ad present; the shown
	 * ad's id is passed to lookAdApp before the references are dropped.
	 */
	private void cleanAdApp() {
		if (line != null && line.getParent() != null)
			removeView(line);
		if (adAppView != null && adAppView.getParent() != null)
			removeView(adAppView);
		if (adApp != null)
			SharedPrefsAPI.lookAdApp(adApp.id);
		line = null;
		adApp = null;
	}
}
