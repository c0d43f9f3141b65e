/*
 * Lets the user pick three animation settings (motion source, speed and scrollbar on or off) with
 * three Chooser widgets, then saves them. onCreate loads the stored AnimParams and gives each
 * Chooser its localized labels and stored index. It also attaches a listener that writes the
 * chosen index back into that one params object. Nothing is written back until the save button is
 * pressed: the button reports the choices to analytics using the English label arrays, sets the
 * accelerometer flag from the type index, stores params and closes. onStart and onStop open and
 * close an analytics session around the visible lifetime.
 */
package ru.elvodex.lockfree.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.custom.Chooser;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

public class AnimSettingsActivity extends Activity
{
	/**
	 * Working settings object shared by the three listeners and the save button; setAnimParams in
	 * the save handler is the only place it is written back.
	 */
	SharedPrefsAPI.AnimParams params;
	
	Chooser metChooser;
	Chooser velChooser;
	Chooser scrollChooser;

	/**
	 * Labels are resolved during field initialization through the application context, so that
	 * context must already exist when the activity is constructed. Index 0 is the accelerometer
	 * mode, which the save handler tests.
	 */
	String[] mets = new String[]{SwipeApp.getAppContext().getResources().getString(R.string.accelerometer), SwipeApp.getAppContext().getResources().getString(R.string.swimming)};
	String[] vels = new String[]{SwipeApp.getAppContext().getResources().getString(R.string.slow), SwipeApp.getAppContext().getResources().getString(R.string.medium), SwipeApp.getAppContext().getResources().getString(R.string.fast)};
	String[] scroll = new String[]{SwipeApp.getAppContext().getResources().getString(R.string.on), SwipeApp.getAppContext().getResources().getString(R.string.off)};

	// English names reported to analytics, indexed like the choosers
	String[] metsE = new String[]{"Accelerometr", "Simple"};
	String[] velsE = new String[]{"Slow", "Medium", "Fast"};
	String[] scrollE = new String[]{"On", "Off"};
	
	private Chooser.OnChangePositionListener typeChangeListener = new Chooser.OnChangePositionListener()
	{
		@Override
		public void onChangePosition(int position)
		{
			// The raw chooser index is stored; it must stay within metsE because the save handler
			// indexes that array with it.
			params.type = position;
		}
    };
    
    private Chooser.OnChangePositionListener velChangeListener = new Chooser.OnChangePositionListener()
    {
		@Override
		public void onChangePosition(int position)
		{
			// Must stay within velsE, which the save handler indexes with it.
			params.vel = position;
		}
    };
    
    private Chooser.OnChangePositionListener scrollChangeListener = new Chooser.OnChangePositionListener()
    {
		@Override
		public void onChangePosition(int position)
		{
			// Must stay within scrollE, which the save handler indexes with it.
			params.scroll = position;
		}
    };

	@Override
    protected void onCreate(Bundle savedBundleInstance)
    {
	    super.onCreate(savedBundleInstance);
	    
	    setContentView(R.layout.anim_choose);
	    
	    // Loaded before the choosers are set up, since each chooser's start position is read from
	    // it and each listener writes into it.
	    params = SharedPrefsAPI.getAnimParams();
	    	    
	    metChooser = (Chooser)findViewById(R.id.metChooser);
	    metChooser.setArray(mets);
	    // The position is set before the listener is attached, so a change callback fired while
	    // seeding has no listener to reach.
	    metChooser.setPosition(params.type);
	    metChooser.setOnChangeListener(typeChangeListener);
	    
	    velChooser = (Chooser)findViewById(R.id.velChooser);
	    velChooser.setArray(vels);
	    velChooser.setPosition(params.vel);
	    velChooser.setOnChangeListener(velChangeListener);

	    scrollChooser = (Chooser)findViewById(R.id.scrollChooser);
	    scrollChooser.setArray(scroll);
	    scrollChooser.setPosition(params.scroll);
	    scrollChooser.setOnChangeListener(scrollChangeListener);
	    
	    Button saveButton = (Button)findViewById(R.id.saveClockBtn);
	    saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> hm = new HashMap<String, String>();
				// Stored indexes pick English labels: type 1, vel 2 and scroll 0 give Type=Simple,
				// Speed=Fast, Scrollbar=On.
				hm.put("Type", metsE[params.type]);
				hm.put("Speed", velsE[params.vel]);
				hm.put("Scrollbar", scrollE[params.scroll]);
				// Type 0 (accelerometer) turns the accelerometer flag on and any other type turns
				// it off, keeping that flag in step with params.type.
				if (params.type == 0)
	    			SharedPrefsAPI.setUseAccel(true);
					else
					SharedPrefsAPI.setUseAccel(false);
				FlurryAgent.logEvent("Change animation", hm);
				// Persisting comes after logging; finish then closes the screen.
				SharedPrefsAPI.setAnimParams(params);
				finish();
			}
			
		});
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
	
		// Pairs with onEndSession in onStop, so each period the screen is visible is one analytics
		// session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop()
	{
		super.onStop();

		FlurryAgent.onEndSession(this);
	}
	
	public void checkGit()
	{
		
	}
}
