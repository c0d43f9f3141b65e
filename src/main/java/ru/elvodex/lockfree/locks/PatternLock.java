/*
 * Draws a 3x3 grid of node images and turns a finger drag across them into a numeric code, one
 * decimal digit (1 to 9) per newly touched node. The touch listener records touched node centres
 * in points and the finger position in gx and gy, then invalidates so onDraw traces the path. On
 * release it compares the code with the stored pass and reports through the LockListener given to
 * setListener. After release, onDraw fades the path out over successive frames and then clears
 * points and lastNode for the next drag.
 */
package ru.elvodex.lockfree.locks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import ru.elvodex.lockfree.R;

public class PatternLock extends RelativeLayout {
	final int nodesCount = 9;
	final long maxPass = 1000000000000000L;
	LockListener lockListener;
	ImageView nodes[] = new ImageView[nodesCount];
	int gx = 0, gy = 0;
	ArrayList<Point> points = new ArrayList<Point>();
	Path path;
	ImageView lastNode;
	/**
	 * Stored code to match; -1 means none is set, and then any drag over at least four nodes is
	 * accepted.
	 */
	long pass = -1;
	/**
	 * Code built by the current drag: visiting node indexes 0, 4 and 8 gives 1, then 15, then 159.
	 */
	long curPass = 0;
	/**
	 * Set on a matching release; it blocks move and release handling until the next ACTION_DOWN,
	 * and makes onDraw clear the path at once.
	 */
	public boolean isEnd = false;
	public boolean showLines = true;
	Animation scaleUp, scaleDown, alphaScaleDown;
	/**
	 * Consecutive wrong releases; reset to 0 whenever a code is accepted.
	 */
	public int mismatchCount;

	/**
	 * The listener set here is called on every release, so it has to be in place before the first
	 * drag ends.
	 */
	public void setListener(LockListener lockListener, long pass) {
		this.lockListener = lockListener;
		this.pass = pass;
	}

	public void setShowLines(boolean showLines) {
		this.showLines = showLines;
	}

	public PatternLock(Context context) {
		this(context, null);
	}

	/**
	 * DOWN resets the code and enlarges the nodes, MOVE appends nodes under the finger, and UP
	 * judges the code and starts the fade.
	 */
	private View.OnTouchListener onTouch = new View.OnTouchListener() {
		int[] location = new int[2];

		public boolean onTouch(View view, MotionEvent event) {
			// Invalidating on every event keeps the trailing line drawn under the finger.
			invalidate();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				curPass = 0; // обнул текущий пароль
				isEnd = false;
				paint.setColor(Color.WHITE);

				for (int i = 0; i < 3; ++i) {
					for (int j = 0; j < 3; ++j) {
						nodes[i * 3 + j].startAnimation(scaleUp);
					}
				}

				break;


			case MotionEvent.ACTION_UP:
				if (!isEnd) {
					// With no stored pass, a code of at least 1000 (four or more nodes) is
					// accepted as new; shorter drags fall through to the mismatch branch, since
					// curPass never equals -1.
					if (pass == -1 && curPass >= 1000) {
						mismatchCount=0;
						lockListener.onLock(true, curPass, 0, 0);
						paint.setARGB(200, 0, 255, 0);
					} else {
						if (curPass == pass && !isEnd) {
							paint.setARGB(255, 0, 255, 0);
							isEnd = true;
							mismatchCount=0;
							lockListener.onLock(true, curPass, 0, 0);
						} else {
							mismatchCount++;
							lockListener.onLock(false, curPass, 0, 0);
							// On the third consecutive miss the paint goes fully transparent, and
							// onDraw leaves a zero alpha alone, so the path stays hidden until
							// ACTION_DOWN resets the colour.
							if (mismatchCount==3)
								paint.setARGB(0, 0, 0, 0);
							else
							paint.setARGB(200, 255, 0, 0);

						}
					}



					// isDisappear starts onDraw's fade; the guard stops a second release from
					// restarting the shrink animations mid-fade.
					if (!isDisappear) {
						isDisappear = true;
						for (int i = 0; i < 3; ++i) {
							for (int j = 0; j < 3; ++j) {
								nodes[i * 3 + j].startAnimation(scaleDown);
							}
						}
					}
				}
				break;

			// drawing line
			case MotionEvent.ACTION_MOVE:
				if (!isEnd) {
					view.getLocationOnScreen(location);
					// Raw screen coordinates minus the view's screen position give view-local
					// coordinates, the same space the node centres use.
					int x = (int) (event.getRawX() - location[0]);
					int y = (int) (event.getRawY() - location[1]);

					gx = x;
					gy = y;

					for (int i = 0; i < 3; ++i) {
						for (int j = 0; j < 3; ++j) {
							// Node centre: at density 1, with nodeDist 90, offset 48 and half size
							// 12, centres fall at 60, 150 and 240 on each axis.
							int cx = nodeDist * j + offset + (nodeSize >> 1);
							int cy = nodeDist * i + offset + (nodeSize >> 1);
							int dx = Math.abs(cx - x);
							int dy = Math.abs(cy - y);

							// если кнопка еще не была нажата
							if (dx < density * 40 && dy < density * 40
									&& lastNode != nodes[i * 3 + j]) {
								// A node counts as hit when the finger is within 40 dp of its
								// centre on both axes; lastNode skips the node just added and the
								// scan of points rejects any node already in the path, so each
								// node adds at most one digit.
								boolean onPath = false;

								for (int k = 0; k < points.size(); ++k) {
									if (points.get(k).x == cx
											&& points.get(k).y == cy) {
										onPath = true;
									}
								}

								if (!onPath) {
									lastNode = nodes[i * 3 + j];
									// Shift one decimal place left and append the 1-based node
									// index.
									curPass *= 10;
									curPass += i * 3 + j + 1;
									points.add(new Point(cx, cy));
								}
							}
						}
					}
				}
				break;
			}

			return true;
		}
	};

	/**
	 * Path alpha used by onDraw; it drops by 25 per frame while fading, so ten frames take it from
	 * 250 to 0.
	 */
	int alpha = 250;
	boolean isDisappear = false;

	public PatternLock(Context context, AttributeSet attrs) {
		super(context, attrs);

		// entity circle animation
		scaleUp = AnimationUtils.loadAnimation(getContext(), R.anim.node_scale);
		// Fill-after keeps each node at its animated scale after the animation ends, until another
		// animation replaces it.
		scaleUp.setFillEnabled(true);
		scaleUp.setFillAfter(true);
		scaleDown = AnimationUtils.loadAnimation(getContext(),
				R.anim.node_scale_down);
		scaleDown.setFillEnabled(true);
		scaleDown.setFillAfter(true);
		alphaScaleDown = AnimationUtils.loadAnimation(getContext(),
				R.anim.node_scale_alpha_down);
		alphaScaleDown.setFillEnabled(true);
		alphaScaleDown.setFillAfter(true);

		density = getResources().getDisplayMetrics().density;

		nodeSize = (int) (24 * density);

		viewSize = (int) (300 * density);

		offset = (int) (nodeSize * 2f);

		// At density 1 this gives nodeSize 24, offset 48 and nodeDist (300 - 96 - 24) / 2 = 90, so
		// the columns start at 48, 138 and 228.
		nodeDist = (int) ((viewSize - offset * 2f - nodeSize) / 2f);

		// paint is usable here because field initializers run before the constructor body, even
		// when they are declared below it.
		paint.setColor(0x77ffffff);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(5 * density);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);

		// RelativeLayout skips onDraw by default; this enables it so the path gets drawn.
		this.setWillNotDraw(false);

		for (int i = 0; i < nodesCount; ++i) {
			nodes[i] = new ImageView(context);
		}

		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < 3; ++j) {
				LayoutParams lp = new LayoutParams(nodeSize, nodeSize);

				lp.leftMargin = nodeDist * j + offset;
				lp.topMargin = nodeDist * i + offset;

				nodes[i * 3 + j].setImageResource(R.drawable.pattern_node);
				nodes[i * 3 + j].setLayoutParams(lp);

				addView(nodes[i * 3 + j]);
			}
		}

		setOnTouchListener(onTouch);
	}

	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The path is drawn while entering, or whenever no pass is stored; after a match against a
		// stored pass it is cleared instead.
		if (!isEnd || pass == -1) {
			// size is the last index, so an empty path gives -1 and nothing below is drawn.
			int size = points.size() - 1;

			if (paint.getAlpha() != 0) {
				paint.setAlpha(alpha);
			}

			if (showLines) {
				for (int i = 0; i < size; ++i) {
					canvas.drawLine(points.get(i).x, points.get(i).y,
							points.get(i + 1).x, points.get(i + 1).y, paint);
					canvas.drawCircle(points.get(i).x, points.get(i).y,
							density * 10, paint);
				}

				// The last node gets its dot plus a line to the current finger position.
				if (size >= 0) {
					canvas.drawCircle(points.get(size).x, points.get(size).y,
							density * 10, paint);
					canvas.drawLine(points.get(size).x, points.get(size).y, gx,
							gy, paint);
				}
			}

			// Each fading frame requests another draw until alpha runs out, then resets the state
			// for the next gesture.
			if (isDisappear) {
				alpha -= 25;
				if (alpha <= 0) {
					alpha = 250;
					isDisappear = false;
					lastNode = null;
					points.clear();
				} else {
					super.invalidate();
				}
			}
		} else {
			alpha = 250;
			isDisappear = false;
			lastNode = null;
			points.clear();
		}
	}

	private int nodeSize = 0;
	private int nodeDist = 0;
	private int offset = 0;
	private int viewSize = 0;

	public Paint paint = new Paint();
	float density = 0;
}
