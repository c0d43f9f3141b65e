/*
 * A plain activity showing the fake layout, whose window flags depend on the status-bar preference
 * and which keeps its one live instance in a static field. postFinish sends that instance to the
 * back at once, or, when none exists, sets needToFinish so the next onCreate, onStart or onResume
 * does it. onResume also disables the keyguard through CommonUtils, and onDestroy clears both
 * static fields.
 */
package ru.elvodex.lockfree.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.util.CommonUtils;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

public class FakeActivity extends Activity {
	
	/**
	 * Set at the end of onCreate and cleared in onDestroy, so it is null before creation and after
	 * destruction.
	 */
	private static FakeActivity instance = null;
	
	/**
	 * Once set it stays true until onDestroy, so every later start or resume of the same instance
	 * moves it back again.
	 */
	public static boolean needToFinish = false; 
	
	Handler handler = new Handler();
	
	/**
	 * Adds the dismiss-keyguard flag and clears it again on the next pass of the handler.
	 */
	Runnable runnable =  new Runnable() {
		public void run() {
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		    handler.post(new Runnable() {
		    	public void run() {
		    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		    	}
		    });
		}
	};
	
  	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	SharedPrefsAPI.SwipePrefs prefs = SharedPrefsAPI.getPrefs();
    	// Without the status bar the window is also made fullscreen
    	if (!prefs.statusOn) {
    		getWindow().addFlags(206046224);
    	} else 
    		getWindow().addFlags(206045200);
		setContentView(R.layout.fake);
		instance = this;
		if (needToFinish) {
			moveTaskToBack(true);
		}
	}
	
  	public static FakeActivity getInstance() {
  		return instance;
  	}
  	
  	public static void postFinish() {
  		if (instance == null) {
  			needToFinish = true;
  		} else {
  			needToFinish = true;
  			instance.moveTaskToBack(true);
  		}
  	}
  	
    @Override
    public void onStart() {
    	super.onStart();
    	if (needToFinish) {
    		moveTaskToBack(true);
    	}
    	
    }
  	
	@Override
    public void onResume() {
        super.onResume();
        CommonUtils.disableKeyguard();
        if (needToFinish) {
    		moveTaskToBack(true);
    	}
    }
	
	@Override
    public void onPause() {
        super.onPause();
        // Zero resources suppress the transition animation when this activity leaves.
        overridePendingTransition(0, 0);
    }
	
	@Override
    public void onStop() {
        super.onStop();
    }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        needToFinish = false;
    }
	
}
