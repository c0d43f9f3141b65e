/*
 * Settings page for the lock screen's security and display options: pattern and PIN toggles, a
 * status-bar toggle and a show-lines toggle. The lock mode is read from SharedPrefsAPI, where 1 is
 * pattern, 2 is PIN and 0 is written when either is turned off. Turning pattern or PIN on starts a
 * chooser activity through the host activity, so the result comes back to that activity, which
 * must pass it to onResult to settle the toggles. The two on/off preferences live in the
 * SwipePrefs object and are written back whole. Every change is logged to Flurry with an Action of
 * On or Off.
 */
package ru.elvodex.lockfree.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

public class SecurityFragment extends Fragment {

    public View prefsView;
    /**
     * Request codes for the two chooser activities; onResult tells the two flows apart by them.
     */
    public static final int PATTERN_ON = 120;
    public static final int PIN_ON = 220;
    /**
     * Last loaded copy of the shared prefs; the listeners replace it with a fresh read before
     * writing.
     */
    private SharedPrefsAPI.SwipePrefs prefs;
    /**
     * Reused for every log call; only the Action key is ever set, and each put overwrites the
     * last.
     */
    private HashMap<String, String> flurryMap = new HashMap<String, String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Refreshes the toggles from stored state whenever the page returns, for example after a
        // chooser activity. It only ever checks the pattern toggle and leaves the PIN toggle as it
        // is. The status listener is attached by now, so setChecked here fires it when the stored
        // value differs from the toggle, which logs and saves again.
        super.onResume();
        prefs = SharedPrefsAPI.getPrefs();
        ToggleButton patternBtn = (ToggleButton) prefsView.findViewById(R.id.securityTB);
        // lock mode 1 = pattern
        if (SharedPrefsAPI.getLockMode() == 1) {
            patternBtn.setChecked(true);
        }

        ToggleButton statusTB = (ToggleButton) prefsView.findViewById(R.id.status_tb);
        statusTB.setChecked(prefs.statusOn);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the view is kept in prefsView so onResume and onResult can
        // look up the toggles.
        prefsView = inflater.inflate(R.layout.security, null);

        ToggleButton patternBtn = (ToggleButton) prefsView.findViewById(R.id.securityTB);
        if (SharedPrefsAPI.getLockMode() == 1) {
            patternBtn.setChecked(true);
        }

        // load prefs
        prefs = SharedPrefsAPI.getPrefs();


        patternBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PatternLockChooseActivity.class);
                // The click sees the toggle already flipped, so checked means the user asked to
                // turn the lock on; that is only confirmed in onResult.
                if (((ToggleButton) v).isChecked()) {
                    getActivity().startActivityForResult(intent, PATTERN_ON);
                } else {
                    SharedPrefsAPI.setLockMode(0);
                    flurryMap.put("Action", "Off");
                    FlurryAgent.logEvent("Pattern lock", flurryMap);
                }
            }
        });

        ToggleButton pinBtn = (ToggleButton) prefsView.findViewById(R.id.pinTB);
        // lock mode 2 = PIN
        if (SharedPrefsAPI.getLockMode() == 2) {
            pinBtn.setChecked(true);
        }

        pinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PinLockChooseActivity.class);
                if (((ToggleButton) v).isChecked()) {
                    getActivity().startActivityForResult(intent, PIN_ON);
                } else {
                    SharedPrefsAPI.setLockMode(0);
                    flurryMap.put("Action", "Off");
                    FlurryAgent.logEvent("PIN lock", flurryMap);
                }
            }
        });

        ToggleButton statusTB = (ToggleButton) prefsView.findViewById(R.id.status_tb);
        // Set before the listener is attached, so the initial value triggers no save and no log.
        statusTB.setChecked(prefs.statusOn);

        ToggleButton.OnCheckedChangeListener statusChangeListener = new ToggleButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (FakeActivity.getInstance() != null) {
                    FakeActivity.getInstance().finish();
                }
                if (isChecked) {
                    flurryMap.put("Action", "On");
                    FlurryAgent.logEvent("Status bar", flurryMap);
                } else {
                    flurryMap.put("Action", "Off");
                    FlurryAgent.logEvent("Status bar", flurryMap);
                }

                // Prefs are saved whole, so they are read again: the settings page saves them too.
                prefs = SharedPrefsAPI.getPrefs();
                prefs.statusOn = isChecked;
                SharedPrefsAPI.savePrefs(prefs);
            }
        };

        statusTB.setOnCheckedChangeListener(statusChangeListener);

        ToggleButton showlinesTB = (ToggleButton) prefsView.findViewById(R.id.showlines_tb);
        showlinesTB.setChecked(prefs.showLines);

        ToggleButton.OnCheckedChangeListener showlinesChangeListener = new ToggleButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Same fresh read as the status listener, so only showLines changes in what is
                // saved.
                prefs = SharedPrefsAPI.getPrefs();
                prefs.showLines = isChecked;
                SharedPrefsAPI.savePrefs(prefs);
            }
        };

        showlinesTB.setOnCheckedChangeListener(showlinesChangeListener);


        return prefsView;
    }

    /**
     * Must be called by the host activity with the results of the choosers started above, since
     * they were started through the activity. It only sets toggles and logs; it writes no lock
     * mode. A result other than OK unchecks the toggle that started it, with any code other than
     * PATTERN_ON treated as PIN. On success it unchecks the other toggle, logging it Off first if
     * it was on, so at most one of the two stays checked, then logs the chosen lock as On.
     */
    public void onResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == PATTERN_ON) {
                ToggleButton patternBtn = (ToggleButton) prefsView.findViewById(R.id.securityTB);
                patternBtn.setChecked(false);
            } else {
                ToggleButton pinBtn = (ToggleButton) prefsView.findViewById(R.id.pinTB);
                pinBtn.setChecked(false);
            }
        } else {
            if (requestCode == PIN_ON) {
                ToggleButton patternBtn = (ToggleButton) prefsView.findViewById(R.id.securityTB);
                if (patternBtn.isChecked()) {
                    flurryMap.put("Action", "Off");
                    FlurryAgent.logEvent("Pattern lock", flurryMap);
                }
                patternBtn.setChecked(false);
                flurryMap.put("Action", "On");
                FlurryAgent.logEvent("PIN lock", flurryMap);
            } else {
                ToggleButton pinBtn = (ToggleButton) prefsView.findViewById(R.id.pinTB);
                if (pinBtn.isChecked()) {
                    flurryMap.put("Action", "Off");
                    FlurryAgent.logEvent("PIN lock", flurryMap);
                }
                pinBtn.setChecked(false);
                flurryMap.put("Action", "On");
                FlurryAgent.logEvent("Pattern lock", flurryMap);

            }
        }
    }
}
