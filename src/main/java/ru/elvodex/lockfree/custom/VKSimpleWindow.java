/*
 * Lays out one social post inside a ContentLayout in one of two forms, chosen by setPost. hardInit
 * keeps the full-size banner image and pins SocialButtons to the bottom. simpleInit swaps the
 * image for a white card with avatar, name, date, text, an optional framed photo and
 * ShortSocialButtons. setImageView has to run before setPost, because both the choice and the card
 * read imageView.bannerObject. Taps later arrive through changeWidgets, which may open every photo
 * of the post in a full-screen pager.
 */
package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.graphics.Color;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.ads.SocialImages;
import ru.elvodex.lockfree.ads.VKImages;
import ru.elvodex.lockfree.ui.ContentLayout;
import ru.elvodex.lockfree.ui.LockPagerView;
import ru.elvodex.lockfree.uivk.ExtendedViewPager;
import ru.elvodex.lockfree.util.CommonUtils;

public class VKSimpleWindow extends ContentLayout {
	ImageView avatarView = new ImageView(getContext());
	ImageView photoView = new ImageView(getContext());
	TextView nameView = new TextView(getContext());
	TextView dateView = new TextView(getContext());
	EllipsizingTextView textView = new EllipsizingTextView(getContext());
	SocialImages.Post post;
	int margin = (int)(CommonUtils.getDensity()*10);
	int padding = (int)(CommonUtils.getDensity()*10);
	int photoPadding = (int)(CommonUtils.getDensity()*12);

	public VKSimpleWindow(Context context) {
		super(context);
	}

	@Override
	public void setImageView(TouchImageView imageView) {
		this.imageView=imageView;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(lp);
		addView(imageView);	
		
	}
	
	/**
	 * Linear scan of VKImages.textGroups that returns true when id is listed; owners listed there
	 * always get the card form.
	 */
	private boolean checkGroup(long id) {
		boolean result = false;
		for (int i=0; i< VKImages.textGroups.length; i++) {
			if (VKImages.textGroups[i]==id) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public void setPost(SocialImages.Post post) {
		this.post = post;
		// The full-image form is chosen only when the owner is not listed, a banner exists, the
		// post has no extra photos, the banner is at least a third of the window height, and its
		// height/width ratio does not exceed the window's. Example: a 1080x1920 window (ratio
		// 1.78) with a 1080x1000 banner gives 3000 >= 1920 and 0.93 <= 1.78, so hardInit runs; a
		// 600x1500 banner (ratio 2.5) goes to simpleInit.
		if (!checkGroup(post.ownerID)&&imageView.bannerObject.banner!=null&&post.photos==null&&imageView.bannerObject.banner.getHeight()*3>=LockPagerView.getHardInstance().windowHeight) {
			if  ((float)imageView.bannerObject.banner.getHeight()/(float)imageView.bannerObject.banner.getWidth()>
			 ((float)LockPagerView.getHardInstance().windowHeight/(float)LockPagerView.getHardInstance().windowWidth)) {
				simpleInit();
			} else {
				hardInit();
			}
		} else {
			simpleInit();
		}
		
	}
	
	private void hardInit(){
		isSimple = false;
		SocialButtons simpleButtons = new SocialButtons(getContext(), this);
		simpleButtons.setPost(post);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		simpleButtons.setLayoutParams(lp);
		addView(simpleButtons);
	}
	
	private void simpleInit(){
		isSimple = true;
		float density = CommonUtils.getDensity();
		setBackgroundColor(Color.WHITE);
		avatarView.setImageBitmap(post.avatar);
		// http and www spans leave the lock screen for the link. A club span carries a number
		// whose negation is the owner id, and the pager reopens only when that owner is not
		// already shown; val has to parse as an integer here.
		textView.setTextWithSpans(post.text, new SpanClickListener(){
			@Override
			public void onClick(String type, String val) {
				if (type.equals("http")||type.equals("www")) {
					LockPagerView.getHardInstance().unlockToOtherURL(val);
				} else if (type.equals("club"))
					if (SocialImages.currentOwner!=-Integer.valueOf(val))
							LockPagerView.getHardInstance().initSocialPager(post.type, -Integer.valueOf(val), SocialImages.FRONT);
			}
		});
		textView.setAutoLinkMask(Linkify.WEB_URLS);
		nameView.setText(post.userName);
		dateView.setText(SocialImages.parseTime(Integer.valueOf(post.time)));
		photoView.setImageBitmap(imageView.bannerObject.banner);
		// The card shows the banner in photoView instead, so the full-size image view is taken out
		// of the layout.
		removeView(imageView);
		RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams((int)(60*density), (int)(60*density));
		// When checkForUpOffset is false, the avatar is also pushed below the status bar.
		if(!CommonUtils.checkForUpOffset()){
			avatarParams.topMargin = Images.getStatusBarHeight() + margin*2;
		}else{
			avatarParams.topMargin = margin*2;
		}
		avatarParams.leftMargin = margin;
		avatarView.setLayoutParams(avatarParams);
		avatarView.setBackgroundResource(R.drawable.photo_circle);
		// A one-dp inset lets the photo_circle background show as a rim around the avatar.
		avatarView.setPadding((int)(density), (int)(density), (int)(density), (int)(density));
		avatarView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				if (SocialImages.currentOwner!=post.ownerID)
						LockPagerView.getHardInstance().initSocialPager(post.type, (int)post.ownerID, SocialImages.FRONT);
			}
			
		});
				
		// Ids 1, 2, 3 and 100 tie the RelativeLayout rules together for the avatar, text, photo
		// and name.
		avatarView.setId(1);
		textView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
			// Only cut-off text opens a TextWindow, added over LockPagerView and given the whole
			// post.
			if (textView.isEllipsized()) {
					TextWindow window = new TextWindow(getContext(), null);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					window.setLayoutParams(lp);
					LockPagerView.getHardInstance().addView(window);
					window.setPost(post);
				}
			
			}
		});
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// No banner, or one 30 px tall or less, counts as no photo. Such posts show text only.
		if (imageView.bannerObject.banner!=null&&imageView.bannerObject.banner.getHeight()>30) {
			textParams.addRule(RelativeLayout.BELOW, 1);
			textParams.topMargin = margin;
			textView.setMaxLines(5);
		} else if (post.text.length()<180){
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
			textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			textView.setMaxLines(150);
			textView.setOnClickListener(null);
		}else {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			textView.setMaxLines(10);
			textParams.addRule(RelativeLayout.BELOW, 1);
			textParams.topMargin = margin;
		}
		textParams.leftMargin = margin;
		textParams.rightMargin = margin;
		
		textView.setLayoutParams(textParams);
		textView.setId(2);
		textView.setEllipsizeColor(Color.GRAY);
		textView.setEllipsizeText("...Показать полностью");
		textView.setTextColor(Color.BLACK);
		if (imageView.bannerObject.banner!=null&&imageView.bannerObject.banner.getHeight()>30){
			RelativeLayout.LayoutParams photoCountParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			photoCountParams.addRule(RelativeLayout.ALIGN_BOTTOM, 3);
			photoCountParams.addRule(RelativeLayout.ALIGN_RIGHT, 3);
			RelativeLayout.LayoutParams photoParams;
			// Tall or square photos get a square box of windowWidth - 2*photoPadding, filled by
			// CENTER_CROP, over a black view windowWidth - 2*margin tall. With windowWidth 1080
			// and density 3, margin is 30 and photoPadding 36: the photo is 1008 px square and the
			// black view 1020 px, leaving a 6 px black rim.
			if (imageView.bannerObject.banner.getHeight()>=imageView.bannerObject.banner.getWidth()){
				photoParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LockPagerView.getHardInstance().windowWidth-photoPadding*2);
				photoParams.topMargin = photoPadding;
				photoParams.leftMargin = photoPadding;
				photoParams.rightMargin = photoPadding;
				View view = new View(getContext());
				RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LockPagerView.getHardInstance().windowWidth-margin*2);
				viewParams.addRule(RelativeLayout.BELOW, 2);
				viewParams.topMargin=margin;
				viewParams.leftMargin = margin;
				viewParams.rightMargin = margin;
				view.setBackgroundColor(Color.BLACK);
				view.setLayoutParams(viewParams);
				addView(view);
			}else {
				// Wide photos keep their aspect at the box width: a 1200x800 banner with
				// windowWidth 1080 and photoPadding 36 scales by 1008/1200 = 0.84 to 1008x672.
				float scale = (float)(LockPagerView.getHardInstance().windowWidth -photoPadding*2)/imageView.bannerObject.banner.getWidth();
				photoParams = new RelativeLayout.LayoutParams(LockPagerView.getHardInstance().windowWidth-photoPadding*2, (int)(imageView.bannerObject.banner.getHeight()*scale));
				photoParams.topMargin = photoPadding;
				photoParams.leftMargin = photoPadding;
				photoParams.rightMargin = photoPadding;
				View view = new View(getContext());
				RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				viewParams.addRule(RelativeLayout.ALIGN_TOP, 3);
				viewParams.addRule(RelativeLayout.ALIGN_BOTTOM, 3);
				// The black view is aligned to the photo's top and bottom, and these negative
				// margins stretch it past both edges by photoPadding - margin pixels, giving the
				// same rim as the square case.
				viewParams.topMargin = -photoPadding+margin;
				viewParams.leftMargin = (margin);
				viewParams.rightMargin = (margin);
				viewParams.bottomMargin = (-photoPadding+margin);
				view.setBackgroundColor(Color.BLACK);
				view.setLayoutParams(viewParams);
				addView(view);
			}
			photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			photoParams.addRule(RelativeLayout.BELOW, 2);
			photoView.setLayoutParams(photoParams);
			photoView.setId(3);
			addView(photoView);
			// The count adds one for the banner itself, matching onPhotoClick, where imageLink
			// comes first in the URL list.
			if (post.photos!=null) {
				setCountView(photoView, post.photos.size()+1);
			}
		}
		RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nameParams.addRule(RelativeLayout.RIGHT_OF, 1);
		nameParams.addRule(RelativeLayout.ALIGN_TOP, 1);
		nameParams.leftMargin = margin;
		nameView.setLayoutParams(nameParams);
		nameView.setId(100);
		nameView.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		timeParams.addRule(RelativeLayout.RIGHT_OF, 1);
		timeParams.addRule(RelativeLayout.BELOW, 100);
		timeParams.leftMargin = margin;
		dateView.setLayoutParams(timeParams);
		dateView.setTextColor(Color.GRAY);
		
		addView(avatarView);
		addView(textView);
		addView(nameView);
		addView(dateView);
		ShortSocialButtons simpleButtons = new ShortSocialButtons(getContext(), this);
		simpleButtons.setPost(post);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		simpleButtons.setLayoutParams(lp);
		addView(simpleButtons);
	}
	
	/**
	 * Overlays a translucent caption along the bottom edge of image, found by its id, so image
	 * must already carry that id.
	 */
	private void setCountView(ImageView image, int count) {
		TextView tv = new TextView(getContext());
		tv.setBackgroundResource(R.color.transblack);
		tv.setText(count + " фотограф"+getEnd(count));
		tv.setGravity(Gravity.LEFT);
		tv.setPadding(margin, margin, 0, margin);
		tv.setShadowLayer(1, 1, 1, Color.BLACK);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, image.getId());
		lp.leftMargin = margin;
		lp.rightMargin = margin;
		tv.setLayoutParams(lp);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		addView(tv);
	}
	
	/**
	 * Picks the ending by count alone: 1 gets the first suffix, 0 and 2 to 4 get the second, and 5
	 * and above get the third.
	 */
	private String getEnd(int count){
		if (count<5) {
			return (count==1)?"ия":"ии";
		} else {
			return "ий";
		}
	}
	
	private boolean isSimple = false;
	int currentML = 5;
	
	@Override
	public void setInfoView() {
		
	}
	
	@Override
	public void changeWidgets(float x, float y) {
		// Taps are ignored while the banner is still being prepared. In card form only a tap
		// inside photoView opens the pager. In full-image form any tap does, with no view passed.
		if (!imageView.bannerObject.inPreparing) {
			if (isSimple) {
				if (checkBounds(photoView, x, y)) onPhotoClick.onClick(photoView);
			} else {
				onPhotoClick.onClick(null);
			}
		}
	}
	
	/**
	 * getX and getY give the view's position in its parent, translation included, so x and y must
	 * be in this layout's coordinates; points exactly on an edge count as outside.
	 */
	private boolean checkBounds(View view, float x, float y) {
		return view.getX()<x&&(view.getX()+view.getWidth()>x)&&(view.getY()<y)&&(view.getY()+view.getHeight()>y);
	}
	
	private OnClickListener onPhotoClick = new OnClickListener(){
		@Override
		public void onClick(View view) {
			// The banner's link goes first and the extra photos follow in order. The main pager is
			// hidden while the photo pager is added on top of LockPagerView.
			ArrayList<String> urls = new ArrayList<String>();			
			urls.add(post.imageLink);
			if (post.photos!=null) {
				for (int i = 0; i<post.photos.size(); i++){
					urls.add(post.photos.get(i));
				}
			}
			ExtendedViewPager pager = new ExtendedViewPager(getContext(), urls, VKSimpleWindow.this);
			pager.setBackgroundResource(R.color.black);
			LockPagerView.getHardInstance().getPager().setVisibility(View.GONE);
			LockPagerView.getHardInstance().addView(pager);
		}
		
	};
}
