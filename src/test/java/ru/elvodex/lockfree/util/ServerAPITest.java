/*
 * Tests of ServerAPI's handling of the backend's and VK's answers against StubServer: sign-up
 * errors, sign-up without a device id, renewal of a stale token, focus offsets parsed from VK
 * photo texts, and the choice of banners by end date and daily cap. Setup gives the device an id
 * and a Google account, fills ProfileInfo's static fields and signs up once, so every test starts
 * with one user registered at the server.
 */
package ru.elvodex.lockfree.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ru.elvodex.lockfree.ads.BannerObject;
import ru.elvodex.lockfree.ui.ProfileInfo;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules of the backend's and VK's answers, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerAPITest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void up() throws Exception {
        StubServer.start();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        // signUp reports this account's address as the email, as the second test checks.
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@mail.example", "com.google"));
        // signUp reads the profile from these static fields; the birthday is checked on the
        // server's side later.
        ProfileInfo.sex = "F";
        ProfileInfo.birthday = "2000-01-01";
        ProfileInfo.cityName = "Unknown";
        ProfileInfo.countryName = "Unknown";
        // After this the server holds exactly one user, at index 0.
        assertEquals(ServerAPI.SUCCESS_RESPONSE, ServerAPI.signUp(null));
    }

    @After
    public void down() {
        StubServer.stop();
    }

    @Test
    public void errorAnswerGivesItsExplanationAndError15MarksTheDeviceRegistered() {
        // installed again: the settings are gone, the backend knows the device
        app.getSharedPreferences("lockfree", Context.MODE_PRIVATE).edit().clear().commit();
        assertFalse(SharedPrefsAPI.getRegistred());

        // The error answer gives its explanation text instead of SUCCESS_RESPONSE, yet this error
        // still sets the registered flag, and no second user is created.
        assertEquals("Устройство уже зарегистрировано", ServerAPI.signUp(null));
        assertTrue(SharedPrefsAPI.getRegistred());
        assertEquals(1, StubServer.users().size());
    }

    @Test
    public void deviceWithoutIdSignsUpWithItsProfile() {
        // a tablet without telephony, installed anew
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        app.getSharedPreferences("lockfree", Context.MODE_PRIVATE).edit().clear().commit();

        assertEquals(ServerAPI.SUCCESS_RESPONSE, ServerAPI.signUp(null));
        assertEquals("user@mail.example", StubServer.users().get(1).get("email"));
        assertEquals("2000-01-01", StubServer.users().get(1).get("birthday"));
    }

    @Test
    public void staleTokenIsRenewedBySignInAndTheCallSentAgain() {
        SharedPrefsAPI.TempAccount ta = SharedPrefsAPI.getTempAccount();
        // A token the server rejects makes clickBanner sign in for a new one and send the call
        // again.
        ta.userToken = "stale";
        SharedPrefsAPI.saveTempAccount(ta);

        // the caller gets the answer of the call sent again, which is counted
        assertEquals(ServerAPI.SUCCESS_RESPONSE, ServerAPI.clickBanner(1, true));
        // Only the resent call is counted, once, and the new token is saved locally.
        assertEquals(1, StubServer.lookCount(1, true));
        assertEquals(StubServer.users().get(0).get("token"), SharedPrefsAPI.getTempAccount().userToken);
    }

    @Test
    public void photoTextEmptyNumericOrCaptionGivesItsFocusOffset() throws Exception {
        // The photos' texts yield one offset each: the middle (50) for an empty text, otherwise
        // the number the text holds.
        JSONObject answer = new JSONObject(ServerAPI.getResponse(ServerAPI.buildVkQuery(1001, 11, 8, 0))
                .toString()).getJSONObject("response");
        VkPaperAPI.VkAlbum album = new VkPaperAPI.VkAlbum();
        album.setPhotos(answer.getJSONArray("items"));
        assertEquals(Arrays.asList(50, 40, 50, 55, 50, 80, 35, 50), album.offsets);
        // Every photo is kept, one offset each.
        assertEquals(8, album.photos.size());

        // a caption that is no offset gives the middle
        answer = new JSONObject(ServerAPI.getResponse(ServerAPI.buildVkQuery(1022, 221, 8, 0))
                .toString()).getJSONObject("response");
        album = new VkPaperAPI.VkAlbum();
        album.setPhotos(answer.getJSONArray("items"));
        assertEquals(Arrays.asList(50, 40), album.offsets);
        assertEquals(2, album.photos.size());
    }

    @Test
    public void bannerPastItsDateOrItsDailyCapIsNotShown() {
        ServerAPI.refreshBanners();
        // The answer holds "winter" and "notes" as well, but only "spring" may be chosen.
        BannerObject banner = ServerAPI.getBanner();
        // "winter" ended in 2001; "notes" is an app of the quick-launch panel
        assertEquals("spring", banner.name);
        assertNotNull(banner.banner);

        for (int i = 0; i < 3; i++) {
            // With false as the second argument each call counts a view; after three views the
            // banner is not offered again that day.
            ServerAPI.clickBanner(banner.bannerID, false);
        }
        assertEquals(3, StubServer.lookCount(banner.bannerID, false));
        assertNull(ServerAPI.getBanner());
    }
}
