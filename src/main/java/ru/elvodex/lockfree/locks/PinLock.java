/*
 * Shows a row of four PIN indicator circles above a keypad of ten digit buttons laid out on a 4x3
 * grid. Pressing a button appends its label to enteredPin and fills the matching circle. The
 * fourth digit triggers check, which parses the digits, compares them with the pass given to
 * setListener and reports through the LockListener. Every check ends in refresh, which empties the
 * entry and resets the circles, and refresh also runs when the view is attached to a window.
 */
package ru.elvodex.lockfree.locks;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ui.SwipeApp;

public class PinLock extends RelativeLayout {
	final int nodesCount = 12;
	final long maxPass = 1000000000000000L;
	LockListener lockListener;
	Button nodes[] = new Button[nodesCount];
	int gx = 0, gy = 0;
	ArrayList<Point> points = new ArrayList<Point>();
	Path path;
	/**
	 * -1 means no stored PIN, and check then accepts any four digits.
	 */
	long pass = -1;
	long curPass = 0;
	public boolean isEnd = false;
	private Animation scaleAnimation;
	public void setListener(LockListener lockListener, long pass) {
		this.lockListener = lockListener;
		this.pass = pass;
	}

	public PinLock(Context context) {
		this(context, null);
	}

	/**
	 * Grid slots 9 and 11 are never added to the layout, so both loops skip them and touch only
	 * the ten digit keys.
	 */
	public void disableListeners()
	{
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 3; ++j) {
				if (i * 3 + j !=9 && i * 3 + j !=11)
				{
				nodes[i * 3 + j].setOnTouchListener(null);
				}
			}
		}
	}
	public void enableListeners()
	{
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 3; ++j) {
				if (i * 3 + j !=9 && i * 3 + j !=11)
				{
				nodes[i * 3 + j].setOnTouchListener(onNodeClick);
				}
			}
		}
	}
	private View.OnTouchListener onNodeClick = new View.OnTouchListener() {

		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The length guard keeps the entry at four digits; the fourth digit runs check
				// immediately, which clears the entry again.
				if (enteredPin.length() < 4) {
					// The digit appended is the button label set in the constructor.
					enteredPin.append(((TextView) view).getText());
					// Filling circle length - 1 marks the digits from left to right.
					pins[enteredPin.length() - 1]
							.setImageResource(R.drawable.pin_circle);
				}
				if (enteredPin.length() == 4) {
					check();
				}
				
				scaleAnimation = AnimationUtils.loadAnimation(SwipeApp.getAppContext(),
		                   R.anim.app_scale);
				view.startAnimation(scaleAnimation);
				
				break;
			}
			return true;
		}
	};

	private void check() {
		// Parsing drops leading zeros: keys 0, 1, 2, 3 give 123, so a stored pass of 123 matches.
		int curPass = Integer.valueOf(enteredPin.toString());
		if (pass == curPass || pass == -1) {
			refresh();
			lockListener.onLock(true, curPass, 0, 0);
			refresh();
		} else {
			lockListener.onLock(false, curPass, 0, 0);
			Vibrator v = (Vibrator) SwipeApp.getAppContext()
					.getSystemService(Context.VIBRATOR_SERVICE);
			// Any exception from vibrate is ignored, so the shake and the reset still run.
			try {
				v.vibrate(100);
			}
			catch(Exception e)
			{
				
			}
			pinsLayout.startAnimation(shakeAnimation);
			refresh();
		}
	}

	public PinLock(Context context, AttributeSet attrs) {
		super(context, attrs);

		pinsLayout = new LinearLayout(getContext());
		LayoutParams pinParams = new LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		pinParams.addRule(CENTER_HORIZONTAL);
		pinsLayout.setLayoutParams(pinParams);

		// density is needed for the pin spacing below
		density = getResources().getDisplayMetrics().density;

		// Each circle is added before its layout params are read, because addView supplies
		// LinearLayout params whose margin can then be set; circles after the first get a 20 dp
		// left gap.
		for (int i = 0; i < 4; ++i) {
			 pins[i] = new ImageView(getContext());
			pins[i].setImageResource(R.drawable.pin_ring);
			pinsLayout.addView(pins[i]);

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pins[i].getLayoutParams();

			if (i != 0)
				lp.leftMargin = (int) (20 * density);
		}

		addView(pinsLayout);

		enteredPin = new StringBuilder();
		shakeAnimation = AnimationUtils.loadAnimation(SwipeApp.getAppContext(),
                R.anim.shake);

		nodeSize = (int) (60 * density);

		viewSize = (int) (320 * density);

		offsetX = (int) (nodeSize / 2f);
		offsetY = (int) (nodeSize / 2f + 20 * density);

		// At density 1 this gives nodeSize 60, offsetX 30, offsetY 50 and nodeDist (320 - 60 - 60
		// - 60) / 2 = 70, so the columns start at 30, 100 and 170 and the rows at 50, 120, 190 and
		// 260.
		nodeDist = (int) ((viewSize - 60*density - offsetX * 2f - nodeSize) / 2f);

		// All twelve buttons are created so that indexes match the grid, but only ten are
		// configured and added.
		for (int i = 0; i < nodesCount; ++i) {
			nodes[i] = new Button(context);
		}

		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 3; ++j) {
				if (i * 3 + j !=9 && i * 3 + j !=11)
				{
				LayoutParams lp = new LayoutParams(nodeSize, nodeSize);

				lp.leftMargin = nodeDist * j + offsetX;
				lp.topMargin = nodeDist * i + offsetY;

				nodes[i * 3 + j].setBackgroundResource(R.drawable.pin_btn);
				nodes[i * 3 + j].setLayoutParams(lp);
				nodes[i * 3 + j].setTextColor(Color.WHITE);
				nodes[i * 3 + j].setGravity(Gravity.CENTER_VERTICAL
						| Gravity.CENTER_HORIZONTAL);
				// Labels follow position, with slot n showing n + 1, which gives 1 to 9 in the top
				// three rows; slot 10 would read 11 and is relabelled 0 below.
				nodes[i * 3 + j].setText(i * 3 + j + 1 + "");
				nodes[i * 3 + j].setOnTouchListener(onNodeClick);
				addView(nodes[i * 3 + j]);
				}
			}
		}
		nodes[10].setText("0");
	}

	public void refresh() {
		enteredPin.setLength(0);
		for (int i = 0; i < 4; ++i) {
			pins[i].setImageResource(R.drawable.pin_ring);
		}
	}

	private int nodeSize = 0;
	private int nodeDist = 0;
	private int offsetX = 0;
	private int offsetY = 0;
	private int viewSize = 0;

	float density = 0;

	ImageView[] pins = new ImageView[4];
	LinearLayout pinsLayout;
	StringBuilder enteredPin;
	Animation shakeAnimation;

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Clears any digits left from before the view was attached.
		refresh();
	}
}
