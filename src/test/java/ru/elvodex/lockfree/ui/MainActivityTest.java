/*
 * Robolectric tests that drive MainActivity with the client already marked as registered. start()
 * builds the activity from the package's launch intent and keeps its ViewPager, and page(i) moves
 * that pager and runs the main looper so the fragment exists before it is looked up. The tests
 * check three things. First, the page order and titles, and the two settings activities the
 * buttons start. Second, that the lock toggle starts and stops LockService, and that three toggles
 * write SharedPrefsAPI and come back checked after a restart. Third, that results from the chooser
 * activities change the toggles on the security page.
 */
package ru.elvodex.lockfree.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.service.LockService;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity of a device that has signed up: its pages, the settings page and the results that
 * it forwards.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Application context used for the package manager and for resolving the expected title
     * strings.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * Reassigned by every start(), so it always belongs to the newest activity; page() reads it
     * together with main, so both must come from the same start().
     */
    private ViewPager pager;

    @Before
    public void up() {
        // Set before start(), so the activity is created with the registered flag already saved.
        SharedPrefsAPI.setClientRegistred();
        main = start();
    }

    private MainActivity start() {
        // The launcher intent of the app's own package, so the activity gets the same intent a
        // launcher start would give it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through create, start and resume, so its pager and fragments
        // are built before the test looks at them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        pager = (ViewPager) activity.findViewById(R.id.pager);
        return activity;
    }

    private Fragment page(int position) {
        // Changing the page only schedules fragment work; the idle below runs the main looper's
        // pending tasks so the fragment is attached before it is looked up by tag.
        pager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this
        // finds the page at that position, or null if it was never created.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    @Test
    public void everyPageAndBothSettingsScreensComeUp() {
        // Nothing is started at launch, so the later getNextStartedActivity calls return only the
        // intents of the clicks below.
        assertNull(shadowOf(main).getNextStartedActivity());
        // pages and titles are parallel arrays indexed by pager position, e.g. position 3 must
        // hold VKCategoriesFragment titled vk_categories.
        Class<?>[] pages = {MainActivity.SettingsFragment.class, SecurityFragment.class, CategoriesFragment.class,
                VKCategoriesFragment.class, SocialsFragment.class};
        int[] titles = {R.string.settings, R.string.security, R.string.categories, R.string.vk_categories, R.string.news};
        // The adapter count must equal the array length, so no page goes unchecked.
        assertEquals(pages.length, pager.getAdapter().getCount());
        for (int i = 0; i < pages.length; i++) {
            Fragment page = page(i);
            assertEquals(pages[i], page.getClass());
            // isShown is true only if the view and all its ancestors are visible.
            assertTrue(page.getView().isShown());
            assertEquals(app.getString(titles[i]), pager.getAdapter().getPageTitle(i));
        }

        // clockSettings is searched in page 0's own view, while addSettings is found from the
        // whole activity tree.
        page(0).getView().findViewById(R.id.clockSettings).performClick();
        Intent clock = shadowOf(main).getNextStartedActivity();
        assertEquals(ClockSettingsActivity.class.getName(), clock.getComponent().getClassName());
        // Building the started activity from the captured intent checks that it comes up with its
        // own layout.
        assertNotNull(Robolectric.buildActivity(ClockSettingsActivity.class, clock).setup().get().findViewById(R.id.saveClockBtn));
        main.findViewById(R.id.addSettings).performClick();
        Intent prefs = shadowOf(main).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), prefs.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(PrefsActivity.class, prefs).setup().get().findViewById(R.id.wifi_tb));
    }

    @Test
    public void settingsPageSwitchesTheLockScreenAndSavesItsToggles() {
        ToggleButton lock = (ToggleButton) main.findViewById(R.id.tb);
        // The first click must start the service and the second stop it; each getNext call removes
        // the intent it returns, so the order of clicks matters.
        lock.performClick();
        assertEquals(LockService.class.getName(),
                shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
        lock.performClick();
        assertEquals(LockService.class.getName(),
                shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());

        // The current values are read first, so the test holds for either starting value: each
        // click must invert its flag.
        boolean wave = SharedPrefsAPI.getPrefs().waveOn;
        boolean player = SharedPrefsAPI.getPrefs().playerOn;
        boolean myBacks = SharedPrefsAPI.getUseMyBacks();
        main.findViewById(R.id.wave_tb).performClick();
        main.findViewById(R.id.player_tb).performClick();
        main.findViewById(R.id.mybkg_tb).performClick();
        assertEquals(!wave, SharedPrefsAPI.getPrefs().waveOn);
        assertEquals(!player, SharedPrefsAPI.getPrefs().playerOn);
        assertEquals(!myBacks, SharedPrefsAPI.getUseMyBacks());

        // A fresh activity reads the same saved prefs, so its toggles must show the inverted
        // values.
        main = start();
        assertEquals(!wave, ((ToggleButton) main.findViewById(R.id.wave_tb)).isChecked());
        assertEquals(!player, ((ToggleButton) main.findViewById(R.id.player_tb)).isChecked());
        assertEquals(!myBacks, ((ToggleButton) main.findViewById(R.id.mybkg_tb)).isChecked());
    }

    @Test
    public void lockChooserResultsReachSecurityPage() {
        // Lock mode 1 is saved before the activity is built; on the security page it shows as the
        // pattern toggle checked.
        SharedPrefsAPI.setLockMode(1);
        main = start();
        // Position 1 is SecurityFragment, as the page order in the first test fixes.
        Fragment security = page(1);
        ToggleButton pattern = (ToggleButton) security.getView().findViewById(R.id.securityTB);
        ToggleButton pin = (ToggleButton) security.getView().findViewById(R.id.pinTB);
        assertTrue(pattern.isChecked());

        // A PIN chosen turns the pattern toggle off.
        pin.performClick();
        // Removes the intent started for a result; its request code tells which chooser the
        // security page asked for.
        ShadowActivity.IntentForResult choose = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SecurityFragment.PIN_ON, choose.requestCode);
        assertEquals(PinLockChooseActivity.class.getName(), choose.intent.getComponent().getClassName());
        // The result goes to the activity with the PIN request code, and the page's toggles
        // change, so the activity hands the result on to the fragment.
        shadowOf(main).receiveResult(choose.intent, Activity.RESULT_OK, null);
        assertFalse(pattern.isChecked());
        assertTrue(pin.isChecked());

        // A pattern chooser left without a pattern unchecks its toggle again.
        pattern.performClick();
        choose = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SecurityFragment.PATTERN_ON, choose.requestCode);
        // A cancelled result with the pattern request code leaves the pattern toggle unchecked.
        shadowOf(main).receiveResult(choose.intent, Activity.RESULT_CANCELED, null);
        assertFalse(pattern.isChecked());
    }
}
