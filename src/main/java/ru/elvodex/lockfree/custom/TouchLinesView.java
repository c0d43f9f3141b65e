/*
 * Draws a fixed backdrop of five coloured vertical stripes across the width dw, with a fading
 * shadow band under them, then runs the inherited swipe animation on top. onDraw calls invalidate
 * at its end, so it redraws every frame until paused is set, which setBanner does.
 */
package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.support.v4.view.ViewPager;

import ru.elvodex.lockfree.ads.BannerObject;
import ru.elvodex.lockfree.ui.LockPagerView;

public class TouchLinesView extends TouchImageView{
	Paint[] linePaints = new Paint[5];
	int[] red = new int[]{64,64,64,123,155};
	int[] green = new int[]{190,177,135,64,89};
	int[] blue = new int[]{129,190,190,190,182};
	private int shadowSize = 0;
	Paint[] shadow = new Paint[10];
	private float lr = 0;

	public TouchLinesView(Context context, ViewPager pager) {
		super(context, pager);
		// Stripes sit at x = 0, lr, 2lr, 3lr and 4lr, so the last lands on dw. Each has stroke
		// width lr centred on its x, so half of the two outer stripes falls outside the view.
		lr = dw/(linePaints.length-1);
		for (int i = 0; i<linePaints.length; i++) {
			linePaints[i] = new Paint();
			linePaints[i].setARGB(255, red [i], green [i], blue [i]);
			linePaints[i].setStrokeWidth(lr);
		}
		
		int alphaStep = 16;
		float density = getResources().getDisplayMetrics().density;
		shadowSize = (int)(10*density);
		shadow = new Paint[shadowSize];
		for(int i = 0; i<shadowSize; i++){
			shadow[i] = new Paint();
			shadow[i].setStrokeWidth(1);
			// Line i is drawn i pixels up from the bottom of the band, so opacity rises toward the
			// stripes; at density 2 there are 20 lines with alpha from 8 to 160.
			shadow[i].setARGB((int)((i+1)*alphaStep/density), 0, 0, 0);
		}
	}

	@Override
	public void setBanner(BannerObject bo) {
		lockScreen = LockPagerView.getHardInstance();
		bannerObject = bo;
		bannerObject.isRejected = true;
		swipeWaveType=empty;
		setAnimation(swipeWaveType);
		onPause();
	}

	@Override
	public void onDraw(Canvas c) {
		c.drawColor(0, PorterDuff.Mode.CLEAR);
		if (firstTime) {
			firstTime = false;
			prevTime = System.currentTimeMillis();
		}
		for (int i = 0; i<linePaints.length; i++) {
			c.drawLine(lr*i, upOffset, lr*i, upOffset + dh, linePaints[i]);
		}
		for (int i = 0; i<shadowSize; i++) {
			c.drawLine(0, upOffset+dh+shadowSize-i-1, dw, upOffset+dh+shadowSize-i-1, shadow[i]);
		}
				if(!paused){
					swipeAnimator.animate(c);
				}
				prevTime = System.currentTimeMillis();
				prepreOffset = preOffsetY;

		if (!paused) invalidate();
	}

}
