package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;

import java.util.ArrayList;

public class TransButton extends Button{
	ArrayList<Button> btns;
	OnClickListener onClickListener;
	public TransButton(Context context) {
		this(context, null);
	}

	public TransButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The listener returns true for every event, so the Button's own click handling never
		// runs. Clicks come only from an ACTION_UP inside the button below.
		setOnTouchListener(onTouch);
	}
	
	private OnTouchListener onTouch = new OnTouchListener(){

		@Override
		public boolean onTouch(View view, MotionEvent me) {
			if (me.getAction()==MotionEvent.ACTION_DOWN) {
				view.getBackground().setAlpha(128);				
			} else if (me.getAction()==MotionEvent.ACTION_UP) {
				view.getBackground().setAlpha(255);
				// A lift within the touch slop of the button counts as on it, as for a plain Button.
				float slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
				if (onClickListener!=null && me.getX() >= -slop && me.getY() >= -slop
						&& me.getX() < view.getWidth() + slop && me.getY() < view.getHeight() + slop)
					onClickListener.onClick(view);
			} else if (me.getAction()==MotionEvent.ACTION_CANCEL) {
				view.getBackground().setAlpha(255);
			}
			return true;
		}
		
	};
	
	@Override
	public void setOnClickListener(OnClickListener o){
		onClickListener = o;
	}
}
