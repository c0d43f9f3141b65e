package ru.elvodex.lockfree.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.util.Constants;
import ru.elvodex.lockfree.util.ServerAPI;
import ru.elvodex.lockfree.util.SharedPrefsAPI;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing wallpaper categories on MainActivity's categories page and updating the wallpapers
 * from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperUpdateTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void up() throws Exception {
        StubServer.start();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        ProfileInfo.sex = "M";
        ProfileInfo.birthday = "1990-01-01";
        ProfileInfo.cityName = "Unknown";
        ProfileInfo.countryName = "Unknown";
        ServerAPI.signUp(null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void down() {
        StubServer.stop();
    }

    private View page() {
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView();
    }

    @Test
    public void twoChosenCategoriesBecomeTheLockScreenWallpapers() throws Exception {
        ViewGroup rows = (ViewGroup) page().findViewById(R.id.categoriesView);
        rows.getChildAt(Constants.QUEUE.indexOf("space")).performClick();
        rows.getChildAt(Constants.QUEUE.indexOf("city")).performClick();
        Button update = (Button) page().findViewById(R.id.saveCatsBtn);
        final List<String> shown = new ArrayList<>();
        update.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        update.performClick();
        for (int i = 0; i < 600 && (Images.isUpdating || !update.isEnabled()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(shown.contains("Идет обновление...50%"));
        assertEquals(Images.LOAD_COUNT, SharedPrefsAPI.getNewCount());
        for (int i = 0; i < Images.LOAD_COUNT; i++) {
            assertTrue(new File(app.getFilesDir(), "newa" + i).exists());
        }
        LockPagerView lock = LockScreens.show();
        assertTrue(lock.getPager().getCurrentBanner().file.startsWith("newa"));
        assertNotNull(lock.getPager().getCurrentBanner().banner);
    }

    @Test
    public void updateOfflineAsksToCheckTheConnection() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        page().findViewById(R.id.saveCatsBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment alert = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("missiles");
        assertEquals(app.getString(R.string.check_connection),
                ((TextView) alert.getView().findViewById(R.id.black_alert_tv)).getText().toString());
        assertFalse(Images.isUpdating);
    }
}
