/*
 * Entry activity of the settings. A device that has not registered is sent to RegistrationActivity
 * and this activity finishes; otherwise a five-page pager of settings fragments is built. Pages
 * are found again by the tag FragmentPagerAdapter gives them. That lets page changes tell the
 * category and socials pages to re-read their state, and lets results of the activities they start
 * reach the security page. Instagram and VK sign-in results are handled here and saved as chosen
 * socials. A Flurry session spans onStart to onStop.
 */
package ru.elvodex.lockfree.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.VKImages;
import ru.elvodex.lockfree.custom.HomeScreenSettings;
import ru.elvodex.lockfree.service.LockService;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

/**
 * Launcher. Sends a device that has not signed up to RegistrationActivity; otherwise shows the
 * settings pages: settings, security, categories, VK categories and socials.
 */
public class MainActivity extends FragmentActivity {

    /** Request codes of InstAuthActivity (SocialsFragment) and of the VK sign-in. */
    static final int INSTAGRAM_AUTH = 1;
    private static final int VK_AUTH = 61992;

    /**
     * The order must match getItem. The page count and titles come from this array, so a new page
     * needs both an entry here and a case there.
     */
    private static final int[] TITLES = {R.string.settings, R.string.security, R.string.categories,
            R.string.vk_categories, R.string.news};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish and return keep the pager from being built for a device that has not registered.
        if (!SharedPrefsAPI.getClientRegistred()) {
            startActivity(new Intent(this, RegistrationActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.main_pager);
        // The advice to turn the system lock screen off comes once, right after the tutorial.
        if (savedInstanceState == null && getIntent().getBooleanExtra("isAfterRegistration", false)) {
            startActivity(new Intent(this, HomeScreenSettings.class));
        }

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only for positions with no fragment in the manager
        // yet, so restored pages are reused, not created anew.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new SettingsFragment();
                    case 1:
                        return new SecurityFragment();
                    case 2:
                        return new CategoriesFragment();
                    case 3:
                        return new VKCategoriesFragment();
                    default:
                        return new SocialsFragment();
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });
        // The category pages and the socials page share their saved choices and the update
        // button, so the page that comes into view re-reads them.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Null for a page not yet created, which none of the instanceof checks match.
                Fragment page = getPage(position);
                if (page instanceof CategoriesFragment) {
                    ((CategoriesFragment) page).fakeResume();
                } else if (page instanceof VKCategoriesFragment) {
                    ((VKCategoriesFragment) page).fakeResume();
                } else if (page instanceof SocialsFragment) {
                    ((SocialsFragment) page).fakeResume();
                }
            }
        });
    }

    /**
     * The page at a position, under the tag that FragmentPagerAdapter gives it.
     */
    private Fragment getPage(int position) {
        // The tag has the form android:switcher:<pager id>:<position>, the one
        // FragmentPagerAdapter uses when it adds a page.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /**
     * Results of the activities that the pages start on this activity. The pages re-read the saved
     * choices when they resume, which follows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The security page is always at position 1 in getItem, so its results are handed to that
        // page.
        if (requestCode == SecurityFragment.PATTERN_ON || requestCode == SecurityFragment.PIN_ON) {
            ((SecurityFragment) getPage(1)).onResult(requestCode, resultCode, data);
        } else if (requestCode == INSTAGRAM_AUTH) {
            // Saves both the Instagram choice and the general social flag; any other result saves
            // nothing.
            if (resultCode == Activity.RESULT_OK) {
                SharedPrefsAPI.setChoosedSocial(1, true);
                SharedPrefsAPI.setChoosedSocial(true);
            }
        } else if (requestCode == VK_AUTH) {
            // The VK SDK handles the result first; wakeUpSession then decides whether the sign-in
            // counts.
            VKUIHelper.onActivityResult(requestCode, resultCode, data);
            if (VKSdk.wakeUpSession()) {
                SharedPrefsAPI.setChoosedSocial(2, true);
                SharedPrefsAPI.setChoosedSocial(true);
                // Sharing posts on the user's wall, and a comment shows the user's profile.
                long id = Long.parseLong(VKSdk.getAccessToken().userId);
                SharedPrefsAPI.setUserVKID(id);
                VKImages.loadProfile(id);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Matched by onEndSession in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * The first page: the lock screen on or off, own backgrounds, the wave and the player, and the
     * clock and additional settings screens.
     */
    public static class SettingsFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View prefsView = inflater.inflate(R.layout.pref, null);
            SharedPrefsAPI.SwipePrefs prefs = SharedPrefsAPI.getPrefs();

            // The lock screen is on while LockService runs.
            ToggleButton lockTB = (ToggleButton) prefsView.findViewById(R.id.tb);
            // setChecked comes before the listener is set, so showing the current state neither
            // starts nor stops the service. The other toggles follow the same order.
            lockTB.setChecked(isLockServiceRunning());
            lockTB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Starting a LockService that is already running does not run its onCreate
                    // again, so its receiver is registered only once.
                    Intent service = new Intent(SwipeApp.getAppContext(), LockService.class);
                    if (isChecked) {
                        getActivity().startService(service);
                    } else {
                        getActivity().stopService(service);
                    }
                }
            });

            ToggleButton mybkgTB = (ToggleButton) prefsView.findViewById(R.id.mybkg_tb);
            mybkgTB.setChecked(SharedPrefsAPI.getUseMyBacks());
            mybkgTB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPrefsAPI.setUseMyBacks(isChecked);
                }
            });

            // Prefs are read again on each change, since the security page saves them too.
            CompoundButton.OnCheckedChangeListener savePrefs = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPrefsAPI.SwipePrefs prefs = SharedPrefsAPI.getPrefs();
                    // One listener serves both toggles, told apart by view id; anything other than
                    // wave_tb is taken as the player toggle.
                    if (buttonView.getId() == R.id.wave_tb) {
                        prefs.waveOn = isChecked;
                    } else {
                        prefs.playerOn = isChecked;
                    }
                    SharedPrefsAPI.savePrefs(prefs);
                }
            };
            ToggleButton waveTB = (ToggleButton) prefsView.findViewById(R.id.wave_tb);
            waveTB.setChecked(prefs.waveOn);
            waveTB.setOnCheckedChangeListener(savePrefs);
            ToggleButton playerTB = (ToggleButton) prefsView.findViewById(R.id.player_tb);
            playerTB.setChecked(prefs.playerOn);
            playerTB.setOnCheckedChangeListener(savePrefs);

            prefsView.findViewById(R.id.clockSettings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), ClockSettingsActivity.class));
                }
            });
            prefsView.findViewById(R.id.addSettings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), PrefsActivity.class));
                }
            });
            return prefsView;
        }

        private boolean isLockServiceRunning() {
            ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            // Scans every running service of the device and matches by class name.
            for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
                if (LockService.class.getName().equals(info.service.getClassName())) {
                    return true;
                }
            }
            return false;
        }
    }
}
