/*
 * Fills a transparent LinearLayout with four TransButtons, one per entry of prefs, each a 60 dp
 * square; the constants only fix how many buttons are made.
 */
package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.elvodex.lockfree.R;

public class Widgets extends LinearLayout {
	static final int SMS = 0;
	static final int PLAYER = 1;
	static final int CAMERA = 2;
	static final int BROWSER = 3;
	ArrayList<TransButton> btns;
	public SimpleToggleButton favBtn;
	/**
	 * Static, so one listener is shared by every Widgets instance.
	 */
	public static OnWidgetsClickListener onWidgetsClickListener;
	public Widgets(Context context) {
		this(context, null);
	}

	public Widgets(Context context, AttributeSet attrs) {
		super(context, attrs);
		initButtons();
	}
	
	private float density;

	private void initButtons() {
		setBackgroundColor(getResources().getColor(R.color.transparent));
		int[] prefs = { SMS, PLAYER, CAMERA, BROWSER };

		density = getResources().getDisplayMetrics().density;

		// 60 dp converted to pixels, such as 120 px at density 2, and used for both width and
		// height.
		final int buttonSize = (int)(60* density);
		
		btns = new ArrayList<TransButton>();
		for (int i = 0; i<prefs.length; i++) {
			TransButton btn = new TransButton(getContext());
			btn.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
			btns.add(btn);
			addView(btn);
		}

	
	}
	

	public interface OnWidgetsClickListener {
		public void onClick();
	}
	
	
}
