/*
 * Shows a post's text as a translucent overlay on the lock pager, and closes on a tap, on Back, or
 * on a tapped link. The constructor builds a padded background holding a ScrollView, which wraps a
 * span-aware text view. A one-time layout listener moves short texts up. Attaching registers a
 * Back handler with BackDispatcher, and detaching removes it. Every close path goes through
 * closeListener, which removes this view from the LockPagerView instance. setPost fills the text,
 * and its span handler decides what a tapped link opens.
 */
package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.ads.SocialImages;
import ru.elvodex.lockfree.ui.LockPagerView;
import ru.elvodex.lockfree.util.BackDispatcher;
import ru.elvodex.lockfree.util.CommonUtils;

// A window to display text content of post
public class TextWindow extends RelativeLayout {
	
	/**
	 * Sizes in dp. The constructor applies MESSAGE_TEXT_SIZE, so changing it affects only windows
	 * built afterwards.
	 */
	public static int MESSAGE_TEXT_SIZE = 15;
	public static int NAME_TEXT_SIZE = 15;
	public static int INFO_TEXT_SIZE = 12;
	public static int BUTTON_SIZE = 45;
	
	/**
	 * Field initialisers run after super(context), so getContext() is already valid here.
	 */
	TextViewWithSpans messageView = new TextViewWithSpans(getContext());
	ScrollView scrollView = new ScrollView(getContext());
	private SocialButtons socialButtons ;
	/**
	 * Multiplier from dp to pixels. For example, 10 dp at density 2 gives 20 px of side padding.
	 */
	private float density;
	SocialImages.Post post;

	public TextWindow(Context context, final SocialButtons socialButtons) {
		super(context);
		
		this.socialButtons = socialButtons;
		
		density = CommonUtils.getDensity();
		
		setPadding((int)(10*density), (int)(15*density), (int)(10*density), (int)(7*density));
		setBackgroundResource(R.color.darktransblack); 
		
		LayoutParams scrollLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Leaves 20 dp plus the status bar height, so the text starts below the status bar.
		scrollLP.topMargin = (int)(20*density + Images.getStatusBarHeight());
		
		scrollView.setOverScrollMode(OVER_SCROLL_NEVER);
		scrollView.setFadingEdgeLength((int)(20*density));
		scrollView.setVerticalFadingEdgeEnabled(true);
		scrollView.setLayoutParams(scrollLP);
		addView(scrollView);
		// A MeasureSpec of 0 is UNSPECIFIED, which gives the scroll view a measured size before
		// the first layout pass.
		scrollView.measure(0, 0);
		
		
		LayoutParams textLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MESSAGE_TEXT_SIZE);
		messageView.setTextColor(Color.WHITE);	
		messageView.setGravity(Gravity.LEFT);	
		messageView.setLayoutParams(textLP);	
		scrollView.addView(messageView);
		
		// Taps on the scroll area and on the surrounding background both close the window.
		scrollView.setOnClickListener(closeListener);
		setOnClickListener(closeListener);
		
		ViewTreeObserver vto = scrollView.getViewTreeObserver(); 
		
		// Once laid out, a short text gets a smaller top margin
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		    @SuppressWarnings("deprecation")
			@Override 
		    public void onGlobalLayout() { 
		        // Removing the listener first makes the margin change one-shot, even though
		        // setLayoutParams requests another layout.
		        scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// Child 0 is messageView. Text shorter than the visible scroll area triggers the
				// alternate margin.
				if (scrollView.getChildAt(0).getMeasuredHeight() < scrollView.getMeasuredHeight()) {

					LayoutParams scrollLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					scrollLP.addRule(RelativeLayout.BELOW, 10);
					scrollLP.topMargin = (int)(20*density);
					scrollView.setLayoutParams(scrollLP);
				}
		    } 
		}); 
		
		
		
	}
	
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Pairs with the registration in onAttachedToWindow, which is keyed by this view.
		BackDispatcher.removeListener(this);
	}


	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		BackDispatcher.addBackListener(this, new BackDispatcher.BackListener() {
			
			@Override
			public void onBack() {
				// closeListener ignores its view argument, so passing null is enough.
				closeListener.onClick(null);
			}
		});
	}
	
	private android.view.View.OnClickListener closeListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			
			LockPagerView.getHardInstance().removeView(TextWindow.this);
		}
	};
	
	/**
	 * Stores the post and renders post.text with clickable spans. A span tap always closes the
	 * window first.
	 */
	public void setPost(final SocialImages.Post post) {
		
		this.post = post;
		messageView.setTextWithSpans(post.text, new SpanClickListener() {
			
			@Override
			public void onClick(String type, String content) {
				
				closeListener.onClick(null);
				
				// "http" and "www" spans pass their content to the pager as a URL. Span types
				// other than these and "club" do nothing beyond closing.
				if (type.equals("http") || type.equals("www")) {
					
					closeListener.onClick(null);
					LockPagerView.getHardInstance().unlockToOtherURL(content);
					
				} else if (type.equals("club")) {
					
					// The club content must parse as an integer, or Integer.valueOf throws. The
					// pager is re-initialised for the club's wall, owner the negated club id, only
					// when that is not the current owner.
					if (SocialImages.currentOwner != -Integer.valueOf(content)){
						LockPagerView.getHardInstance().initSocialPager(post.type, -Integer.valueOf(content), SocialImages.FRONT);						
					}
					
				}
			}
		});
	}
	
	
	/**
	 * When an animation ends, removes the assigned view from the LockPagerView instance. The
	 * removal is posted, so it runs after the animation callback returns. The view field must be
	 * set before the animation ends.
	 */
	private class MyListener implements Animation.AnimationListener {
		
		public View view;
		
		public MyListener () {
			
		}
		
		@Override
		public void onAnimationEnd(Animation arg0) {
			post(new Runnable() {
				
				@Override
				public void run() {
					LockPagerView.getHardInstance().removeView(view);	
				}
			});
			
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
			
		}

		@Override
		public void onAnimationStart(Animation arg0) {
			
		}
		
	}
	
	
	
}
