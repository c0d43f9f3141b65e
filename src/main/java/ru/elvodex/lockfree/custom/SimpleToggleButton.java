/*
 * A Button acting as a two-state toggle by swapping between two background drawables. Its touch
 * listener flips the state on each finger lift and reports real changes to a single
 * OnCheckedChangeListener. justChangeState sets the state without notifying anyone. setStates
 * should be called first so both drawables are known.
 */
package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import java.util.ArrayList;

public class SimpleToggleButton extends Button{

	public boolean pressed = false;
	ArrayList<Button> btns;
	private CompoundButton.OnCheckedChangeListener listener; 
	int state1, state2;
	
	public SimpleToggleButton(Context context) {
		this(context,null);
	}
	

	public SimpleToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(onTouch);
	}
	
	public void setStates(int state1, int state2) {
		setBackgroundResource(state1);
		this.state1 = state1;
		this.state2 = state2;
		
	}
	
	/**
	 * Silent setter: it updates the drawable and pressed but never calls the listener, even when
	 * the state actually changes.
	 */
	public void justChangeState(boolean state){
		if(state==false){
			setBackgroundResource(state1);
		}else{
			setBackgroundResource(state2);
		}
		pressed = state;
	}
	
	   private OnTouchListener onTouch = new OnTouchListener() {
	        
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            
	            // Each ACTION_UP inverts pressed. Returning true consumes every touch event, so
	            // ordinary click handling never runs for this button.
	            if (event.getAction() == MotionEvent.ACTION_UP) {
	                
	                setTogglePressed(!pressed);
	            }
	            
	            return true;
	        }
	    };
	    /**
	     * Left empty so the framework's press feedback cannot change the button's look; only the
	     * toggle state drives the background.
	     */
	    @Override
	    public void setPressed(boolean isPressed) {
	        
	    }
	    
	    public void setTogglePressed(boolean state) {
	        // Requests for the current state are ignored, so the listener hears only real changes.
	        if (state != pressed) {
	            
	        	if(state==false){
	    			setBackgroundResource(state1);
	    		}else{
	    			setBackgroundResource(state2);
	    		}
	            pressed = state;
	            if (listener != null) {
	                // Passes null as the button because this class is not a CompoundButton;
	                // listeners must read only isChecked.
	                listener.onCheckedChanged(null, state);
	            }
	        }
	    }
	    
	    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
	        
	        this.listener = listener;
	    }
}
