/*
 * Runs a scripted first-run tutorial that draws a scaled phone mockup and walks the user through
 * swiping photos, opening and closing the quick-app column, the photo action buttons, and a final
 * swipe-up unlock. onCreate builds the whole view tree, and the Begin button slides the phone into
 * view. From then on, each stage swaps the touch listener on bannerSV, the text in textBig and the
 * looping green arrow hint, so the stages must run in the scripted order. Progress comes from
 * onChangeScreen, from the public callbacks, from the count field and from the topWidgetsOpened
 * flag. The tutorial ends in unlock, which starts MainActivity and finishes this activity.
 */
package ru.elvodex.lockfree.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import android.widget.ViewSwitcher.ViewFactory;

import com.flurry.android.FlurryAgent;

import java.util.List;
import java.util.Timer;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.custom.FastApps;
import ru.elvodex.lockfree.custom.SwipeWidgets;
import ru.elvodex.lockfree.custom.TextViewPlus;
import ru.elvodex.lockfree.util.CommonUtils;
import ru.elvodex.lockfree.util.LockDateFormatter;
import ru.elvodex.lockfree.util.SharedPrefsAPI;
import ru.elvodex.lockfree.util.SharedPrefsAPI.SwipePrefs;

public class TutorialActivity extends Activity{
	/**
	 * Pager shown on the mock phone screen; its touch listener is replaced at each stage so the
	 * same swipe means something different.
	 */
	private TutorialPager bannerSV;
	RelativeLayout phone;
	private final int phoneHeight = 654;
	/**
	 * Width in px of the mock screen inside the phone frame; onCreate replaces the initial value
	 * with bw minus the two side insets.
	 */
	private int phoneWidth = 340;
	private int neededSideMargin = 15;
	/**
	 * Height of the text strip above the phone and the phone's starting top margin; onCreate
	 * recomputes it from phoneBottom.
	 */
	private int neededUpMargin = 100;
	/**
	 * Frame insets in px between the edge of the phone image and its screen; all are set once in
	 * onCreate.
	 */
	private int phoneLeft = 0;
	private int phoneRight = 0;
	private int phoneTop = 0;
	private int phoneBottom = 0;
	private float density = 0;
	private Point displaySize;
	/**
	 * Size of the phone bitmap, first in image pixels and after onCreate multiplied by scale.
	 */
	private float bw, bh;
	RelativeLayout.LayoutParams phoneParams;
	RelativeLayout phoneDisplay;
	TextSwitcher textBig;
	RelativeLayout scene;
	RelativeLayout.LayoutParams sceneParams;
	RelativeLayout.LayoutParams phoneDisplayParams;
	float scale;
	RelativeLayout btnBackL;
	private Button beginButton;
	private FastApps widgets;
	private int arrowWidth;
	private Button widgetsArrow;
	private SwipeWidgets swipeWidgets;
	private LinearLayout widgetsLayout;

	private ImageView backPager;
	ImageView logoView;
	TextView titleView;

	int windowHeight;

	ImageView greenArrowView;
	ImageView greenCircleView;
	ImageView infoCircleView;
	
	/**
	 * Final stage, reached after the third action button: it moves the prompt into the phone under
	 * the hint circle, slides the phone back down and arms the swipe-up-to-unlock gesture.
	 */
	private OnClickListener onContinue = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			FlurryAgent.logEvent("Tutored using mini widgets");
			swipeWidgets.removeHighlight();
			textBig.setText("");
			textBig.setText(SwipeApp.getAppContext().getResources().getString(R.string.for_unlock_swipe_up));
			
			// textBig is detached from scene before being added to phone, because a view can have
			// only one parent.
			scene.removeView(btnBackL);
			scene.removeView(textBig);
			RelativeLayout.LayoutParams newTLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			newTLP.addRule(RelativeLayout.BELOW, ID_ARROW);
			textBig.setLayoutParams(newTLP);
			phone.addView(textBig);

			// onDeleteApp left topMargin at -2 × neededUpMargin; setting it to 0 moves the layout
			// down by that amount, so the animation starts 2 × neededUpMargin higher and the phone
			// seems to glide down from where it was.
			TranslateAnimation animation = new TranslateAnimation(0, 0, -neededUpMargin*2, 0);
			RelativeLayout.LayoutParams plp = (RelativeLayout.LayoutParams) phone.getLayoutParams();
			plp.topMargin = 0;
			animation.setDuration(500);
			phone.startAnimation(animation);

			closeWidgets();


			// From here, a long enough upward swipe on the pager unlocks.
			bannerSV.setOnTouchListener(bannerTouch);
			greenArrowView.setImageResource(R.drawable.tut_arrow_up);
			RelativeLayout.LayoutParams alp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			alp.addRule(RelativeLayout.ABOVE, ID_ARROW);
			alp.addRule(RelativeLayout.ALIGN_LEFT, ID_ARROW);
			greenArrowView.setLayoutParams(alp);
			RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			clp.addRule(RelativeLayout.CENTER_IN_PARENT);
			greenCircleView.setLayoutParams(clp);
			phone.addView(greenCircleView);
			phone.addView(greenArrowView);

			// The hint loops because the end callback hides the arrow and starts the same
			// animation again; fill-after keeps the last frame until then.
			arrowAnim = AnimationUtils.loadAnimation(TutorialActivity.this, R.anim.alpha_arrow_up);
			arrowAnim.setFillEnabled(true); arrowAnim.setFillAfter(true);
			arrowAnim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					greenArrowView.setVisibility(View.INVISIBLE);
					greenArrowView.startAnimation(arrowAnim);
				}
			});
			greenArrowView.startAnimation(arrowAnim);
		}
	};
	
	/**
	 * Step counter for onNext: 0 and 1 highlight the next action button, 2 runs onContinue; each
	 * call increments it, so calls after the third do nothing.
	 */
	public int count = 0;

	/**
	 * Advanced by the Continue button and by the mini-widget buttons, which each pass only at
	 * their own count value.
	 */
	private OnClickListener onNext = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if(count == 0){textBig.setText(SwipeApp.getAppContext().getResources().getString(R.string.are_you_like_photo));
			swipeWidgets.highLight(phoneDisplay, (int) (density * 20), 1);}
			if(count ==1){textBig.setText(SwipeApp.getAppContext().getResources().getString(R.string.attach_photos));
			swipeWidgets.highLight(phoneDisplay, (int) (density * 20), 2);
			beginButton.setText(SwipeApp.getAppContext().getResources().getString(R.string.next));}
			// At count 2 the final stage starts; the null view is never read by onContinue.
			if(count ==2){onContinue.onClick(null);}
			count++;
		}
	};
	private Animation.AnimationListener closeWidgetsListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)  widgetsLayout.getLayoutParams();

			TranslateAnimation tranimation;
			tranimation = new TranslateAnimation(arrowWidth, 0, 0, 0);

			lp.leftMargin = phoneWidth - arrowWidth;
			widgetsLayout.setLayoutParams(lp);

			tranimation.setDuration(300);
			tranimation.setFillAfter(false);
			widgetsLayout.startAnimation(tranimation);
		}
	};
	private boolean widgetsOpened = false;
	private OnTouchListener onArrowTouch = new OnTouchListener() {

		private int offset = 0;
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) widgetsLayout.getLayoutParams();

			int x_cord = (int) event.getRawX();
			int arrowX = arrowParams.leftMargin;

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				offset = x_cord-arrowX;
				break;

			case MotionEvent.ACTION_UP:
				widgetsArrow.setOnTouchListener(null);
				x_cord = x_cord - offset;
				if(widgetsOpened){
					closeWidgets();
					widgets.closeChooseApps(); widgetsOpened = false;
					break;
				}
				widgetsOpened = true;
				if(x_cord > phoneWidth - arrowWidth * 2){
					openWidgets();
				}else{
					openMiniWidgets();
				}
				infoCircleView.clearAnimation(); phone.removeView(infoCircleView);
				textBig.setText("Нажми на плюсик, чтобы добавить приложение");
				break;

			case MotionEvent.ACTION_MOVE:
				x_cord = x_cord - offset;

				x_cord = Math.min(phoneWidth-arrowWidth, x_cord);
				x_cord = Math.max(phoneWidth-arrowWidth*2, x_cord);


				arrowParams.leftMargin = x_cord;
				widgetsLayout.setLayoutParams(arrowParams);
				break;
			}
			return true;
		}
	};

	/**
	 * Builds the two TextViews that the TextSwitcher alternates between when its text changes.
	 */
	public ViewFactory textBigFactory = new ViewSwitcher.ViewFactory() {

		public View makeView() {

			TextView t = new TextViewPlus(TutorialActivity.this);
			t.setShadowLayer(1, 1, 1, Color.BLACK);
			t.setPadding((int) (density * 6), 0, (int) (density * 6), 0);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			t.setLayoutParams(lp);
			t.setHeight(200);
			t.setGravity(Gravity.CENTER);
			// 1.2 × 20 = 24, read in sp by the one-argument setTextSize.
			t.setTextSize((int) (1.2f * 20));
			t.setTextColor(Color.WHITE);

			return t;
		}
	};

	/**
	 * Last-stage gesture: records the y where the finger went down and compares it on release.
	 */
	private OnTouchListener bannerTouch = new OnTouchListener() {
		float beginY = 0;
		float preY = 0;

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:

				beginY = event.getRawY();

				break;

			case MotionEvent.ACTION_UP:

				// Подняли палец
				if (beginY - event.getRawY() > 80 * density) {			//проводить и отпускать пальцем
					// Reached only when the finger lifted more than 80 dp above where it went
					// down, e.g. more than 160 px with density 2; smaller swipes are ignored.
					phone.removeView(greenCircleView);
					phone.removeView(textBig);
					// The listener is removed before the animation is cleared so the end callback
					// cannot restart the hint.
					arrowAnim.setAnimationListener(null); greenArrowView.clearAnimation();
					phone.removeView(greenArrowView);
					unlock();
				}
				break;

			}
			return true;
		}
	};
	/**
	 * Stage after the apps are added: a downward swipe of more than 80 dp opens the top app
	 * column.
	 */
	private View.OnTouchListener bannerTouchDown = new OnTouchListener() {

		float beginY = 0;
		float preY = 0;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				beginY = event.getRawY();

				break;

			case MotionEvent.ACTION_UP:

				// Negative difference means the finger ended lower; with density 2 it must move
				// down over 160 px.
				if (beginY - event.getRawY() < -80 * density) {

					openTopWidgets();
					// The next upward swipe is now handled by bannerTouchUp, so this step cannot
					// fire twice.
					bannerSV.setOnTouchListener(bannerTouchUp);
					textBig.setText(SwipeApp.getAppContext().getResources().getString(R.string.for_close_swipe_up));
					
					greenArrowView.setImageResource(R.drawable.tut_arrow_up);
					RelativeLayout.LayoutParams alp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					alp.addRule(RelativeLayout.ABOVE, ID_ARROW);
					alp.addRule(RelativeLayout.ALIGN_LEFT, ID_ARROW);
					greenArrowView.setLayoutParams(alp);
					RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					clp.addRule(RelativeLayout.CENTER_IN_PARENT);
					greenCircleView.setLayoutParams(clp);

					arrowAnim = AnimationUtils.loadAnimation(TutorialActivity.this, R.anim.alpha_arrow_up);
					arrowAnim.setFillEnabled(true); arrowAnim.setFillAfter(true);
					arrowAnim.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							greenArrowView.setVisibility(View.INVISIBLE);
							greenArrowView.startAnimation(arrowAnim);
						}
					});
					greenArrowView.startAnimation(arrowAnim);
				}
				break;

			}
			return true;
		}

	};

	/**
	 * Closes the top app column with an upward swipe of over 80 dp and moves on to the mini-widget
	 * stage.
	 */
	private OnTouchListener bannerTouchUp = new OnTouchListener() {

		float beginY = 0;
		float preY = 0;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				beginY = event.getRawY();

				break;

			case MotionEvent.ACTION_UP:

				// Подняли палец
				if (beginY - event.getRawY() > 80 * density) {

					// The listener is removed first so further swipes do nothing until onContinue
					// arms bannerTouch.
					bannerSV.setOnTouchListener(null);
					closeTopWidgets(true);
					openMiniWidgets();
					onDeleteApp();
					phone.removeView(greenCircleView);
					phone.removeView(greenArrowView);
				}
				

				break;

			}
			return true;
		}
	};

	public boolean topWidgetsOpened = false;
	/**
	 * Returns 0.8 × the real density, e.g. 1.6 on a density-2 screen.
	 */
	public float getFakeDensity(){
		return density * 0.8f;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Needs to be read first; almost every size below multiplies a dp value by it.
		density = getResources().getDisplayMetrics().density;
		logoView = new ImageView(this);
		logoView.setImageResource(R.drawable.logo_swipe);

		// statusOn is kept false while the tutorial runs; onCloseApps and onDestroy set it back to
		// true.
		SwipePrefs prefs = SharedPrefsAPI.getPrefs();
		prefs.statusOn = false;
		SharedPrefsAPI.savePrefs(prefs);

		neededSideMargin = (int) (30*density);

		scene = new RelativeLayout(this);
		sceneParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		scene.setLayoutParams(sceneParams);
		setContentView(scene);

		btnBackL = new RelativeLayout(this);
		// Bottom bar 100 dp high holding the Begin/Continue button over a translucent backing
		// view.
		RelativeLayout.LayoutParams btnBackLLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(100 * density));
		btnBackLLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		btnBackL.setLayoutParams(btnBackLLP);

		View btnBack = new View(this);
		RelativeLayout.LayoutParams btnBackLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		btnBack.setBackgroundResource(R.color.transblack);
		btnBack.setLayoutParams(btnBackLP);

		// Id 2000 lets onDeleteApp place textBig above this bar.
		btnBackL.setId(2000);
		btnBackL.addView(btnBack);


		ImageView phoneIV = new ImageView(this);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tut_phone);

		bw = bmp.getWidth();
		bh = bmp.getHeight();
		displaySize = CommonUtils.getWindowSize();

		// Scales the phone image so its height fills the window minus the status bar, e.g. (1920 −
		// 50) / 935 = 2.
		scale = (displaySize.y-Images.getStatusBarHeight())/bh;
		bw = bw * scale; bh = bh * scale;

		// Bezel insets of the phone image, in dp scaled by density and scale. With density 2 and
		// scale 2: left and right 80, top 248, bottom 232 px.
		phoneLeft = (int) (density*20 * scale);
		phoneRight = (int) (density*20 * scale);
		phoneTop = (int) (density*62 * scale);
		phoneBottom = (int) (density*58 * scale);

		// With the phoneBottom of 232 px and density 2 from the example above, this gives 232 +
		// 120 = 352 px.
		neededUpMargin = (int) (phoneBottom+60*density);

		beginButton = new Button(this);
		beginButton.setPadding((int)(10*density), (int)(5*density), (int)(10*density), (int)(5*density));
		beginButton.setText(SwipeApp.getAppContext().getResources()
				.getString(R.string.begin2));
		// Button is 60% of the window width, e.g. 648 px on a 1080 px wide window.
		RelativeLayout.LayoutParams buttonLP = new RelativeLayout.LayoutParams((int)(displaySize.x * 0.6f), RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		beginButton.setLayoutParams(buttonLP);
		beginButton.setTextSize(26f);
		beginButton.setGravity(Gravity.CENTER);
		beginButton.setTextColor(Color.WHITE);
		beginButton.setBackgroundResource(R.drawable.green_btn);
		RelativeLayout.LayoutParams logoLP = new RelativeLayout.LayoutParams((int)(displaySize.x * 0.6f), (int)(displaySize.x * 0.6f));
		logoLP.topMargin = (int) (displaySize.x * 0.1f);
		logoLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		logoView.setLayoutParams(logoLP);
		logoView.setId(ID_LOGO);
		// Begin hides the intro (logo, title, bar) and reveals the phone with a slide-up.
		beginButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View p1) {
				FlurryAgent.logEvent("Begin Tutorial");
				backTimer.cancel();
				scene.removeView(logoView);
				// The phone starts displaySize.y − neededUpMargin lower than its layout spot,
				// which puts it just below the window bottom, and rises into place in 500 ms.
				TranslateAnimation animation = new TranslateAnimation(0, 0, displaySize.y - neededUpMargin, 0);
				animation.setDuration(500);
				phone.setVisibility(View.VISIBLE);

				scene.removeView(btnBackL);
				scene.removeView(titleView);
				phone.startAnimation(animation);
				textBig.setText(SwipeApp.getAppContext().getResources()
					.getString(R.string.change_photos_in_lockscreen));
			}
		});

		phone = new RelativeLayout(this);
		phone.setId(200);
		// The phone view is the scaled bitmap size and gets id 200, which onDeleteApp uses to
		// place text below it.
		phoneParams = new RelativeLayout.LayoutParams((int)bw, (int)bh);
		phoneParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		phoneParams.topMargin = neededUpMargin;
		// The negative bottom margin offsets the top margin, so pushing the phone down leaves room
		// above it without shrinking it.
		phoneParams.bottomMargin =	- neededUpMargin;
		phone.setLayoutParams(phoneParams);

		backPager = new ImageView(this);
		backPager.setScaleType(ScaleType.CENTER_CROP);
		
		View backOver = new View(this);
		// A semi-transparent black overlay darkens the background photo behind the text.
		backOver.setBackgroundColor(0x55000000);
		RelativeLayout.LayoutParams backLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		backOver.setLayoutParams(backLP);
		backPager.setLayoutParams(backLP);
		backPager.setImageBitmap(Images.loadBitmap("a3"));
		
		
		titleView = new TextViewPlus(this);
		titleView.setShadowLayer(1, 1, 1, Color.BLACK);
		titleView.setTextSize((int) (1.2f * 20));
		titleView.setGravity(Gravity.CENTER);
		titleView.setTextColor(Color.WHITE);
		titleView.setText(SwipeApp.getAppContext().getResources()
				.getString(R.string.more_than_million));
		RelativeLayout.LayoutParams titleLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleLP.topMargin = (int) (10 * density);
		titleLP.addRule(RelativeLayout.BELOW, ID_LOGO);
		titleView.setPadding((int)(10*density), 0, (int)(10*density), 0);
		titleView.setGravity(Gravity.CENTER);
		titleView.setLayoutParams(titleLP);

		
		
		scene.addView(backPager);
		scene.addView(backOver);
		scene.addView(logoView);
		scene.addView(titleView);
		scene.addView(phone);
		scene.addView(btnBackL);
		btnBackL.addView(beginButton);
		// Kept invisible but laid out until Begin is pressed, so sizes and hint positions are
		// ready.
		phone.setVisibility(View.INVISIBLE);

		bannerSV = new TutorialPager(this, this);
		bannerSV.setAdapter(new TutorialImageAdapter(bannerSV));


		// Screen area width, e.g. scaled bitmap width 680 minus 80 + 80 gives 520 px.
		phoneWidth = (int) (bw-phoneLeft-phoneRight);

		phoneDisplay = new RelativeLayout(this);
		// Screen area height, the scaled height minus the top and bottom insets; the widget
		// animations move by a quarter of it.
		windowHeight = (int) (bh-phoneTop-phoneBottom);
		RelativeLayout.LayoutParams displayLP = new RelativeLayout.LayoutParams(phoneWidth, (int)(bh-phoneTop-phoneBottom));
		displayLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		displayLP.topMargin = phoneTop;
		phoneDisplay.setLayoutParams(displayLP);
		phone.addView(phoneDisplay);

		RelativeLayout.LayoutParams bannerLP = new RelativeLayout.LayoutParams(phoneWidth, (int)(bh-phoneTop-phoneBottom));
		bannerLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bannerSV.setLayoutParams(bannerLP);
		phoneDisplay.addView(bannerSV);

		RelativeLayout.LayoutParams phoneIVLP = new RelativeLayout.LayoutParams((int)(bw),(int)(bh));
		phoneIV.setLayoutParams(phoneIVLP);
		phoneIV.setScaleType(ScaleType.FIT_CENTER);
		phoneIV.setAdjustViewBounds(true);
		phoneIV.setImageBitmap(bmp);

		// Turned off so animated children can draw outside their bounds while they slide in or
		// out.
		scene.setClipChildren(false);

		// Added after phoneDisplay so the frame image draws over the edges of the mock screen.
		phone.addView(phoneIV);
		
		TextView clockTV = new TextView(this);
		clockTV.setId(150);
		
		RelativeLayout.LayoutParams clockLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		clockLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		clockLP.topMargin = (int) (20*density);
		clockTV.setLayoutParams(clockLP);
		// The clock shows a fixed time; only the date below is generated.
		clockTV.setText("19:41");
		clockTV.setTypeface(Typeface.createFromAsset(getAssets(),
				"font_roboto_thin.ttf"));
		// The unit is pixels, so the size is 1/12 of the window height, e.g.
		// 1920 / 12 = 160 px.
		clockTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, displaySize.y / 12);
		clockTV.setTextColor(Color.WHITE);
		clockTV.setShadowLayer(1.2f, 1.2f, 1.2f, Color.BLACK);
		phoneDisplay.addView(clockTV);

		TextView dateTV = new TextView(this);
		RelativeLayout.LayoutParams dateLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		dateLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		dateLP.addRule(RelativeLayout.BELOW, 150);
		// The negative margin pulls the date up under the clock's font padding.
		dateLP.topMargin = (int) (-10*density);
		dateTV.setShadowLayer(1.2f, 1.2f, 1.2f, Color.BLACK);
		dateTV.setLayoutParams(dateLP);
		dateTV.setText(LockDateFormatter.getDateString());
		dateTV.setTypeface(Typeface.createFromAsset(getAssets(),
				"font_roboto_thin.ttf"), Typeface.BOLD);
		dateTV.setTextColor(Color.WHITE);
		// Pixel size of 1/50 of the window height, e.g. 1920 / 50 = 38 px.
		dateTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, displaySize.y / 50);
		phoneDisplay.addView(dateTV);

		
		// Both need the phone, displaySize and the margins computed above, and the text switcher
		// must be added to scene last so it draws on top.
		initArrow();
		initText();

	}

	private void initText() {

		// Switcher for the stage prompts, using fade animations on each text change.
		textBig = new TextSwitcher(this);
		textBig.setId(152);
		scene.addView(textBig);

		Animation in = AnimationUtils.loadAnimation(this,
				R.anim.delayed_fade_in);
		Animation out = AnimationUtils.loadAnimation(this,
				R.anim.delayed_fade_out);

		textBig.setInAnimation(in);
		textBig.setOutAnimation(out);

		textBig.setFactory(textBigFactory);
		// Height equal to neededUpMargin, with no vertical rule, so it fills the strip above the
		// phone's starting position.
		RelativeLayout.LayoutParams tbLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, neededUpMargin);
		tbLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textBig.setLayoutParams(tbLP);

	}

	/**
	 * Stage callback: step 1 removes the first hint after a swipe; step 2 ends photo swiping and
	 * sets up the quick-app stage. Other values do nothing.
	 */
	public void onChangeScreen(int step){
		if(step==1){
			phone.removeView(greenCircleView);
			// The listener is removed before clearing so the looping hint stops for good.
			arrowAnim.setAnimationListener(null); greenArrowView.clearAnimation();
			phone.removeView(greenArrowView);
			textBig.setText(SwipeApp.getAppContext().getResources().getString(R.string.good_do_again));
		}

		if(step==2){
			PackageManager pm =	SwipeApp.getAppContext().getPackageManager();
			
			FlurryAgent.logEvent("Tutored swiping");
			
			// Paging stops here so later vertical gestures are not taken as page swipes.
			bannerSV.setPagingEnabled(false);

			initWidgets();

			// Listed with metadata; each package is kept only if it has a launch intent.
			List<ApplicationInfo> packs = pm.getInstalledApplications(PackageManager.GET_META_DATA );

			// put the first three launchable apps into the widget bar
			int k = 4;
			for (ApplicationInfo packageInfo : packs) {
				if(pm.getLaunchIntentForPackage(packageInfo.packageName)==null) continue;
				k--; if(k == 0) break;
				widgets.addApp(packageInfo.packageName);
			}

			textBig.setText(SwipeApp.getAppContext().getResources().getString(R.string.fast_access));
			// The hint now points down, and id 10000 lets the circle be placed above the arrow.
			greenArrowView.setImageResource(R.drawable.tut_arrow_down);
			RelativeLayout.LayoutParams alp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			alp.addRule(RelativeLayout.CENTER_IN_PARENT);
			greenArrowView.setLayoutParams(alp);
			greenArrowView.setId(10000);
			RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			clp.addRule(RelativeLayout.ABOVE, 10000);
			clp.addRule(RelativeLayout.ALIGN_LEFT, 10000);
			greenCircleView.setLayoutParams(clp);
			phone.addView(greenCircleView);
			phone.addView(greenArrowView);

			arrowAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_arrow_down);
			arrowAnim.setFillEnabled(true); arrowAnim.setFillAfter(true);
			arrowAnim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					greenArrowView.setVisibility(View.INVISIBLE);
					greenArrowView.startAnimation(arrowAnim);
				}
			});
			greenArrowView.startAnimation(arrowAnim);
		}
	}

	private static final int ID_ARROW = 151;
	private static final int ID_LOGO = 1000;

	/**
	 * Builds the first hint: a circle near the right edge of the screen and an arrow to its left
	 * that fades in a loop.
	 */
	private void initArrow(){

		greenCircleView = new ImageView(this);
		greenCircleView.setImageResource(R.drawable.tut_circle);
		RelativeLayout.LayoutParams cLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Vertical offset of half of what remains of the window height below the text strip and
		// the frame's top inset.
		cLP.topMargin = (displaySize.y-neededUpMargin-phoneTop)/2;
		cLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cLP.rightMargin = (int) (20*density+phoneLeft);
		// The circle carries ID_ARROW, which later rules use as the anchor for the arrow and the
		// prompt.
		greenCircleView.setId(ID_ARROW);
		greenCircleView.setLayoutParams(cLP);
		phone.addView(greenCircleView);

		greenArrowView = new ImageView(this);
		greenArrowView.setImageResource(R.drawable.tut_arrow);
		RelativeLayout.LayoutParams aLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		aLP.addRule(RelativeLayout.LEFT_OF, ID_ARROW);
		aLP.addRule(RelativeLayout.ALIGN_TOP, ID_ARROW);
		aLP.rightMargin = (int)(10*density);
		greenArrowView.setLayoutParams(aLP);
		phone.addView(greenArrowView);

		arrowAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_arrow);
		arrowAnim.setFillEnabled(true); arrowAnim.setFillAfter(true);
		arrowAnim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				greenArrowView.setVisibility(View.INVISIBLE);
				greenArrowView.startAnimation(arrowAnim);
			}
		});
		greenArrowView.startAnimation(arrowAnim);
	}

	/**
	 * Ends the tutorial: the pager slides up by the full phone height while the whole scene fades
	 * out.
	 */
	private void unlock() {

		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -bh);
		animation.setFillEnabled(true);
		animation.setFillAfter(true);
		animation.setDuration(500);
		bannerSV.startAnimation(animation);
		
		// The next activity starts only when this 400 ms fade ends.
		AlphaAnimation aa = new AlphaAnimation(1, 0);
		aa.setFillEnabled(true);
		aa.setFillAfter(true);
		aa.setDuration(400);
		scene.startAnimation(aa);

		aa.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation arg0) {
				Intent intent = new Intent(
						TutorialActivity.this,
						MainActivity.class);
				// Starts MainActivity with the flag isAfterRegistration set to true, then finishes
				// this activity so Back does not return here.
				intent.putExtra("isAfterRegistration", true);
				TutorialActivity.this
						.startActivity(intent);
				TutorialActivity.this.finish();
			}
		});
	}

	/**
	 * Shows the top app column, sliding it down from a quarter screen height above while fading in
	 * over 300 ms.
	 */
	public void openTopWidgets(){
		topWidgetsOpened = true;
		AnimationSet animationSet = new AnimationSet(true);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.rightMargin = (int) (20 * density);
		// The new params drop the bottom margin from initWidgets, so the column sits centred on
		// the right edge.
		lp.bottomMargin = 0;
		widgets.setLayoutParams(lp);

		TranslateAnimation animation = new TranslateAnimation(
				0, 0, -windowHeight / 4, 0);
		animation.setDuration(300);
		animationSet.addAnimation(animation);

		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(300);
		animationSet.addAnimation(alpha);

		widgets.startAnimation(animationSet);
		widgets.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the top app column if it is open; upSide picks an exit upward or downward by a quarter
	 * of the screen height.
	 */
	public void closeTopWidgets(boolean upSide){
		// The flag makes a second call a no-op until openTopWidgets runs again.
		if(topWidgetsOpened){
			topWidgetsOpened = false;
			AnimationSet animationSet = new AnimationSet(true);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.rightMargin = (int) (20 * density);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.bottomMargin = 0;
			widgets.setLayoutParams(lp);

			TranslateAnimation animation;
			if(upSide)
				animation = new TranslateAnimation(0, 0, 0, -windowHeight / 4);
			else
				animation = new TranslateAnimation(0, 0, 0, windowHeight / 4);
			animation.setDuration(300);
			animationSet.addAnimation(animation);

			AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
			alpha.setDuration(300);
			animationSet.addAnimation(alpha);

			animationSet.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// GONE is applied only after the exit animation ends, so the column stays
					// drawn while it moves.
					widgets.setVisibility(View.GONE);
				}
			});
			widgets.startAnimation(animationSet);
			// Set visible so the exit animation is drawn even if the column was hidden.
			widgets.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called once from onChangeScreen(2): it arms the swipe-down gesture and builds the hidden top
	 * app column and the mini-widget bar.
	 */
	private void initWidgets(){

		bannerSV.setOnTouchListener(bannerTouchDown);

		arrowWidth = (int)(60 * density);
		int widgetWidth = (int) (45 * density);
		RelativeLayout.LayoutParams widgetsLP = new RelativeLayout.LayoutParams(
				widgetWidth, LayoutParams.WRAP_CONTENT);
		widgetsLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		widgetsLP.addRule(RelativeLayout.CENTER_VERTICAL);
		// The starting quarter-height bottom margin is replaced when openTopWidgets sets new
		// params.
		widgetsLP.bottomMargin = windowHeight / 4;
		widgetsLP.rightMargin = (int) (20 * density);

		widgets = new FastApps(this, null, true);
		widgets.setTutorialActivity(this);
		widgets.setOrientation(LinearLayout.VERTICAL);
		widgets.setLayoutParams(widgetsLP);
		widgets.setMainLayout(phoneDisplay);

		// Stays hidden until openTopWidgets makes it visible.
		widgets.setVisibility(View.GONE);
		phoneDisplay.addView(widgets);

		RelativeLayout.LayoutParams sww = new RelativeLayout.LayoutParams(
				phoneWidth, LayoutParams.WRAP_CONTENT);
		sww.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		sww.bottomMargin = (int) (density * 20);
		// A left margin equal to the full screen width parks the bar just past the right edge
		// until openMiniWidgets slides it in.
		sww.leftMargin = phoneWidth;

		swipeWidgets = new SwipeWidgets(this,	phoneWidth);
		swipeWidgets.setClipChildren(false);
		// Disabled here; interaction goes through the individual buttons that openMiniWidgets
		// wires up.
		swipeWidgets.setEnabled(false);
		swipeWidgets.setLayoutParams(sww);
		phoneDisplay.addView(swipeWidgets);
	}

	/**
	 * Wires the three action buttons to the count stages and slides the bar in from the right over
	 * 300 ms.
	 */
	private void openMiniWidgets()
	{


		swipeWidgets.dloadBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Each button only advances its own step: download at count 0, share at 1, star at
				// 2; taps at other times do nothing.
				if(count == 0) onNext.onClick(null);
			}
		});

		swipeWidgets.starBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				// The star is reset to unchecked so the toggle only serves as a trigger here.
				swipeWidgets.starBtn.justChangeState(false);
				if(count == 2)
					onNext.onClick(null);
			}
		});

		swipeWidgets.shareBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(count == 1) onNext.onClick(null);
			}
		});

		// The margin is set to 0 and the animation starts phoneWidth to the right, so the bar
		// appears to enter from off-screen.
		RelativeLayout.LayoutParams wlp = (RelativeLayout.LayoutParams) swipeWidgets.getLayoutParams();
		TranslateAnimation wtranimation = new TranslateAnimation( phoneWidth, 0, 0, 0);
		wlp.leftMargin = 0;
		swipeWidgets.setLayoutParams(wlp);
		wtranimation.setDuration(300);
		wtranimation.setFillAfter(false);
		swipeWidgets.startAnimation(wtranimation);
	}

	/**
	 * Closes the mini-widget bar.
	 */
	private void closeWidgets(){
		closeMiniWidgets();	    	
	}

	private void closeWidgetsFull()
	{
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) widgetsLayout.getLayoutParams();
		int dx = displaySize.x - lp.leftMargin;
		TranslateAnimation tranimation = new TranslateAnimation( 0, dx, 0, 0);

		tranimation.setDuration(300);
		tranimation.setFillEnabled(true); tranimation.setFillAfter(true);
		widgetsLayout.startAnimation(tranimation);
		closeMiniWidgets();
	}

	private void openWidgetsFull(boolean force){
		if(!force){
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) widgetsLayout.getLayoutParams();
			TranslateAnimation tranimation = new TranslateAnimation(arrowWidth, 0, 0, 0);

			lp.leftMargin = phoneWidth - arrowWidth;
			widgetsLayout.setLayoutParams(lp);

			tranimation.setDuration(300);
			tranimation.setFillAfter(false);
			widgetsLayout.startAnimation(tranimation);
		}else{
			widgetsLayout.clearAnimation();
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) widgetsLayout.getLayoutParams();

			lp.leftMargin = displaySize.x - arrowWidth;
			widgetsLayout.setLayoutParams(lp);
		}
	}

	/**
	 * Detaches the button listeners and fades the bar out; fill-after keeps it transparent while
	 * it stays in the layout.
	 */
	private void closeMiniWidgets(){
		swipeWidgets.dloadBtn.setOnClickListener(null);
		swipeWidgets.shareBtn.setOnClickListener(null);
		swipeWidgets.starBtn.setOnTouchListener(null);

		AlphaAnimation wtranimation = new AlphaAnimation(1.0f, 0.0f);
		wtranimation.setDuration(300);
		wtranimation.setFillEnabled(true); wtranimation.setFillAfter(true);
		swipeWidgets.startAnimation(wtranimation);
	}

	private void openWidgets()
	{
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) widgetsLayout.getLayoutParams();
		int dx = phoneWidth - arrowWidth*2 - lp.leftMargin;
		TranslateAnimation tranimation = new TranslateAnimation(-dx, 0, 0, 0);

		lp.leftMargin = phoneWidth - arrowWidth*2;
		widgetsLayout.setLayoutParams(lp);

		tranimation.setDuration(300);
		tranimation.setFillAfter(false);
		widgetsLayout.startAnimation(tranimation);
		openMiniWidgets();
	}

	private Animation arrowAnim;
	/**
	 * Removes the hint circle and arrow if the circle is still attached, so repeated calls are
	 * harmless.
	 */
	public void onUp() {
		if(greenCircleView.getParent()!=null){
			phone.removeView(greenCircleView);
			arrowAnim.setAnimationListener(null); greenArrowView.clearAnimation();
			phone.removeView(greenArrowView);
		}	
	}

	/**
	 * Removes the plus listener from the app column and shows a fixed prompt.
	 */
	public void onPlus() {
		widgets.removePlusListener();
		textBig.setText("Выбери любое приложение");		
	}

	/**
	 * Starts the mini-widget stage: the phone moves up, the Continue button returns wired to
	 * onNext, and the first action button is highlighted.
	 */
	public void onDeleteApp() {

		FlurryAgent.logEvent("Tutored using widgets");
		
		// topMargin goes from neededUpMargin to −2 × neededUpMargin, a jump of −3 ×
		// neededUpMargin, so the animation starts 3 × neededUpMargin lower to hide the jump.
		TranslateAnimation animation = new TranslateAnimation(0, 0, neededUpMargin*3, 0);
		RelativeLayout.LayoutParams plp = (RelativeLayout.LayoutParams) phone.getLayoutParams();
		plp.topMargin = -neededUpMargin*2;
		animation.setDuration(500);
		phone.startAnimation(animation);


		beginButton.setText(SwipeApp.getAppContext().getResources().getString(R.string.contin));
		scene.addView(btnBackL);
		// From now on, Continue steps through count like the action buttons do.
		beginButton.setOnClickListener(onNext);

		AlphaAnimation aa = new AlphaAnimation(0, 1);
		aa.setDuration(500);
		btnBackL.startAnimation(aa);

		textBig.setText("");
		textBig.setText(SwipeApp.getAppContext().getResources().getString(R.string.save_photo));

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		// The prompt sits between the phone (id 200) and the bottom bar (id 2000).
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL); lp.addRule(RelativeLayout.BELOW, 200);
		lp.addRule(RelativeLayout.ABOVE, 2000);
		lp.topMargin = (int)(phoneBottom+60*density);

		textBig.setLayoutParams(lp);
		textBig.setPadding((int)(density*20), 0, (int)(density*20), 0);
		swipeWidgets.highLight(phoneDisplay, (int) (density * 20),0);
	}

	/**
	 * Shows a fixed prompt and sets statusOn back to true.
	 */
	public void onCloseApps() {
		textBig.setText("Потащи приложение влево,\nчтобы удалить");
		SwipePrefs prefs = SharedPrefsAPI.getPrefs();
		prefs.statusOn = true;
		SharedPrefsAPI.savePrefs(prefs);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Cancelled here too, for a tutorial left without pressing Begin.
		backTimer.cancel();
		// statusOn is set true again even when the tutorial is left early.
		SwipePrefs prefs = SharedPrefsAPI.getPrefs();
		prefs.statusOn = true;
		SharedPrefsAPI.savePrefs(prefs);
	}

	
	Timer backTimer = new Timer();
	
	/**
	 * Opens the analytics session that the Flurry events logged in this activity belong to.
	 */
	@Override
	public void onStart() {
	    super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	/**
	 * Closes the analytics session; the completion event is logged on every stop, not only after
	 * unlock.
	 */
	@Override
	public void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	    FlurryAgent.logEvent("Complete Tutorial");
	}
}
