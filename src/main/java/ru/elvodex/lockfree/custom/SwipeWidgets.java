/*
 * Lays out a transparent strip of three equal square buttons: download, share, and a two-state
 * star. Their size and spacing come from the width of the attach_btn drawable. The strip can also
 * draw a looping highlight circle over one of these buttons inside another RelativeLayout. Only
 * the width constructor runs initButtons, which sets density and size. highLight reads both of
 * these and the buttons' layout params, so it needs that constructor to have run first.
 * removeHighlight takes the circle down again.
 */
package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.util.CommonUtils;

public class SwipeWidgets extends RelativeLayout {
	public TransButton dloadBtn;
	public TransButton shareBtn;
	public SimpleToggleButton starBtn;

	/**
	 * Builds no buttons; dloadBtn, shareBtn and starBtn stay null unless the width constructor is
	 * used.
	 */
	public SwipeWidgets(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public SwipeWidgets(Context context, int width) {
		this(context, null);
		// A width of 0 falls back to the current window width.
		if (width != 0)
			windowWidth = width;
		else
			windowWidth = CommonUtils.getWindowSize().x;
		initButtons();
	}

	@SuppressWarnings("deprecation")
	private void initButtons() {
		setBackgroundColor(getResources().getColor(R.color.transparent));

		density = getResources().getDisplayMetrics().density;

		setClipChildren(false);

		// Decodes only the bounds, so outWidth is filled without allocating the bitmap's pixels.
		BitmapFactory.Options ops = new BitmapFactory.Options();
		ops.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.attach_btn, ops);

		// For example, outWidth 100 at density 2 gives size 90, with dist and offset both 30.
		size = (int) (ops.outWidth * 0.9f * density * 0.5f);
		int dist = size / 3;
		int offset = size / 3;

		dloadBtn = new TransButton(getContext());
		LayoutParams slp = new LayoutParams(size, size);
		slp.leftMargin = offset;
		dloadBtn.setBackgroundResource(R.drawable.new_save_btn);
		dloadBtn.setLayoutParams(slp);
		addView(dloadBtn);

		shareBtn = new TransButton(getContext());
		LayoutParams dlp = new LayoutParams(size, size);
		dlp.leftMargin = size + offset + dist;
		shareBtn.setBackgroundResource(R.drawable.share2_btn);
		shareBtn.setLayoutParams(dlp);
		addView(shareBtn);

		starBtn = new SimpleToggleButton(getContext());
		starBtn.setStates(R.drawable.attach_btn, R.drawable.attached_btn);
		LayoutParams flp = new LayoutParams(size, size);
		// Buttons step by size + dist from offset; with size 90 the left edges are 30, 150 and
		// 270.
		flp.leftMargin = size * 2 + offset + dist * 2;
		starBtn.setLayoutParams(flp);
		addView(starBtn);

	}

	private ImageView infoCircleView;

	/**
	 * pos 0, 1 and 2 mark the download, share and star button. Any other pos leaves the circle at
	 * its default top-left place. The circle is made on the first call and added to rl whenever
	 * it is not shown (first call, or after removeHighlight); otherwise calls just move it.
	 */
	public void highLight(final RelativeLayout rl, int bottom, int pos) {
		// The params are RelativeLayout params, so ALIGN_PARENT_BOTTOM takes effect inside rl.
		LayoutParams iclp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		if (infoCircleView == null) {
			infoCircleView = new ImageView(getContext());
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tut_circle_white);
			infoCircleView.setImageBitmap(bmp);
		}
		if (infoCircleView.getParent() == null)
			rl.addView(infoCircleView);

		if (pos == 0) {
			LayoutParams dlpp = (LayoutParams) dloadBtn.getLayoutParams();
			// Centres the circle over the button. With a 150 px circle, size 90 and the button's
			// left at 30, the circle's left is 30 - 30 = 0, and for pos 0 it moves a further 1 dp
			// left. The bottom margin uses the bitmap width too.
			iclp.leftMargin = (int) (dlpp.leftMargin - ((bmp.getWidth() - size) / 2) - density * 1f);
			iclp.bottomMargin = bottom - (bmp.getWidth() - size) / 2;
			iclp.addRule(ALIGN_PARENT_BOTTOM);
		}
		if (pos == 1) {
			LayoutParams dlpp = (LayoutParams) shareBtn.getLayoutParams();
			iclp.leftMargin = (dlpp.leftMargin - ((bmp.getWidth() - size) / 2));
			iclp.bottomMargin = bottom - (bmp.getWidth() - size) / 2;
			iclp.addRule(ALIGN_PARENT_BOTTOM);
		}
		if (pos == 2) {
			LayoutParams dlpp = (LayoutParams) starBtn.getLayoutParams();
			iclp.leftMargin = (dlpp.leftMargin - ((bmp.getWidth() - size) / 2));
			iclp.bottomMargin = bottom - (bmp.getWidth() - size) / 2;
			iclp.addRule(ALIGN_PARENT_BOTTOM);
		}
		infoCircleView.setLayoutParams(iclp);
		Animation circleAnim = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_circle);
		circleAnim.setFillEnabled(true);
		circleAnim.setFillAfter(true);
		// Each time the animation ends, the circle is set INVISIBLE and the same animation is
		// started again, so it repeats until removeHighlight clears it.
		circleAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				infoCircleView.setVisibility(INVISIBLE);

				infoCircleView.startAnimation(circleAnim);
			}
		});
		infoCircleView.startAnimation(circleAnim);
	}

	Bitmap bmp;

	/**
	 * Requires an earlier highLight call. infoCircleView is still set afterwards, and the next
	 * highLight adds it again.
	 */
	public void removeHighlight() {
		// The parent cast holds because highLight only adds the circle to a RelativeLayout.
		infoCircleView.clearAnimation();

		((RelativeLayout) infoCircleView.getParent()).removeView(infoCircleView);

	}

	ArrayList<TransButton> btns;
	/**
	 * Screen density, set in initButtons and used for the 1 dp shift in highLight.
	 */
	float density;

	public interface OnWidgetsClickListener {
		void onClick();
	}

	public OnWidgetsClickListener onWidgetsClickListener;
	public int width = 0;
	private int windowWidth;
	/**
	 * Button edge in pixels, set in initButtons and used by highLight to centre the circle.
	 */
	int size;
}
