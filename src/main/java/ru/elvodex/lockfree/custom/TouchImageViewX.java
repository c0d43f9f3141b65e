/*
 * Social variant: isSocial lets the wave run even when preferences turn it off. After each bitmap
 * load outside preparation, it fetches the post for the banner and passes it to the content
 * layout, so setContent must come before setImageBitmap.
 */
package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;

import ru.elvodex.lockfree.ads.SocialImages;
import ru.elvodex.lockfree.ui.SocialLayout;

public class TouchImageViewX extends TouchImageView {
	
	SocialImages.Post post;
	
	public TouchImageViewX(Context context, ViewPager pager) {
		super(context, pager);
		
		isSocial = true;
		
	}

	

	
	@Override
	public void onDraw(Canvas c) {
		super.onDraw(c);
	}
	
	
	public void setContent(SocialLayout content) {
		this.content = content;
	}
	
	
	@Override
    public void setImageBitmap(Bitmap bmp) {
		super.setImageBitmap(bmp);
		
		if (!bannerObject.inPreparing) {
			post = SocialImages.getPostInfo(bannerObject, bannerObject.socialType );
			
			content.setPost(post);
		}
	  }
	
}
