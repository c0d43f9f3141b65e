/*
 * Builds, in code, a banner row for an advertised app: a square icon on the left, a two-line
 * ellipsized description beside it, two small gray captions under that, and a download button at
 * the right. The constructor creates the five child views and places them with RelativeLayout
 * rules that refer to one another by the fixed ids below. setContent then fills them from a
 * BannerObject and makes the button call LockPagerView's unlockToURL.
 */
package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.BannerObject;
import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.ui.LockPagerView;
import ru.elvodex.lockfree.ui.SwipeApp;
import ru.elvodex.lockfree.util.CommonUtils;

public class AdButtons extends RelativeLayout {

	ImageView iconView;
	Button button;
	TextView freeView1, freeView2;
	EllipsizingTextView descView;

	/**
	 * Screen density, used to turn dp sizes into pixels.
	 */
	float density = CommonUtils.getDensity();

	/**
	 * The RelativeLayout rules look sibling views up by these ids, so the ids only need to be
	 * distinct within this layout.
	 */
	int iconID = 1;
	int descID = 2;
	int buttonID = 3;
	int free1ID = 4;
	int free2ID = 5;

	/**
	 * Both are dp values truncated to whole pixels; at density 2.0, margin is 20 px and margin50
	 * is 50 px.
	 */
	int margin = (int) (CommonUtils.getDensity() * 10);
	int margin50 = (int) (CommonUtils.getDensity() * 25);

	public AdButtons(Context context) {
		super(context);
		descView = new EllipsizingTextView(getContext());
		freeView1 = new TextView(getContext());
		freeView2 = new TextView(getContext());
		iconView = new ImageView(getContext());
		button = new Button(getContext());

		setPadding(0, margin, 0, 0);
		setBackgroundResource(R.color.midtransblack);

		// icon
		RelativeLayout.LayoutParams iconLP = new RelativeLayout.LayoutParams(
				(int) (75.f * density), (int) (75.f * density));
		// The icon is 75 dp square, so at density 2.0 it is 150 by 150 px, inset one margin from
		// the left edge.
		iconLP.leftMargin = margin;

		iconView.setId(iconID);
		iconView.setLayoutParams(iconLP);

		// desc

		RelativeLayout.LayoutParams descLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// The description sits right of the icon with its top edge level with the icon's, and
		// MATCH_PARENT lets it run to the right edge minus one margin.
		descLP.addRule(RelativeLayout.RIGHT_OF, iconID);
		descLP.addRule(RelativeLayout.ALIGN_TOP, iconID);
		descLP.leftMargin = margin;
		descLP.rightMargin = margin;

		// The text is cut to two lines, and overflow ends in a white "..." that matches the white
		// text.
		descView.setMaxLines(2);
		descView.setEllipsizeColor(0xffffffff);
		descView.setEllipsizeText("...");
		descView.setTextColor(0xffffffff);
		descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		descView.setId(descID);
		descView.setLayoutParams(descLP);

		// button

		RelativeLayout.LayoutParams buttonLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// The button's top is level with the first caption and its bottom with the second, so its
		// height spans both captions. It sits between the second caption and the parent's right
		// edge, inset two margins. These rules name free1ID and free2ID before those views are
		// added, which works because RelativeLayout resolves rules at layout time.
		buttonLP.addRule(RelativeLayout.ALIGN_TOP, free1ID);
		buttonLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buttonLP.addRule(RelativeLayout.ALIGN_BOTTOM, free2ID);
		buttonLP.addRule(RelativeLayout.RIGHT_OF, free2ID);
		buttonLP.rightMargin = margin * 2;
		buttonLP.topMargin = (int) (3 * density);

		button.setGravity(Gravity.CENTER);
		// The button has no vertical padding, so its height comes from the caption-aligned rules.
		button.setPadding((int) (5 * density), 0, (int) (5 * density), 0);
		button.setId(buttonID);
		button.setBackgroundResource(R.drawable.green_rounded_btn);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		button.setLayoutParams(buttonLP);

		// freeview1

		RelativeLayout.LayoutParams free1LP = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		freeView1.setId(free1ID);
		// The second caption is pinned to the icon's bottom and the first sits directly above it,
		// so the captions stack upward from the icon's bottom edge.
		free1LP.addRule(RelativeLayout.ABOVE, free2ID);
		free1LP.addRule(RelativeLayout.RIGHT_OF, iconID);
		free1LP.leftMargin = margin;
		free1LP.rightMargin = margin;
		freeView1.setTextColor(Color.GRAY);
		freeView1.setLayoutParams(free1LP);
		freeView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

		// freeview2

		RelativeLayout.LayoutParams free2LP = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		free2LP.addRule(RelativeLayout.ALIGN_BOTTOM, iconID);
		free2LP.addRule(RelativeLayout.RIGHT_OF, iconID);
		free2LP.leftMargin = margin;
		free2LP.rightMargin = margin;
		freeView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		freeView2.setLayoutParams(free2LP);
		freeView2.setId(free2ID);
		freeView2.setTextColor(Color.GRAY);

		// Positions come from the rules, so the order of addView only sets drawing order.
		addView(iconView);

		button.setText(SwipeApp.getLocString(R.string.download));
		addView(button);
		addView(descView);
		addView(freeView1);
		addView(freeView2);

	}

	/**
	 * Can be called again for another banner; each call replaces the icon, the text and the click
	 * listener. The icon is read under the key "adApp" plus the banner id, so banner 7 reads
	 * "adApp7".
	 */
	public void setContent(BannerObject bo) {
		Bitmap bmp = Images.loadBitmap("adApp" + bo.bannerID);
		iconView.setImageBitmap(bmp);
		descView.setText(bo.description);
		// These captions are fixed strings, the same for every banner.
		freeView1.setText("Бесплатно в Goggle Play");
		freeView2.setText("Нажмите, чтобы скачать");
		// The click handler does not look at which banner is shown.
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				LockPagerView.getHardInstance().unlockToURL();
				
			}
		});
	}

}
