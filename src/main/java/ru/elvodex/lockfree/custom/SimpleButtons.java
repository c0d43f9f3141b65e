/*
 * Builds a row of three square buttons: save, share and a two-state attach toggle. Each button is
 * placed to the right of the one before it. Save and share clicks go straight to handlers held by
 * LockPagerView's shared instance. The toggle's listener updates preferences, marks or clears the
 * current page on the pager's ContentAdapter, and shows a toast. The constructor dereferences
 * LockPagerView.getHardInstance(), so that instance must exist before this view is built.
 */
package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.ui.ContentAdapter;
import ru.elvodex.lockfree.ui.LockPagerView;
import ru.elvodex.lockfree.ui.SwipeApp;
import ru.elvodex.lockfree.util.CommonUtils;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

public class SimpleButtons extends RelativeLayout{

	TransButton shareButton;
	TransButton saveButton;
	SimpleToggleButton attachButton;
	
	public SimpleButtons(Context context) {
		super(context);
		 
		float density = CommonUtils.getDensity();
        // 45 dp converted to pixels; for example, at density 2.0 each button is 90 px square.
        int buttonSize = (int) (45*density);
		
		shareButton = new TransButton(getContext());
		attachButton = new SimpleToggleButton(getContext());
		saveButton = new TransButton(getContext());
		
		shareButton.setBackgroundResource(R.drawable.share2_btn);
		saveButton.setBackgroundResource(R.drawable.new_save_btn);
		attachButton.setStates(R.drawable.attach_btn, R.drawable.attached_btn);
		
		
		// Save gets id 10 and share gets id 20 so the RIGHT_OF rules below can refer to them. The
		// attach button needs no id because nothing is positioned relative to it.
		int currId = 10;
		saveButton.setId(currId);
		shareButton.setId(currId*2);
		
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(buttonSize,buttonSize);
		saveButton.setLayoutParams(lp1);
		addView(saveButton);
		
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(buttonSize,buttonSize);
		// Share goes right of save (id 10), and attach goes right of share (id 20). The row is
		// save, share, attach from left to right.
		lp2.addRule(RelativeLayout.RIGHT_OF, currId);
		shareButton.setLayoutParams(lp2);
		addView(shareButton);
		
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(buttonSize,buttonSize);
		lp3.addRule(RelativeLayout.RIGHT_OF, currId*2);
		attachButton.setLayoutParams(lp3);
		addView(attachButton);
		
		
		attachButton.setOnCheckedChangeListener(onStarCheck);
		saveButton.setOnClickListener(LockPagerView.getHardInstance().onDloadClick);
		shareButton.setOnClickListener(LockPagerView.getHardInstance().onShareClick);
		
	}
	
	/**
	 * Shows the attached state through justChangeState, which does not call onStarCheck, so no
	 * preferences or adapter state are touched.
	 */
	public void setLiked(){
		attachButton.justChangeState(true);
	}
	
	 /**
	  * Runs only when a touch actually flips the toggle; silent state changes from justChangeState
	  * never reach it.
	  */
	 private CompoundButton.OnCheckedChangeListener onStarCheck = new CompoundButton.OnCheckedChangeListener() {

	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            // Unchecking turns off both the favorite and the my-backs preferences, and passes
	            // -1 to setAttached instead of a page index.
	            if (!isChecked) {
	            	SharedPrefsAPI.setUseFavorite(false);
	            	SharedPrefsAPI.setUseMyBacks(false);
	            	((ContentAdapter) LockPagerView.getHardInstance().getPager().getAdapter()).setAttached(-1);
	            	 String message = SwipeApp.getAppContext().getResources().getString(R.string.disattached);
	            	 MyToast.show(LockPagerView.getHardInstance(), message);
	            } else {
	            	// Preferences and the adapter are only changed when preparing the current
	            	// banner's bitmap succeeds.
	            	boolean success = Images.prepareFavoriteBitmap(LockPagerView.getHardInstance().getPager().getCurrentBanner().banner);
	            	if(success){
	            		FlurryAgent.logEvent("Lock image");
	            		SharedPrefsAPI.setUseFavorite(true);
		            	ContentAdapter adapter = (ContentAdapter) LockPagerView.getHardInstance().getPager().getAdapter();
		            	adapter.setAttached(LockPagerView.getHardInstance().getPager().getCurrentItem());
		             	String message = SwipeApp.getAppContext().getResources().getString(R.string.attached);
		             	MyToast.show(LockPagerView.getHardInstance(), message);
	            	}else{
	            		String message = SwipeApp.getAppContext().getResources().getString(R.string.cant_attach);
	            		// Reverts the toggle silently. justChangeState sets pressed back to false
	            		// without calling this listener again, so the unchecked branch does not
	            		// clear preferences.
	            		attachButton.justChangeState(false);
	            		MyToast.show(LockPagerView.getHardInstance(), message);
	            	}
	            }
	        }
	    };
}
