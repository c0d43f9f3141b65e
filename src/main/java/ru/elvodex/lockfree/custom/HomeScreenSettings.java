/*
 * Activity that explains how to turn off the standard lock screen. It offers two buttons, open
 * settings or skip, and each logs the chosen action to Flurry under one event name. Either choice
 * swaps in the tut_settings layout, whose OK button finishes the activity. The Flurry session
 * spans onStart to onStop.
 */
package ru.elvodex.lockfree.custom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import ru.elvodex.lockfree.R;

public class HomeScreenSettings extends Activity {
	/**
	 * Both branches call setContentView with a new layout, so okBtn must be looked up after the
	 * swap; the first screen's buttons no longer exist.
	 */
	private void setLockSettingsView() {
		setContentView(R.layout.def_lock_settings);
		
		Button b = (Button) findViewById(R.id.goToSettingsBtn);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> hm = new HashMap<String, String>();
				hm.put("Action", "Open settings");
				FlurryAgent.logEvent("Disabling standard lockscreen", hm);
				
				// Launches the system settings screen first, so the tut_settings layout is already
				// in place when the user returns.
				HomeScreenSettings.this.startActivity(new Intent(Settings.ACTION_SETTINGS));
				HomeScreenSettings.this.setContentView(R.layout.tut_settings);
				Button b = (Button) findViewById(R.id.okBtn);
				
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
			}
		});
		
		Button b1 = (Button) findViewById(R.id.defLockNextBtn);
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> hm = new HashMap<String, String>();
				hm.put("Action", "Skip");
				FlurryAgent.logEvent("Disabling standard lockscreen", hm);
				
				HomeScreenSettings.this.setContentView(R.layout.tut_settings);
				Button b = (Button) findViewById(R.id.okBtn);
				
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
			}
		});
	}
	
	/**
	 * Paired with onEndSession in onStop, so one analytics session covers each visible period.
	 */
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLockSettingsView();
	}
}
