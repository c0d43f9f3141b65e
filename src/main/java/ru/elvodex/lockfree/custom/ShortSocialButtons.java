/*
 * Shows the social controls under one post: a row of like, share and comment buttons on the left,
 * with the comment count and like count stacked on the right. setPost binds the post and must come
 * before any press, since every handler reads post. Liking changes the count locally and reports
 * it through SocialImages. The comment button and both count labels open a Comments panel that
 * slides up into the enclosing VKSimpleWindow, then slides back down and is removed on close.
 * Sharing reposts through VKImages for one post type only.
 */
package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.SocialImages;
import ru.elvodex.lockfree.ads.VKImages;
import ru.elvodex.lockfree.ui.SwipeApp;
import ru.elvodex.lockfree.util.CommonUtils;

public class ShortSocialButtons extends RelativeLayout {

	SocialImages.Post post;
	VKSimpleWindow socialLayout;
	public static int BUTTON_SIZE = 45;
	public static int INFO_TEXT_SIZE = 12;
	public static int NAME_TEXT_SIZE = 15;
	public static int MESSAGE_TEXT_SIZE = 15;

	private float density;

	/**
	 * Field initializers run after super(context) returns, so getContext() is already set when
	 * these views are built.
	 */
	private SimpleToggleButton likeButton = new SimpleToggleButton(getContext());
	private Button shareButton = new TransButton(getContext());
	private Button commentsButton = new TransButton(getContext());

	private LinearLayout buttonsLayout = new LinearLayout(getContext());

	private TextView commentsInfo = new TextView(getContext());
	private TextView likesInfo = new TextView(getContext());

	private Comments comments;

	public ShortSocialButtons(Context context, VKSimpleWindow layout) {
		super(context);

		socialLayout = layout;

		// The sizes below are dp values multiplied by this density; e.g. BUTTON_SIZE 45 at density
		// 3.0 gives 135px squares. The padding is 10, 15, 10 and 7 dp for left, top, right and
		// bottom.
		density = CommonUtils.getDensity();

		this.setPadding((int) (10 * density), (int) (15 * density),
				(int) (10 * density), (int) (7 * density));

		likeButton.setStates(R.drawable.like_black, R.drawable.like_btn_presed);
		likeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// The count changes locally before the SocialImages call, and the label is rebuilt
				// as the likes string, a space and the number, so 7 likes becomes 8 when checked.
				// Unchecking reverses each step and calls removeLike.
				if (isChecked) {
					post.likesCount++;
					likesInfo.setText(SwipeApp.getAppContext().getResources()
							.getString(R.string.likes)
							+ " "
							+ post.likesCount);
					post.liked = true;

					SocialImages.sendLike(post);

				} else {
					post.likesCount--;
					likesInfo.setText(SwipeApp.getAppContext().getResources()
							.getString(R.string.likes)
							+ " "
							+ post.likesCount);
					post.liked = false;

					SocialImages.removeLike(post);

				}
			}
		});

		shareButton.setBackgroundResource(R.drawable.share_black);
		shareButton.setOnClickListener(onShare);

		commentsButton.setBackgroundResource(R.drawable.comment_black);

		LinearLayout.LayoutParams likeLP = new LinearLayout.LayoutParams(
				(int) (BUTTON_SIZE * density), (int) (BUTTON_SIZE * density));
		likeButton.setLayoutParams(likeLP);

		LinearLayout.LayoutParams shareLP = new LinearLayout.LayoutParams(
				(int) (BUTTON_SIZE * density), (int) (BUTTON_SIZE * density));
		shareLP.leftMargin = (int) (10 * density);

		shareButton.setLayoutParams(shareLP);

		LinearLayout.LayoutParams commentsLP = new LinearLayout.LayoutParams(
				(int) (BUTTON_SIZE * density), (int) (BUTTON_SIZE * density));
		commentsLP.leftMargin = (int) (10 * density);

		commentsButton.setLayoutParams(commentsLP);

		buttonsLayout.addView(likeButton);
		buttonsLayout.addView(shareButton);
		buttonsLayout.addView(commentsButton);

		this.addView(buttonsLayout);

		LayoutParams m = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		likesInfo.setTextColor(Color.GRAY);
		likesInfo.setGravity(Gravity.RIGHT);
		likesInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, INFO_TEXT_SIZE);
		m.addRule(ALIGN_PARENT_RIGHT);
		m.topMargin = (int) (1 * density);
		// Places the likes label under the view with id 30, which commentsInfo receives further
		// down; RelativeLayout resolves the rule at layout time, so the comment count sits on top
		// with likes below it, both right-aligned.
		m.addRule(BELOW, 30);
		likesInfo.setLayoutParams(m);

		likesInfo.setOnClickListener(openComments);

		m = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		commentsInfo.setTextColor(Color.GRAY);
		commentsInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, INFO_TEXT_SIZE);
		commentsInfo.setGravity(Gravity.RIGHT);
		m.addRule(ALIGN_PARENT_RIGHT);
		m.topMargin = (int) (4 * density);

		commentsInfo.setLayoutParams(m);
		commentsInfo.setId(30);
		commentsInfo.setOnClickListener(openComments);
		this.addView(likesInfo);
		this.addView(commentsInfo);

		commentsButton.setOnClickListener(openComments);

	}

	public void setPost(SocialImages.Post post) {
		this.post = post;

		// INVISIBLE rather than GONE keeps the comment button's space in the row for posts that
		// cannot be commented on.
		if (post.canComment)
			commentsButton.setVisibility(View.VISIBLE);
		else
			commentsButton.setVisibility(View.INVISIBLE);

		likeButton.justChangeState(post.liked);

		commentsInfo.setText(SwipeApp.getAppContext().getResources()
				.getString(R.string.comments2)
				+ " " + post.commentsCount);
		likesInfo.setText(SwipeApp.getAppContext().getResources()
				.getString(R.string.likes)
				+ " " + post.likesCount);

	}

	private View.OnClickListener openComments = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			Point realSize = new Point();
			CommonUtils.getWindowSize(realSize);

			// dh is the window height, and the panel takes 80% of it. For dh 1920, the height is
			// 1536 and topMargin is (int)(1920 * 0.19999999 + 1) = 384, so the panel ends at the
			// bottom edge.
			final int dh = realSize.y;

			// The panel is built once and reused; the close listener, along with the dh it
			// captured, comes from the first opening.
			if (comments == null) {

				comments = new Comments(getContext(), post);
				comments.closebtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Slides the panel down by its own height over 300 ms, and MyListener
						// removes it from the window once the slide ends.
						AnimationSet animationSet = new AnimationSet(false);
						TranslateAnimation animation = new TranslateAnimation(
								0, 0, 0, dh * 0.8f);
						animation.setDuration(300);

						animationSet.addAnimation(animation);

						MyListener listener = new MyListener();
						listener.view = comments;
						animationSet.setAnimationListener(listener);
						comments.startAnimation(animationSet);
					}
				});
			}

			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
					(int) (dh * 0.8f));

			lp.topMargin = (int) (dh * (1 - 0.8f) + 1);
			lp.addRule(CENTER_HORIZONTAL);
			comments.setLayoutParams(lp);

			// The panel is added to the window before the slide-in starts, moving from one panel
			// height below into its place.
			socialLayout.addView(comments);

			final TranslateAnimation animation = new TranslateAnimation(0, 0, dh
					* 0.8f, 0);
			animation.setDuration(300);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					// init runs only after the slide-in finishes, and the listener then detaches
					// itself from the animation.
					comments.init();
					animation.setAnimationListener(null);
				}
			});

			comments.startAnimation(animation);

		}
	};

	private class MyListener implements Animation.AnimationListener {
		public View view;

		@Override
		public void onAnimationStart(Animation arg0) {
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {

		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			// Removal is posted rather than done inside the animation callback, so the view
			// hierarchy changes on a later pass of the main loop.
			post(new Runnable() {

				@Override
				public void run() {
					socialLayout.removeView(view);
				}
			});

		}
	}

	private View.OnClickListener onShare = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Only type 2 posts are reposted; for any other type the share button does nothing.
			if (post.type == 2) {
				VKImages.doRepost(post);
			}
		}
	};

}
