/*
 * Shows the settings screen under a custom title bar. The Wi-Fi toggle starts from the stored
 * only-Wi-Fi preference, and each later change logs an analytics event and writes the new value
 * back. The animation button opens AnimSettingsActivity; the swipe button is hidden. An analytics
 * session runs from onStart to onStop.
 */
package ru.elvodex.lockfree.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

/**
 * Активность управления настройками.
 */

public class PrefsActivity extends FragmentActivity {

    /**
     * Создает активность.
     * @param savedInstanceState илнформация о состоянии
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, and the custom
        // title layout can only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.pref_add);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        final ToggleButton wifiTB = (ToggleButton) findViewById(R.id.wifi_tb);
        // The state is set before the listener is attached, so loading the stored value neither
        // logs an event nor writes the preference again.
        wifiTB.setChecked(SharedPrefsAPI.getOnlyWifi());

            CompoundButton.OnCheckedChangeListener onWifiChecked = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        FlurryAgent.logEvent("Use Only Wifi");
                    else FlurryAgent.logEvent("Use All Networks");
                    SharedPrefsAPI.setOnlyWifi(isChecked);
                }
            };

        // Each toggle change after this point logs either the Wi-Fi-only event or the all-networks
        // event, then stores isChecked.
        wifiTB.setOnCheckedChangeListener(onWifiChecked);

        final Button swipeButton = (Button) findViewById(R.id.swipeSettings);
        // GONE removes the button from the layout entirely, so the click handler below fires only
        // if the button is made visible.
        swipeButton.setVisibility(View.GONE);

        swipeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PrefsActivity.this, SwipeSettings.class);
                startActivity(intent);
            };
        });

        final Button animButton = (Button) findViewById(R.id.animSettings);
        animButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PrefsActivity.this, AnimSettingsActivity.class);
                startActivity(intent);
            };
        });
    }
  @Override
    public void onStart()
    {
      super.onStart();
      // This session stays open while the screen is visible and is closed by onEndSession in
      // onStop.
      FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }
   @Override
    public void onStop()
    {
      super.onStop();
      FlurryAgent.onEndSession(this);
    }
}
