/*
 * Builds the overlay for one social post: avatar, author name, a message truncated to three lines,
 * like, share and comment buttons, and like and comment counters. setPost binds the post and must
 * be called before any click arrives, because every listener reads the post field. Tapping a
 * truncated message opens a SocialWindow in the shared socialLayout and hides this view until
 * onSocialClose restores it. The comment button and both counters slide a Comments panel up into
 * socialLayout; its close button slides the panel down and removes it. Like changes update the
 * post's count locally and send the change through SocialImages.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.SocialImages;
import ru.elvodex.lockfree.ads.VKImages;
import ru.elvodex.lockfree.ui.LockPagerView;
import ru.elvodex.lockfree.ui.SwipeApp;
import ru.elvodex.lockfree.util.CommonUtils;

public class SocialButtons extends RelativeLayout {
	
	/**
	 * These values are in dp. BUTTON_SIZE is multiplied by density where used, and text sizes are
	 * applied with COMPLEX_UNIT_DIP.
	 */
	public static int BUTTON_SIZE = 45;
	public static int NAME_TEXT_SIZE = 15;
	public static int INFO_TEXT_SIZE = 12;
	public static int MESSAGE_TEXT_SIZE = 15;
	
	SocialImages.Post post;
	
	/**
	 * Field initializers run after super(context) has returned, so getContext() is already
	 * available here.
	 */
	ImageView avatarView = new ImageView(getContext());
	TextView nameView = new TextView(getContext());
	private SimpleToggleButton likeButton = new SimpleToggleButton(getContext());
	private Button shareButton = new TransButton(getContext());
	private Button commentsButton = new TransButton(getContext());
	private LinearLayout buttonsLayout = new LinearLayout(getContext());
	private TextView commentsInfo = new TextView(getContext());
	private TextView likesInfo = new TextView(getContext());
	private EllipsizingTextView messageView = new EllipsizingTextView(getContext());
	
	private Comments comments;
	
	private RelativeLayout socialLayout;
	private float density;
	
	
	public SocialButtons(Context context, RelativeLayout socialLayout) {
		super(context);
		this.socialLayout = socialLayout;
		density = CommonUtils.getDensity();
		// Fixed ids used by the layout rules: 10 is the avatar, 12 the separator line, 30
		// commentsInfo and 40 nameView. Changing one means changing every rule that names it.
		avatarView.setId(10);
		
		// Padding in dp: 10 left and right, 15 top and 7 bottom.
		setPadding((int) (10*density), (int) (15*density), (int) (10*density), (int) (7*density));
		setBackgroundResource(R.drawable.gradient);
		
		RelativeLayout.LayoutParams avatarLP = new RelativeLayout.LayoutParams((int) (60*density), (int) (60*density));
		avatarLP.leftMargin = (int) (4*density);
		
		avatarView.setBackgroundResource(R.drawable.photo_circle_white);
		// A 1 dp inset lets the white circle background show as a thin border around the avatar
		// bitmap.
		avatarView.setPadding((int)(density), (int)(density), (int)(density), (int)(density));
		avatarView.setLayoutParams(avatarLP);
		avatarView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the author's pager only when that owner is not already shown; ownerID is
				// narrowed to int for the call.
				if(SocialImages.currentOwner!=post.ownerID){
					LockPagerView.getHardInstance().initSocialPager(post.type,(int) post.ownerID, SocialImages.FRONT);
				}
			}
		});
		
		RelativeLayout.LayoutParams nameLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nameLP.addRule(RelativeLayout.RIGHT_OF, 10);
		nameLP.leftMargin = (int)(10*density);
		nameView.setLayoutParams(nameLP);
		
		nameView.setId(40);
	
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, INFO_TEXT_SIZE);
		nameView.setTextColor(Color.WHITE);
		
		likeButton.setStates(R.drawable.like_btn, R.drawable.like_btn_presed);
		// Fires only on touch-driven changes. setPost uses justChangeState, so binding a post
		// never sends or removes a like.
		likeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					// The count and liked flag change locally before the request is sent, so the
					// label updates at once.
					post.likesCount++;
					likesInfo.setText(SwipeApp.getAppContext().getResources().getString(R.string.likes)+" "+post.likesCount);
					post.liked = true;
					SocialImages.sendLike(post);
				}else{
					post.likesCount--;
					likesInfo.setText(SwipeApp.getAppContext().getResources().getString(R.string.likes)+" "+post.likesCount);
					post.liked = false;
					SocialImages.removeLike(post);
				}
				
			}
		});
		
		 // A 1 dp separator below the avatar, with 10 dp margins on both sides. Its id 12 lets the
		 // button row and commentsInfo sit below it.
		 View line = new View(getContext());
		 line.setBackgroundColor(0x77ffffff);
		 RelativeLayout.LayoutParams lineLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (1*density));
		 lineLP.addRule(RelativeLayout.BELOW, 10);
		 lineLP.rightMargin = (int) (10*density);
		 lineLP.leftMargin = (int) (10*density);
		 lineLP.topMargin = (int) (10*density);
		 line.setId(12);
		 line.setLayoutParams(lineLP);
		 addView(line);
		
		shareButton.setBackgroundResource(R.drawable.share2_btn);
		shareButton.setOnClickListener(onShare);
		
		commentsButton.setBackgroundResource(R.drawable.comment_btn);
		
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int) (BUTTON_SIZE*density),(int) (BUTTON_SIZE*density));
		likeButton.setLayoutParams(llp);
		
		llp = new LinearLayout.LayoutParams((int) (BUTTON_SIZE*density),(int) (BUTTON_SIZE*density));
		llp.leftMargin = (int) (10*density);
		shareButton.setLayoutParams(llp);
		
		llp = new LinearLayout.LayoutParams((int) (BUTTON_SIZE*density),(int) (BUTTON_SIZE*density));
		llp.leftMargin = (int) (10*density);
		commentsButton.setLayoutParams(llp);
		
		buttonsLayout.addView(likeButton);
		buttonsLayout.addView(shareButton);
		buttonsLayout.addView(commentsButton);
		addView(buttonsLayout);
		 
		
		// The LayoutParams are read after addView, which gives the child default RelativeLayout
		// params; before that call getLayoutParams would return null.
		RelativeLayout.LayoutParams buttonsLP = (android.widget.RelativeLayout.LayoutParams) buttonsLayout.getLayoutParams();
		buttonsLP.addRule(RelativeLayout.BELOW, 12);
		// density truncated to int, which is roughly a 1 dp gap.
		buttonsLP.topMargin = (int) CommonUtils.getDensity();
		
		RelativeLayout.LayoutParams iflp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		likesInfo.setTextColor(Color.WHITE);
		likesInfo.setGravity(Gravity.RIGHT);
		likesInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, INFO_TEXT_SIZE);
		// likesInfo goes under commentsInfo (id 30), and both are aligned to the parent's right,
		// so the two counters stack at the right under the separator.
		iflp.addRule(RelativeLayout.BELOW, 30);
		iflp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		iflp.topMargin = (int)(1*density);
		
		likesInfo.setLayoutParams(iflp);
		
		likesInfo.setOnClickListener(openComments);
		
		iflp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		commentsInfo.setTextColor(Color.WHITE);
		commentsInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, INFO_TEXT_SIZE);
		commentsInfo.setGravity(Gravity.RIGHT);
		
		iflp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		iflp.topMargin = (int) (4*density);
		iflp.addRule(RelativeLayout.BELOW, 12);
		
		
		commentsInfo.setLayoutParams(iflp);
		commentsInfo.setId(30);
		commentsInfo.setOnClickListener(openComments);
		
		addView(likesInfo);
		addView(commentsInfo);
		
		//message view
		
		RelativeLayout.LayoutParams mvlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// The message starts at the name's left edge (id 40), sits below the name and ends level
		// with the avatar's bottom, filling the area beside the avatar.
		mvlp.addRule(RelativeLayout.ALIGN_LEFT, 40);
		mvlp.addRule(RelativeLayout.BELOW, nameView.getId());
		mvlp.addRule(RelativeLayout.ALIGN_BOTTOM, avatarView.getId());
		
		messageView.setLayoutParams(mvlp);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, INFO_TEXT_SIZE);
		// Text longer than three lines is cut and ends with the gray suffix. That cut makes
		// isEllipsized true, which openSocialWindow checks.
		messageView.setMaxLines(3);
		messageView.setEllipsizeText("...Показать полностью");
		messageView.setEllipsizeColor(Color.GRAY);
		messageView.setTextColor(Color.WHITE);
		
		messageView.setOnClickListener(openSocialWindow);
		
		
		addView(avatarView);
		addView(nameView);
		addView(messageView);
		
		commentsButton.setOnClickListener(openComments);
	}


	/**
	 * Opens the full post only when the message was truncated. It pauses the current page view,
	 * adds a SocialWindow to socialLayout and hides both LockPagerView's buttonList and this view;
	 * onSocialClose undoes each step.
	 */
	private View.OnClickListener openSocialWindow = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if(messageView.isEllipsized()){
				LockPagerView.getHardInstance().getPager().getCurrentView().onPause();

				SocialWindow socialWindow = new SocialWindow(getContext(), SocialButtons.this);
				socialWindow.setPost(post);
				socialLayout.addView(socialWindow);
				LockPagerView.getHardInstance().buttonList.setVisibility(View.INVISIBLE);
				SocialButtons.this.setVisibility(View.INVISIBLE);
				
			}
			
			
			
		}
	};

	
	/**
	 * Posts of type 2 are reposted through VKImages. Other posts pass text and link as the clicked
	 * view's tag to the shared share handler; for example, text "Hi" and link "L" give "Hi\nL\n".
	 * A null field is concatenated as "null".
	 */
	private View.OnClickListener onShare = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if(post.type==2){
				VKImages.doRepost(post);
			}else{
				v.setTag("" + post.text +"\n"+post.link+"\n");
				LockPagerView.getHardInstance().onShareClick.onClick(v);
			
			}
		}
	};
	
	
	private View.OnClickListener openComments = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Pauses the current page view while the panel is open; the close listener below
			// resumes its imageView.
			LockPagerView.getHardInstance().getPager().getCurrentView().onPause();
			Point mSize = new Point();
			CommonUtils.getWindowSize(mSize);
			// Window height in pixels; the panel's height, margin and slide distance are all
			// derived from it.
			final int dh = mSize.y;
			// Comments is built once per post and reused. Its close listener keeps the dh from the
			// first open.
			if(comments==null || comments.post!=post){
				comments = new Comments(getContext(), post);
				comments.closebtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Resumes the page view, slides the panel down by 80% of dh over 300 ms,
						// and lets MyListener detach it once the animation ends.
						LockPagerView.getHardInstance().getPager().getCurrentView().imageView.onResume();
						
						AnimationSet animationSet = new AnimationSet(false);
						TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, dh*0.8f);
						animation.setDuration(300);
						animationSet.addAnimation(animation);
						MyListener listener = new MyListener();
						listener.view = comments;
						animationSet.setAnimationListener(listener);
						comments.startAnimation(animationSet);
						
					}
				});
			}
			
			// The panel takes 80% of the height, and the margin takes the rest. With dh = 1920,
			// height is (int)1536.00002 = 1536 and margin is (int)(383.99998 + 1) = 384. The +1
			// offsets float error so the two parts add up to 1920.
			RelativeLayout.LayoutParams commentsLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(dh*0.8f)); 
			commentsLp.topMargin = (int) (dh*(1-0.8f)+1); //one from borders
			commentsLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			comments.setLayoutParams(commentsLp);
			// A reused panel can be added again because the close animation's MyListener removed
			// it from socialLayout.
			socialLayout.addView(comments);
			
			// Starts the panel 80% of dh below its final place and slides it up over 300 ms.
			TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, dh*0.8f, Animation.ABSOLUTE, 0);
			animation.setDuration(300);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
											
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Comments are initialized only after the panel has settled. The listener is
					// then detached from this animation object.
					comments.init();
					animation.setAnimationListener(null);
					
				}
			});
			comments.startAnimation(animation);
			
		}
	};
	
	/**
	 * Call this before any click handler runs; it refreshes every bound view for the new post.
	 */
	public void setPost(final SocialImages.Post post){
		this.post = post;
		
		if(post.canComment){
			commentsButton.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE instead of GONE keeps the button's space in the row.
			commentsButton.setVisibility(View.INVISIBLE);
		}
		avatarView.setImageBitmap(post.avatar);
		nameView.setText(post.userName);
		
		messageView.setTextWithSpans(post.text, new SpanClickListener() {
			
			@Override
			public void onClick(String type, String data) {
				// For a club span data is the club's id. Its wall has the negated id as owner.
				if(type.equals("http") || type.equals("www")){
					// Web spans unlock to the given URL; span types other than http, www and club
					// are ignored.
					LockPagerView.getHardInstance().unlockToOtherURL(data);
				}else if(type.equals("club")){
					// For example, data "123" compares against and opens owner -123. Non-numeric
					// data makes Integer.valueOf throw NumberFormatException.
					if(SocialImages.currentOwner!=-Integer.valueOf(data)){
						LockPagerView.getHardInstance().initSocialPager(post.type,-Integer.valueOf(data), SocialImages.FRONT);
					}
				}
				
			}
		});
		// Uses the silent setter so showing an already liked post does not send another like.
		likeButton.justChangeState(post.liked);
		
		commentsInfo.setText(SwipeApp.getAppContext().getResources().getString(R.string.comments2)+" "+post.commentsCount);
		likesInfo.setText(SwipeApp.getAppContext().getResources().getString(R.string.likes)+" "+post.likesCount);
		
	}
	
	/**
	 * Undoes openSocialWindow: it removes the window, resumes the page image, and shows the button
	 * list and this view again.
	 */
	public void onSocialClose(SocialWindow window){
		socialLayout.removeView(window);
		LockPagerView.getHardInstance().getPager().getCurrentView().imageView.onResume();
		LockPagerView.getHardInstance().buttonList.setVisibility(View.VISIBLE);
		SocialButtons.this.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Detaches view from socialLayout when its animation ends. The removal is posted to the
	 * message queue so it does not happen inside the animation callback during drawing.
	 */
	private class MyListener implements Animation.AnimationListener{

		public View view;
		
		
		@Override
		public void onAnimationEnd(Animation animation) {
			post(new Runnable(
					
					) {
				
				@Override
				public void run() {
					socialLayout.removeView(view);
					
				}
			});
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
	}

}
