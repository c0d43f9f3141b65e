/*
 * Draws a banner bitmap scaled to screen height and pans it sideways frame by frame. The pan
 * either swings back and forth on a timer or follows an accelerometer offset. A fading scrollbar
 * is drawn over the image, and a spinning arc is shown while the banner is still being prepared.
 * setBanner links a BannerObject and calls setImageBitmap, which reads the animation preferences,
 * picks the animator and computes the scale, pan limits and base matrix. onDraw clears the canvas,
 * draws the bitmap and runs the animator unless paused. It then writes offsetX into the matrix and
 * invalidates itself, which keeps the loop going. setImageBitmap leaves the view paused until
 * onResume, and onDestroy recycles the bitmap. The screen size and isOpened are static, so all
 * instances share them.
 */
package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.elvodex.lockfree.ads.BannerObject;
import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.ui.ContentLayout;
import ru.elvodex.lockfree.ui.LockPagerView;
import ru.elvodex.lockfree.util.Accel;
import ru.elvodex.lockfree.util.CommonUtils;
import ru.elvodex.lockfree.util.ServerAPI;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

public class TouchImageView extends ImageView {

	
	protected float density = 0;
	private int shadowSize = 0;
	/**
	 * The constructor replaces this with one Paint per shadow pixel row.
	 */
	private Paint[] shadow = new Paint[10];
	
	
	/**
	 * Pan speeds indexed by params.vel, so a valid index is 0 to 2. setImageBitmap multiplies the
	 * chosen speed by density, giving px per ms.
	 */
	public static float[] waveVels = new float[]{.1f, 0.15f, 0.2f};
	
	static int recycledCount = 1;
	
	/**
	 * Screen size in px, overwritten by every instance's constructor.
	 */
	protected static int dw = 0, dh = 0; 	
	
	private float pxp = 0;
	/**
	 * Holds the matrix in Matrix.getValues order: index 2 is the x translation and index 5 the y
	 * translation.
	 */
	private float[] matrixValues = new float[9];
	
	public boolean isMain = false;
	
	/**
	 * Thumb length in px. scrollerK maps a pan offset to the thumb's x position.
	 */
	private float scrollerLength = 0;
	private float scrollerK = 0;
	private Paint scrollerPaint = new Paint();
	private Paint scrollerLinePaint = new Paint();
	private float moveOffset = 0;
	private float downingV = 0, downingA = 0;
	
	protected static boolean isOpened = false;
 	
	/**
	 * Signed velocity used by the accelerometer animator. waveA is added to it each frame.
	 */
	private float currentWaveV = 0, waveA = 0;
	protected SwipeAnimator swipeWaveType;
	public ContentLayout content;

	/**
	 * Distance from either end of the pan range over which the timed wave slows down. reBreakPath
	 * is its reciprocal, so it turns a distance into a factor from 0 to 1.
	 */
	private float breakPath;
	private float reBreakPath;
	
	SharedPrefsAPI.AnimParams params;
	
	protected long prevTime = 0;
	protected boolean firstTime = true;
	
	public float preOffsetY = 0f;   //Самый верхний offset по Y. Может различаться для разных загружаемых bitmap'ов
	public float prepreOffset = 0f;
	
	private boolean reverseLoad = false;
	private int scrollBarAlpha = 50;
	private int maxScrollBarAlpha = 50;
	private int scrollLineAlpha = 150;
	private int maxScrollLineAlpha = 150;
	private float preOffsetX = -100000;
	boolean isAfterPrepared = false;
	
	
	
	public BannerObject bannerObject;
	protected LockPagerView lockScreen;
	
	protected SwipeAnimator swipeAnimator = null;
	
	protected int widgetsAlpha = 0;
	
	private Paint linePaint;
	private Paint circlePaint;
	private RectF circleRect;
	
	private int begDeg = 0;
	private int endDeg = 0;
	private int rectSize = 100;
	
	
	/**
	 * onDraw calls this once per frame. The implementations here only update offsetX and draw
	 * nothing.
	 */
	protected interface SwipeAnimator {
		
		void animate(Canvas c);
	}
	
	public SwipeAnimator empty = new SwipeAnimator() {
		
		@Override
		public void animate(Canvas c) {
			// do nothing
		}
	};
	
	
	protected float scale = 1f; 
	private Matrix matrix;
	protected boolean isSocial = false;
	
	
	protected float upOffset = 0;
	private float sideOffset = 0,
				  waveOffset = 0, 
				  maxWaveOffset = 0;
	
	/**
	 * Milliseconds accumulated since the last reset. Both animators hold still until this exceeds
	 * 1000.
	 */
	private long waveDelay = 0;
	
	/**
	 * Dead zone in px: the accelerometer animator stops once it is within this distance of its
	 * target.
	 */
	private float offsetX = 0,
				  delta = 2;
	private boolean toLeft = false;
	
	private float waveV = 0;
	
	
	private SwipeAnimator swipeSimpleWave = new SwipeAnimator() {
		
		@Override
		public void animate(Canvas c) {
			
			if (waveDelay > 1000) {

				// slow down near both ends of the path
				float fromLeftEnd = waveOffset - (-maxWaveOffset + sideOffset);
				// Inside the valid range [-maxWaveOffset + sideOffset, -sideOffset], both
				// distances are non-negative.
				float toRightEnd = (-sideOffset) - waveOffset;
				float k = 1;
				

				if (fromLeftEnd < breakPath) {
					// With type 1, vel 1 and density 2, waveV is 0.075, so breakPath is 7.5 px. At
					// 3 px from the left end, k is 0.4.
					k = fromLeftEnd * reBreakPath;

				} else if (toRightEnd < breakPath) {
					k = toRightEnd * reBreakPath;
				}

				// The 0.1 floor keeps the image moving until it reaches an end, so the direction
				// can flip.
				k = Math.max(k, 0.1f);

				// The step is proportional to the milliseconds since the previous frame, so the
				// speed does not depend on frame rate.
				if (toLeft)
					waveOffset -= waveV * k * (System.currentTimeMillis() - prevTime);
				else
					waveOffset += waveV * k * (System.currentTimeMillis() - prevTime);
			} else {
				waveDelay += System.currentTimeMillis() - prevTime;
			}
			
			
			
			
			
			// Rounded to whole pixels here, while the accelerometer animator keeps fractional
			// offsets.
			offsetX = Math.round(waveOffset);
			
			if (waveOffset <= -maxWaveOffset + sideOffset && toLeft) {
				toLeft = false;
				waveOffset  = -maxWaveOffset + sideOffset;
			}
			
			if (waveOffset >= -sideOffset && !toLeft) {
				toLeft = true;
				waveOffset  = -sideOffset;
			}
		}
	};
	
	private float focusWaveOffset;
	
	private SwipeAnimator swipeWaveAccel = new SwipeAnimator() {
		
		@Override
		public void animate(Canvas c) {
			
			// The raw offset is clamped to ±50, then scaled by 0.04 to ±2. Values within ±0.2 (raw
			// ±5) count as zero. For example, a raw 25 moves the target a full maxWaveOffset left
			// of focusWaveOffset, before clamping.
			float perc = Accel.getInstance().getOffset();
			perc = Math.max(Math.min(50, perc), -50);
			perc *= 0.04f;
			if (Math.abs(perc) <= .2)
				perc = 0;
			
			float wave = focusWaveOffset - maxWaveOffset * perc;
			
			
			if (wave <= -maxWaveOffset + sideOffset)
				wave  = -maxWaveOffset + sideOffset;
			
			if (wave >= -sideOffset)
				wave  = -sideOffset;
			
			if (waveDelay > 1000) {
				
				
				if (Math.abs(waveOffset - wave) > delta) {
					
					// Velocity resets to 0 when the direction flips, so a reversal starts from
					// rest. It then grows by waveA per frame, up to waveV.
					if (waveOffset < wave) {						
						if (currentWaveV < 0)
							currentWaveV = 0;
						currentWaveV += waveA;
						currentWaveV = Math.min(waveV, currentWaveV);
					} else {						
						if (currentWaveV > 0)
							currentWaveV = 0;
						currentWaveV -= waveA;
						currentWaveV = Math.max(-waveV, currentWaveV);
					}
					
					
					
					float k = 1;
					float dist = Math.abs(waveOffset - wave);

					// Within 50 px of the target, speed scales with distance. At 20 px, k is 0.4,
					// and it never drops below 0.1.
					if (dist < 50) {
						k = Math.max(0.02f * dist, 0.1f);

					}

					
					waveOffset += currentWaveV * k * (System.currentTimeMillis() - prevTime);
						
					if (waveOffset <= -maxWaveOffset + sideOffset) {
						waveOffset  = -maxWaveOffset + sideOffset;

					}
					
					if (waveOffset >= -sideOffset) {
						waveOffset  = -sideOffset;

					}
					
				} else {
					// Inside the dead zone the velocity is dropped, so the next move starts from
					// rest.
					currentWaveV = 0;
				}
			} else {
				waveDelay += System.currentTimeMillis() - prevTime; 
			}
			
			
			offsetX = waveOffset;
			
					
		}
	};
	
	protected boolean paused = false;
	
	/**
	 * This constructor creates no matrix or paints and does not set the screen size. Only the
	 * (Context, ViewPager) constructor prepares the view for setImageBitmap and onDraw.
	 */
	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	public TouchImageView(Context context, ViewPager pager) {
		super(context);
		
		
		setScaleType(ScaleType.MATRIX);	
		matrix = new Matrix();
				
		density = getResources().getDisplayMetrics().density;
		Point realSize = new Point();
		CommonUtils.getWindowSize(realSize);
		
		dw = realSize.x;
		dh = realSize.y;
		
		downingA = 0.006f * density;
		// Defaults only: setImageBitmap replaces waveV from preferences.
		waveV = 0.2f * density;
		waveA = 0.01f * density;
		
		
		pxp = 100f / dh;
		
		
		// One shadow row per pixel over 10 dp. Alpha is (i+1)*16/density, so at density 2 there
		// are 20 rows with alpha from 8 to 160.
		shadowSize = (int)(10*density);
		shadow = new Paint[shadowSize];
		for (int i = 0; i < shadowSize; i++){
			shadow[i] = new Paint();
			shadow[i].setStrokeWidth(1);
			shadow[i].setARGB((int)((i + 1)*16/density), 0, 0, 0);
		}
		
		// Both scroll paints start fully transparent, and drawScrollbar raises their alpha.
		scrollerPaint.setARGB(0, 255, 255, 255);
		scrollerPaint.setStrokeWidth(density * 7);
		scrollerLinePaint.setARGB(0, 255, 255, 255);
		scrollerLinePaint.setStrokeWidth(density * 7); 
	}

	
	public void setContent(ContentLayout content) {
		this.content = content;
	}
	

	/**
	 * While offsetX changes, the alphas step up by 2 and 5 to 50 and 150. While it is still, they
	 * step back down. The steps divide the maxima evenly, so 0 and the maxima are hit exactly.
	 * Then draws the full-width track and the thumb on the bottom edge at preOffsetY + dh.
	 */
	private void drawScrollbar(Canvas c) {
		
		
		
		if (offsetX == preOffsetX) {
			if (scrollBarAlpha > 0)
				scrollBarAlpha -= 2;
			if (scrollLineAlpha > 0)
				scrollLineAlpha -= 5;
		} else {
			if (scrollBarAlpha < maxScrollBarAlpha)
				scrollBarAlpha += 2;
			if (scrollLineAlpha < maxScrollLineAlpha)
				scrollLineAlpha += 5;			
		}
		
		scrollerPaint.setAlpha(scrollBarAlpha);
		scrollerLinePaint.setAlpha(scrollLineAlpha);
		
		
		c.drawLine(0, preOffsetY + dh, dw, preOffsetY + dh, scrollerPaint);
		
		c.drawLine(-offsetX * scrollerK - sideOffset, preOffsetY + dh, -offsetX * scrollerK + scrollerLength + sideOffset, preOffsetY + dh, scrollerLinePaint);
		
		
		// Kept for the next frame's moved-or-still comparison.
		preOffsetX = offsetX;
		
		
	}
	
	public void clearAnim() {
		swipeAnimator = empty;
	}
	
	public void refreshAnim() {

		swipeAnimator = swipeWaveType;		
	}
	
	@Override
	public void onDraw(Canvas c) {
		
		c.drawColor(0, PorterDuff.Mode.CLEAR);
		
		// When the wave animator is not running, including when the wave type itself is empty,
		// draws the shadow rows along the bottom edge and keeps the scrollbar hidden.
		if (swipeAnimator != swipeWaveType || swipeAnimator == empty) {
			preOffsetX = offsetX;
			scrollBarAlpha = 0;
			for (int i = 0; i < shadowSize; i++){ 				
				
				
				c.drawLine(0, shadowSize - i - 1 + preOffsetY + dh, dw, shadowSize - i - 1 + preOffsetY + dh, shadow[i]);
			}
		}
		
		
		// setBanner must have run, or bannerObject is null. After onDestroy the bitmap is null, so
		// only drawing it is skipped.
		if (bannerObject.banner != null)
			c.drawBitmap(bannerObject.banner, matrix, null);
		
		
		// Stamping prevTime on the first frame gives the animator a zero elapsed time instead of a
		// jump. setImageBitmap sets firstTime again.
		if (firstTime) {
			firstTime = false;
			prevTime = System.currentTimeMillis();
		}
		
		
		// When paused, animation is skipped, and so is the invalidate at the end, so the redraw
		// loop stops after this frame.
		if (!paused)
			swipeAnimator.animate(c);
		
		// initPreparing must have run, which setBanner does for a null bitmap. A grey line stroked
		// wider than the screen covers the image while the arc spins. Each growth or shrink phase
		// takes 36 frames of 10 degrees.
		if (bannerObject.inPreparing) {
				
				isAfterPrepared = true;
				
				c.drawLine((dw >> 1), preOffsetY, (dw >> 1), preOffsetY + dh, linePaint);
			circleRect.top = preOffsetY + (dh - rectSize) * 0.5f;
			circleRect.bottom = preOffsetY + (dh  + rectSize) * 0.5f;
			c.drawArc(circleRect, begDeg, endDeg, false, circlePaint);
			
			// loading arc: grows to a full circle, then shrinks from its start
			if (!reverseLoad) {
				endDeg += 10;
				if (endDeg == 360) {
					reverseLoad = true;
				}
			}else {
				begDeg += 10;
				endDeg -= 10;
				if (begDeg == 360) {
					reverseLoad = false;
					begDeg= 0;
				}
			}
			
			
		} else {
			// Paints the grey cover for one more frame after preparation ends.
			if (isAfterPrepared) {
				c.drawLine((dw >> 1), preOffsetY, (dw >> 1), preOffsetY + dh, linePaint);
				isAfterPrepared = false;
			}
			// matrixValues holds the scale and the up-offset captured in setImageBitmap. Only the
			// x translation changes per frame.
			matrixValues[2] = offsetX;
			matrix.setValues(matrixValues);		
			setImageMatrix(matrix);

		}
		
		// The next frame measures its elapsed time from here.
		prevTime = System.currentTimeMillis();
		prepreOffset = preOffsetY;

		if (swipeAnimator == swipeWaveType) {
			
			// The scrollbar is drawn only while the wave animator runs and params.scroll is 0.
			if (params.scroll == 0)
				drawScrollbar(c);
			
		}
				
		// Self-invalidation keeps onDraw running every frame.
		if (!paused)
			invalidate();
	}

	
	
	public void setAnimation(SwipeAnimator anim) {		
		swipeAnimator = anim;
	}
	
	
	/**
	 * Links the banner and this view both ways and captures the pager. widgetsAlpha and the shared
	 * isOpened depend on whether the pager is past page 0. This must come before setImageBitmap,
	 * which reads lockScreen and bannerObject.
	 */
	public void setBanner(BannerObject banner) {		
		
		banner.parentView = this;
	
		lockScreen = LockPagerView.getHardInstance();
		
	if (lockScreen.getPager().getCurrentItem() > 0) {
		
			isOpened = true;
			widgetsAlpha = 150;
	    	
	    } else {
	    	
	    widgetsAlpha = 0;	
	    isOpened = false;
	    	
	    }
		
		bannerObject = banner;
		
		
		setImageBitmap(banner.banner);
		
		// Banners that are not lookable, or that arrive while offline, are marked rejected.
		if (!bannerObject.isLookable || !ServerAPI.isOnline())
			bannerObject.isRejected = true;		
		
		
		if (banner.banner == null)
			initPreparing();
	}
	
	/**
	 * The arc box is 100 px wide and centred horizontally. onDraw sets its top and bottom each
	 * frame.
	 */
	private void initPreparing() {
		linePaint = new Paint();
		linePaint.setStrokeWidth(dw + 2);
		linePaint.setColor(0xFF777777);
    	
    	circlePaint = new Paint();
    	
    	circlePaint.setAntiAlias(true);
    	circlePaint.setColor(Color.WHITE);
    	circlePaint.setStrokeWidth(10);
    	circlePaint.setStyle(Paint.Style.STROKE);
    	
    	circleRect = new RectF();
    	circleRect.left = (dw - rectSize)/2;
    	circleRect.right = (dw + rectSize)/2;
	}
	
	@Override        
    public void setImageBitmap(Bitmap bmp) {
		
		super.setImageBitmap(bmp);
		
		params = SharedPrefsAPI.getAnimParams();
		
		// Type 0 follows the accelerometer, and any other type swings on a timer at a quarter
		// speed. For example, vel 2 at density 2 gives waveV 0.1, so breakPath is 10 px.
		if (params.type == 0) {
			waveV = waveVels[params.vel]*density;			
			swipeWaveType = swipeWaveAccel;
		} else {
			waveV = waveVels[params.vel]*density/4;
			swipeWaveType = swipeSimpleWave;
		}
		
		
		breakPath = waveV*100f;
		reBreakPath = 1f/breakPath;
		
		
		bannerObject.banner = bmp;
		
		float w = 0f;
		float h = 0f;
		
		
		
		if (bmp != null) {
			w = bmp.getWidth();
			h = bmp.getHeight();
		} else {
			// A null bitmap is treated as screen-sized, which makes maxWaveOffset 0 and selects
			// the empty animator.
			w = dw;
			h = dh;
		}
		
		// A 1000x500 bitmap with dh 1000 gives scale 2 and w 2000. One as high as the screen keeps
		// scale 1.
		scale = 1f;
		if (h != dh) {
			
			scale = dh/h;
			w *= scale;
			
		}

		waveDelay = 0;
		
		// Maximum pan distance: the scaled width minus the screen width, or 0 when the image is no
		// wider.
		maxWaveOffset = Math.max(0, w - dw);
		
		// Pans shorter than 50 dp get no animation. So do non-social views when waves are off in
		// preferences.
		if (maxWaveOffset < 50*density || (!lockScreen.getPrefs().waveOn && !isSocial))  {
			
			swipeWaveType = empty;
		}
		
		setAnimation(swipeWaveType);
		
		// Leaves the view paused until onResume restarts the animator and the redraw loop.
		onPause();
		
		firstTime = true;
		
		
		// start position follows the banner's image offset (percent of width)
		int mid = dw/2;
		// With dw 1000, w 2000 and imageOffset 30: off is 600 and startOffset is -100. At density
		// 2 the clamp range is [-990, -10], so -100 stays.
		int off = (int)( 0.01f * bannerObject.imageOffset * w);
		int startOffset = mid - off;
		
		
		sideOffset = 5 * density;
		waveOffset = Math.max(-maxWaveOffset + sideOffset, startOffset);
		waveOffset = Math.min(-sideOffset, waveOffset);
		
		// The accelerometer animator treats this as its rest position.
		focusWaveOffset = waveOffset;
		if (maxWaveOffset > 50 * density)
			offsetX = waveOffset;
		else
			offsetX = 0;
		
		preOffsetX = offsetX;
		
		// A negative upOffset shifts the image up by the status bar height.
		if (CommonUtils.checkForUpOffset())
			upOffset = -Images.getStatusBarHeight();
		else
			upOffset = 0;	
		
		matrix.reset();
		matrix.setScale(scale, scale);
		// setTranslate replaces the whole matrix, so the scale is captured first, with the
		// up-offset as its y translation.
		matrix.getValues(matrixValues);
		matrixValues[5] = upOffset;
		matrix.setTranslate(offsetX, upOffset);
		
		
		// With dw 1000, w 2000 and sideOffset 10: the thumb is about 505 px and scrollerK about
		// 0.495. At offsetX -500, the thumb starts near x 237.
		scrollerLength = dw * dw / (w - sideOffset*2);
		scrollerK = (dw - scrollerLength) / maxWaveOffset;
		
		scrollerPaint.setARGB(0, 255, 255, 255); 
		scrollBarAlpha = 0;
		
		scrollerLinePaint.setARGB(0, 255, 255, 255); 
		scrollLineAlpha = 0;
		
		
		invalidate();
    }
	
	
	/**
	 * Resets the accelerometer and the 1-second hold, registers this view as the pager's current
	 * banner, and restarts animation and redrawing.
	 */
	public void onResume() {
		Accel.getInstance().refresh();
		
		waveDelay = 0;
		paused = false;
		
		
		lockScreen.setCurrentBanner(this);
		
		
		setAnimation(swipeWaveType);
		
		invalidate();
	}
	
	/**
	 * Stops the animator and, through the paused flag, the redraw loop.
	 */
	public void onPause() {
		
		paused = true;
		
		setAnimation(empty);
	}
	
	public BannerObject getBanner() {
		return bannerObject;
	}
	
	
	/**
	 * Unlinks the banner and recycles its bitmap. Later frames skip drawing it because it is null.
	 */
	public void onDestroy() {
		
		bannerObject.parentView = null;
		
		if (bannerObject.banner != null) {
			recycledCount++;
			bannerObject.banner.recycle();
			bannerObject.banner = null;
		}
	}
	
}
