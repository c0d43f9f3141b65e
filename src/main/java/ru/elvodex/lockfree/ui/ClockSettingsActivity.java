/*
 * Lets the user choose the clock's size, font and alignment with three choosers, while an InfoView
 * added to the layout previews each choice. The settings are loaded once from SharedPrefsAPI into
 * params, and each chooser's listener changes the preview and the matching field of params.
 * Nothing is written back until the save button is pressed. Saving logs an analytics event, stores
 * params, raises the InfoView.needToChangeParams flag and closes the activity.
 */
package ru.elvodex.lockfree.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.custom.Chooser;
import ru.elvodex.lockfree.custom.InfoView;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

public class ClockSettingsActivity extends Activity {
	
	InfoView clocks;
	InfoView.ClockParams params;
	Chooser sizeChooser, fontChooser, placeChooser;
	/**
	 * The label arrays are built while fields initialise, so SwipeApp's application context must
	 * already exist when the activity is constructed. Each array's order is the order of the
	 * chooser positions and of the indexes kept in params.
	 */
	String[] sizes = { 
		SwipeApp.getAppContext().getResources().getString(R.string.small), 
		SwipeApp.getAppContext().getResources().getString(R.string.medium), 
		SwipeApp.getAppContext().getResources().getString(R.string.big), 
		SwipeApp.getAppContext().getResources().getString(R.string.very_big)
	};
	String[] fonts = { 
		SwipeApp.getAppContext().getResources().getString(R.string.font) + " 1", 
		SwipeApp.getAppContext().getResources().getString(R.string.font) + " 2",
		SwipeApp.getAppContext().getResources().getString(R.string.font) + " 3", 
		SwipeApp.getAppContext().getResources().getString(R.string.system)
	};
	String[] places = { 
		SwipeApp.getAppContext().getResources().getString(R.string.left), 
		SwipeApp.getAppContext().getResources().getString(R.string.center), 
		SwipeApp.getAppContext().getResources().getString(R.string.right) 
	};
	// English labels sent to analytics
	String[] sizesE = { "Small", "Medium", "Big", "Very Big" };
	String[] placesE = { "Left", "Center", "Right" };
	public static final String DEF_FONT = "System"; 
	/**
	 * Indexed by params.font in the same order as fonts, and used only as the analytics label, so
	 * position 3 sends "System".
	 */
	private String[] dateFonts = {"GothaProReg.otf", "font_roboto_thin.ttf", "HelveticaNeueLight.ttf", "System"};
	 
	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);
		setContentView(R.layout.clock_choose);
		clocks = new InfoView(this);
		params = SharedPrefsAPI.getClockParams();
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.clockLayout);
		rl.addView(clocks);
		clocks.refresh();
		sizeChooser = (Chooser) findViewById(R.id.sizeChooser);
		sizeChooser.setArray(sizes);
		// The stored indexes pick the first entries shown, so each one must fall inside its
		// array's range.
		sizeChooser.setPosition(params.size);
		sizeChooser.setOnChangeListener(sizeChangeListener);
		
		fontChooser = (Chooser) findViewById(R.id.fontChooser);
		fontChooser.setArray(fonts);
		fontChooser.setPosition(params.font);
		fontChooser.setOnChangeListener(fontChangeListener);

		placeChooser = (Chooser) findViewById(R.id.placeChooser);
		placeChooser.setArray(places);
		placeChooser.setPosition(params.place);
		placeChooser.setOnChangeListener(placeChangeListener);
		
		Button saveButton = (Button) findViewById(R.id.saveClockBtn);	
		saveButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {				
				HashMap<String, String> hm = new HashMap<String, String>();
				// Each stored index picks its English label, so size 2, place 1 and font 0 send
				// "Big", "Center" and "GothaProReg.otf".
				hm.put("Font", dateFonts[params.font]);
				hm.put("Size", sizesE[params.size]);
				hm.put("Align", placesE[params.place]);
				FlurryAgent.logEvent("Change clocks", hm);

				// Params are stored before the flag is raised, so anything that reacts to the flag
				// reads the new values.
				SharedPrefsAPI.setClockParams(params);
				InfoView.needToChangeParams = true;
				finish();					
			}
		});
	}
	
	private Chooser.OnChangePositionListener sizeChangeListener = new Chooser.OnChangePositionListener() {		
		@Override
		public void onChangePosition(int position) {
			clocks.setSize(position);
			// After a resize, the alignment is applied again from the place chooser's position so
			// the preview keeps its placement.
			clocks.setPlace(placeChooser.getPosition());
			// Only the in-memory params change here, so leaving without pressing save drops the
			// choice.
			params.size = position;
		}
	};
	
	private Chooser.OnChangePositionListener fontChangeListener = new Chooser.OnChangePositionListener() {		
		@Override
		public void onChangePosition(int position) {
			clocks.setFont(position);
			params.font = position;
		}
	};
	
	private Chooser.OnChangePositionListener placeChangeListener = new Chooser.OnChangePositionListener() {		
		@Override
		public void onChangePosition(int position) {
			clocks.setPlace(position);
			params.place = position;
		}
	};
	
	@Override 
	public void onResume() {
		super.onResume();	
	}
	
	@Override 
	public void onStart() {
		super.onStart();	
		// The analytics session opens here and closes in onStop, so it covers exactly the visible
		// part of the activity.
		FlurryAgent.onStartSession(ClockSettingsActivity.this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override 
	public void onStop() {
		super.onStop();	
		FlurryAgent.onEndSession(ClockSettingsActivity.this);
	}
	
}
