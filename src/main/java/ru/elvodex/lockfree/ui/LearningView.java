/*
 * A three-step gesture tutorial laid over LockPagerView, where each step shows one layout and one
 * GestListener: swipe up, then down, then sideways. A touch listener feeds every move to the
 * current listener. On release after any qualifying move it calls changeView, which fades the old
 * layout out and the next one in. After the third step the view removes itself from lockScreen
 * once the fade ends.
 */
package ru.elvodex.lockfree.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.custom.MyToast;

public class LearningView extends RelativeLayout {

	View learnView;
	int currentView = 0;
	LockPagerView lockScreen;
	
	/**
	 * Display density, so gesture thresholds are in dp rather than pixels.
	 */
	float density;
	
	GestListener currentListener;
	
	Button nextBtn;
	
	public LearningView(Context context, LockPagerView lockScreen) {
		super(context);
		this.lockScreen = lockScreen;
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		this.density  = metrics.density; 
		
		this.setClipChildren(false);
		
		setBackgroundResource(R.color.transblack);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		RelativeLayout.LayoutParams lp1 = new  RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.learnView = inflater.inflate(R.layout.lock_learn1, this, false); 
		
		learnView.setLayoutParams(lp1);
		currentListener = new UpListener();
		
		this.setOnTouchListener(new OnTouchListener() {
			
			// ORed over the moves of a touch, so one qualifying move is enough even if the finger
			// slows afterwards; cleared only after a step change.
			boolean flag = false;
			
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (currentListener != null)
						currentListener.begin(e.getRawX(), e.getRawY());
					break;
				case MotionEvent.ACTION_MOVE:
					if (currentListener != null)
						flag |= currentListener.listen(e.getRawX(), e.getRawY());
					break;
				case MotionEvent.ACTION_UP:
					if (flag) {
						changeView();
						flag = false;
					}
					break;
				}
				// Consumes every touch, so nothing under the overlay reacts while it is shown.
				return true;
			}
		});
		

		
		addView(learnView);
	}
	
	private interface GestListener {
		public void begin(float x, float y);
		public boolean listen(float x, float y);
	}
	
	private class UpListener implements GestListener {
	
		private long lastTime;
		public float lastX;
		public float lastY;
		
		@Override
		public boolean listen(float x, float y) {
			float sx = lastX - x;
			float sy = lastY - y;
			float t = System.currentTimeMillis() - lastTime;
			// Distance and time are measured from the down point: the upward distance must exceed
			// 0.2 dp per elapsed ms, 80 dp, and twice the sideways drift. Example at density 2,
			// 200 ms after down: 170 px up with 20 px sideways passes (over 80, 160 and 40), while
			// 100 px up fails the 160 px bound.
			return sy > t * 0.2 * density && sy > 80 * density && sy > 2 * Math.abs(sx);
		}

		@Override
		public void begin(float x, float y) {
			lastX = x;
			lastY = y;
			lastTime = System.currentTimeMillis();
		}
	}
	
	private class DownListener  implements GestListener {
		
		private long lastTime;
		public float lastX;
		public float lastY;
		
		@Override
		public boolean listen(float x, float y) {
			float sx = x - lastX;
			float sy = y - lastY;
			float t = System.currentTimeMillis() - lastTime;
			// Same rules as UpListener with the sign flipped, so only downward movement counts.
			return sy > t * 0.2 * density && sy > 80 * density && sy > 2 * Math.abs(sx);
		}

		@Override
		public void begin(float x, float y) {
			lastX = x;
			lastY = y;
			lastTime = System.currentTimeMillis();
		}
	}
	
	private class SideListener  implements GestListener {
		
		private long lastTime;
		public float lastX;
		public float lastY;
		
		@Override
		public boolean listen(float x, float y) {
			float sx =  Math.abs(x - lastX);
			float sy = Math.abs(y - lastY);
			float t = System.currentTimeMillis() - lastTime;
			// Both axes use absolute values, so a swipe in either horizontal direction counts.
			return sx > t * 0.2 * density && sx > 80 * density && sx > 2 * sy;
		}

		@Override
		public void begin(float x, float y) {
			lastX = x;
			lastY = y;
			lastTime = System.currentTimeMillis();
		}
	}
	
	private void changeView() {
		++currentView;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
		
		AlphaAnimation al1 = new AlphaAnimation(1, 0);
		al1.setDuration(500);
		// Fill-after keeps the old layout invisible; it is faded, not removed, and stays a child.
		al1.setFillEnabled(true);
		al1.setFillAfter(true);
		
		// After the third gesture the overlay removes itself from lockScreen when this fade ends,
		// showing a toast first if Images.isUpdating is set.
		if (currentView  == 3) {
			al1.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation arg0) {}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					if (Images.isUpdating) {
						MyToast.show(lockScreen, "Идет обновление обоев");
					}
					lockScreen.removeView(LearningView.this);
				}
			});
		} 
		learnView.startAnimation(al1);
		switch (currentView)  {
		case 1: learnView = inflater.inflate(R.layout.lock_learn2, this, false);
				currentListener = new DownListener();
				break;
		case 2: learnView = inflater.inflate(R.layout.lock_learn3, this, false);
				currentListener = new SideListener();
				break;
		// From step 3 on there is no listener, so further touches can no longer advance.
		default: currentListener = null;
		}
		if (currentView != 3) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			learnView.setLayoutParams(lp);
			AlphaAnimation ta = new AlphaAnimation(0, 1);
			ta.setDuration(500);
			addView(learnView);
			learnView.startAnimation(ta);
		}
	}
	
}
