/*
 * Builds a full-screen panel for one social post: avatar, author name and date at the top, the
 * post text in a fading scroll area, and a bottom row of like, share and comments buttons with
 * like and comment counts at the right. The constructor lays out every child once and links
 * positions through fixed ids: 10 for the avatar, 10000 for the name, 20 for the button row, 30
 * for the likes text and 30000 for the comments text. setPost then fills these views from a
 * SocialImages.Post, and it must run before any click because every listener reads post. Closing
 * always goes through closeListener, which hands this view to SocialButtons.onSocialClose; it is
 * reached by tapping the panel or scroll area, by a back press while attached, or by any span
 * click in the text. The comments sheet is built on first open, slides up over the panel, and is
 * slid down and removed by its own close button.
 */
package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.ads.SocialImages;
import ru.elvodex.lockfree.ads.VKImages;
import ru.elvodex.lockfree.ui.LockPagerView;
import ru.elvodex.lockfree.ui.SwipeApp;
import ru.elvodex.lockfree.util.BackDispatcher;
import ru.elvodex.lockfree.util.CommonUtils;

public class SocialWindow extends RelativeLayout {
	private SocialButtons socialButtons;

	public SocialWindow(Context context, SocialButtons socialButtons) {
		super(context);
		this.socialButtons = socialButtons;
		density = CommonUtils.getDensity();

		avatarView.setId(10);
		setPadding((int) (10 * density), (int) (15 * density), (int) (10 * density), (int) (7 * density));
		setBackgroundResource(R.color.darktransblack);
		LayoutParams avatarLP = new LayoutParams((int) (60 * density), (int) (60 * density));
		// With an up offset the avatar sits 10 dp from the top; otherwise the status bar height is
		// added, e.g. a 48 px bar at density 2 gives 48 + 20 = 68 px.
		if (CommonUtils.checkForUpOffset()) {
			avatarLP.topMargin = (int) (10 * density);
		} else {
			avatarLP.topMargin = (int) (Images.getStatusBarHeight() + 10 * density);
		}
		avatarView.setLayoutParams(avatarLP);
		avatarView.setPadding((int) (density), (int) density, (int) (density), (int) density);
		avatarView.setBackgroundResource(R.drawable.photo_circle_white);

		avatarView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opens the post owner's pager only when that owner is not already the current
				// one, so tapping the avatar on its own feed does nothing.
				if (SocialImages.currentOwner != post.ownerID)
					LockPagerView.getHardInstance().initSocialPager(post.type, (int) post.ownerID, SocialImages.FRONT);
			}
		});

		addView(avatarView);

		LayoutParams nameLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nameLP.addRule(ALIGN_TOP, 10);
		nameLP.addRule(RIGHT_OF, 10);
		nameLP.leftMargin = (int) (10 * density);
		nameView.setLayoutParams(nameLP);
		nameView.setId(10000);
		addView(nameView);

		buttonsLayout.setId(20);

		likeButton.setStates(R.drawable.like_btn, R.drawable.like_btn_presed);
		likeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Once closed is set, toggling changes neither the count nor the server state.
				// Checking adds one and sends a like, and unchecking removes one and sends the
				// removal. For example, 5 likes becomes 6, and the label shows the likes string
				// followed by 6.
				if (!closed) {
					if (isChecked) {
						post.likesCount++;
						likesInfo.setText(SwipeApp.getAppContext().getResources().getString(R.string.likes) + " " + post.likesCount);
						post.liked = true;
						SocialImages.sendLike(post);
					} else {
						post.likesCount--;
						likesInfo.setText(SwipeApp.getAppContext().getResources().getString(R.string.likes) + " " + post.likesCount);
						post.liked = false;
						SocialImages.removeLike(post);
					}
				}
			}
		});

		shareButton.setBackgroundResource(R.drawable.share2_btn);

		commentsButton.setBackgroundResource(R.drawable.comment_btn);

		LinearLayout.LayoutParams likeLP = new LinearLayout.LayoutParams((int) (BUTTON_SIZE * density), (int) (BUTTON_SIZE * density));
		likeButton.setLayoutParams(likeLP);
		LinearLayout.LayoutParams shareLP = new LinearLayout.LayoutParams((int) (BUTTON_SIZE * density), (int) (BUTTON_SIZE * density));
		shareLP.leftMargin = (int) (10 * density);
		shareButton.setLayoutParams(shareLP);
		LinearLayout.LayoutParams commentsLP = new LinearLayout.LayoutParams((int) (BUTTON_SIZE * density), (int) (BUTTON_SIZE * density));
		commentsLP.leftMargin = (int) (10 * density);
		commentsButton.setLayoutParams(commentsLP);

		shareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Type 2 posts are reposted through VKImages. Any other type puts the text and
				// link, each followed by a newline, on the clicked view's tag and passes that view
				// to the pager's shared onShareClick listener.
				if (post.type == 2) {
					VKImages.doRepost(post);
				} else {
					v.setTag(post.text + "\n" + post.link + "\n");
					LockPagerView.getHardInstance().onShareClick.onClick(v);
				}
			}
		});

		buttonsLayout.addView(likeButton);
		buttonsLayout.addView(shareButton);
		buttonsLayout.addView(commentsButton);
		// addView without params gives the row default RelativeLayout params, which is why the
		// cast on the next line works and can pin it to the parent's bottom.
		addView(buttonsLayout);
		((LayoutParams) buttonsLayout.getLayoutParams()).addRule(ALIGN_PARENT_BOTTOM);

		LayoutParams scrollLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The scroll area fills the space between the avatar (id 10) and the button row (id 20),
		// with a 20 dp gap under the avatar.
		scrollLP.addRule(BELOW, 10);
		scrollLP.addRule(ABOVE, 20);
		scrollLP.topMargin = (int) (20 * density);
		scrollView.setOverScrollMode(OVER_SCROLL_NEVER);
		scrollView.setFadingEdgeLength((int) (20 * density));
		scrollView.setVerticalFadingEdgeEnabled(true);
		scrollView.setLayoutParams(scrollLP);
		addView(scrollView);

		scrollView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

		LayoutParams textLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MESSAGE_TEXT_SIZE);
		messageView.setTextColor(Color.WHITE);
		messageView.setGravity(Gravity.LEFT);
		messageView.setLayoutParams(textLP);
		scrollView.addView(messageView);

		// Taps on empty panel space and on the scroll area both close the window.
		scrollView.setOnClickListener(closeListener);
		setOnClickListener(closeListener);

		final ViewTreeObserver vto = scrollView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The listener removes itself, so the short-text check runs once, on the first
				// layout after the text is set.
				scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				// short text: stop anchoring the scroll area above the buttons
				if (scrollView.getChildAt(0).getMeasuredHeight() < scrollView.getMeasuredHeight()) {
					LayoutParams scrollLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					scrollLP.addRule(BELOW, 10);
					scrollLP.topMargin = (int) (20 * density);
					scrollView.setLayoutParams(scrollLP);
				}
			}
		});

		RelativeLayout.LayoutParams likesTextLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		likesInfo.setTextColor(Color.WHITE);
		likesInfo.setGravity(Gravity.RIGHT);
		likesInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, INFO_TEXT_SIZE);
		likesTextLP.addRule(ALIGN_PARENT_RIGHT);
		likesTextLP.topMargin = (int) (1 * density);
		// Places the likes text under the comments text (id 30000). The id is assigned a few lines
		// later, which still works because RelativeLayout resolves rules at layout time.
		likesTextLP.addRule(BELOW, 30000);
		likesInfo.setLayoutParams(likesTextLP);
		likesInfo.setId(30);
		likesInfo.setOnClickListener(openComments);

		RelativeLayout.LayoutParams commentsTextLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		commentsInfo.setTextColor(Color.WHITE);
		commentsInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, INFO_TEXT_SIZE);
		commentsInfo.setGravity(Gravity.RIGHT);
		commentsTextLP.addRule(ALIGN_PARENT_RIGHT);
		// Aligns the comments text with the top of the button row at the right edge, so the two
		// count labels stack beside the buttons.
		commentsTextLP.addRule(ALIGN_TOP, 20);
		commentsTextLP.topMargin = (int) (3 * density);
		commentsInfo.setLayoutParams(commentsTextLP);
		commentsInfo.setOnClickListener(openComments);
		commentsInfo.setId(30000);

		addView(likesInfo);
		addView(commentsInfo);

		LayoutParams timeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		timeParams.addRule(RelativeLayout.RIGHT_OF, 10);
		timeParams.addRule(RelativeLayout.BELOW, 10000);
		timeParams.leftMargin = (int) (10 * density);
		dateView.setLayoutParams(timeParams);
		dateView.setTextColor(Color.GRAY);
		addView(dateView);

		commentsButton.setOnClickListener(openComments);

	}

	/**
	 * Set by closeListener and never reset here; the like listener checks it to ignore toggles
	 * after closing.
	 */
	private boolean closed = false;
	private OnClickListener closeListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			closed = true;
			socialButtons.onSocialClose(SocialWindow.this);
		}
	};

	/**
	 * Field initializers run right after super(context) and before the constructor body, so
	 * getContext() already works and these views exist when the constructor lays them out.
	 */
	ImageView avatarView = new ImageView(getContext());
	TextViewWithSpans messageView = new TextViewWithSpans(getContext());
	TextView nameView = new TextView(getContext());
	ScrollView scrollView = new ScrollView(getContext());
	private SimpleToggleButton likeButton = new SimpleToggleButton(getContext());
	private Button shareButton = new TransButton(getContext());
	private Button commentsButton = new TransButton(getContext());
	private LinearLayout buttonsLayout = new LinearLayout(getContext());
	private TextView commentsInfo = new TextView(getContext());
	private TextView likesInfo = new TextView(getContext());

	SocialImages.Post post;
	private float density;
	TextView dateView = new TextView(getContext());

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops the back listener registered under this instance in onAttachedToWindow, so a
		// detached panel no longer reacts to back presses.
		BackDispatcher.removeListener(SocialWindow.this);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// While attached, a back press closes the panel the same way a tap does.
		BackDispatcher.addBackListener(SocialWindow.this, new BackDispatcher.BackListener() {

			@Override
			public void onBack() {
				closeListener.onClick(null);
			}
		});
	}

	public void setPost(final SocialImages.Post post) {
		this.post = post;
		if (!post.canComment) {
			// INVISIBLE keeps the button's slot so the other buttons do not shift.
			commentsButton.setVisibility(View.INVISIBLE);
		} else {
			commentsButton.setVisibility(View.VISIBLE);
		}
		// Every span click closes the panel first. http and www links then unlock to that URL. A
		// club span's content is the club's digits, negated to give the owner id, so "42" opens
		// owner -42 unless that owner is already current. Other types only close.
		messageView.setTextWithSpans(post.text, new SpanClickListener() {

			@Override
			public void onClick(String type, String content) {
				closeListener.onClick(null);
				if ((type.equals("http")) || (type.equals("www"))) {
					LockPagerView.getHardInstance().unlockToOtherURL(content);
				}
				if (type.equals("club")) {
					if (SocialImages.currentOwner != -Integer.valueOf(content))
						LockPagerView.getHardInstance().initSocialPager(post.type, -Integer.valueOf(content), SocialImages.FRONT);
				}

			}
		});
		avatarView.setImageBitmap(post.avatar);
		nameView.setText(post.userName);
		likeButton.justChangeState(post.liked);
		commentsInfo.setText(SwipeApp.getAppContext().getResources().getString(R.string.comments2) + " " + post.commentsCount);
		likesInfo.setText(SwipeApp.getAppContext().getResources().getString(R.string.likes) + " " + post.likesCount);
		dateView.setText(SocialImages.parseTime(Integer.valueOf(post.time)));
	}

	/**
	 * Sizes in dp, multiplied by density where used; e.g. a BUTTON_SIZE of 45 at density 2 gives a
	 * 90 px button.
	 */
	public static int BUTTON_SIZE = 45;
	public static int INFO_TEXT_SIZE = 12;
	public static int MESSAGE_TEXT_SIZE = 15;
	public static int NAME_TEXT_SIZE = 15;

	private View.OnClickListener openComments = new OnClickListener() {

		@Override
		public void onClick(View v) {
			final Point realSize = new Point();
			CommonUtils.getWindowSize(realSize);
			// The screen height sets the sheet's size and slide distance; the close animation
			// keeps the value from the first open.
			final int dh = realSize.y;

			// The sheet is created once and reused on later opens, so its close-button listener is
			// attached only once.
			if (comments == null) {
				comments = new Comments(getContext(), post);
				comments.closebtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						AnimationSet set = new AnimationSet(false);
						// Slides the sheet down by its own height, 80% of the screen, and
						// MyListener removes it when the slide ends.
						Animation trans = new TranslateAnimation(0, 0, 0, dh * 0.8f);
						trans.setDuration(300);
						set.addAnimation(trans);
						MyListener listener = new MyListener();
						listener.view = comments;
						set.setAnimationListener(listener);
						comments.startAnimation(set);
					}
				});
			}

			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (dh * 0.8f));

			// Puts the sheet against the bottom. For dh = 1000 the height is 800 and the top
			// margin is (int)(199.99999 + 1) = 200.
			lp.topMargin = (int) (dh * 0.19999999f + 1f);
			lp.addRule(CENTER_HORIZONTAL);

			comments.setLayoutParams(lp);

			addView(comments);

			// Starts the sheet one sheet-height below its final place and slides it up over 300
			// ms. comments.init runs only when the slide ends.
			Animation trans = new TranslateAnimation(0, 0, dh * 0.8f, 0);
			trans.setDuration(300);

			trans.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					comments.init();
					trans.setAnimationListener(null);

				}
			});
			comments.startAnimation(trans);
		}
	};
	private Comments comments;

	/**
	 * Removes its view after a close animation. post defers the removal to a later pass of the
	 * message loop instead of doing it inside the animation callback.
	 */
	private class MyListener implements Animation.AnimationListener {

		public View view;

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			post(new Runnable() {

				@Override
				public void run() {
					removeView(view);
				}
			});

		}
	};
}
