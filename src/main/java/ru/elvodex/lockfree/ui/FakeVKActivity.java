/*
 * An activity that asks the VK SDK for authorization with sMyScope when created and turns the
 * returned result into a user id. With a nonzero id it stores the id and retries the post;
 * otherwise it reports failure to LockPagerView through sharingCallback. It logs Accept and
 * Decline to Flurry along the way and finishes after handling any result.
 */
package ru.elvodex.lockfree.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;

import java.util.HashMap;

import ru.elvodex.lockfree.util.SharedPrefsAPI;
import ru.elvodex.lockfree.util.VKUtils;

public class FakeVKActivity extends Activity {
	
	public static final String[] sMyScope =
        new String[]{
                "friends",
                "wall",
                "photos",
                "offline"
        };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VKUIHelper.setActivity(FakeVKActivity.this);
		// The outcome comes back through onActivityResult below.
		VKSdk.authorize(sMyScope, false, false);
	}
	
	/**
	 * Turns "a=1&b=2" into {a=1, b=2}. Precondition: the extra exists, and every pair has "="
	 * followed by a value, or pair[1] is out of range. For "a=b=c" the value is "b".
	 */
	public static HashMap<String, String> parse(Bundle bundle) {
		String tokenData = bundle.getString("extra-token-data");
		String[] pairs = tokenData.split("&");
		HashMap<String, String> hm = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; ++i) {
			String[] pair = pairs[i].split("=");
			hm.put(pair[0], pair[1]);
		}
		return hm;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Done before any branch, so the lock pager is visible with dontClose set whatever the
		// outcome.
		LockPagerView.getHardInstance().dontClose = true;
		LockPagerView.getHardInstance().setVisibility(View.VISIBLE);
		long id = -1;
		// processActivityResult runs only when the result is OK, because && short-circuits.
		if (resultCode == Activity.RESULT_OK && VKSdk.processActivityResult(resultCode, data)) {
			if (data != null) {
				if (data.hasExtra("extra-token-data")) {
					HashMap<String, String> hm = parse(data.getExtras());
					if (hm.containsKey("user_id")) {
						HashMap<String, String> fhm = new HashMap<String, String>();
						fhm.put("User Action", "Accept");
						FlurryAgent.logEvent("Sharing to vk", fhm);
						id = Integer.valueOf(hm.get("user_id"));
					} else if (hm.containsKey("error_reason") && hm.get("error_reason").equals("user_denied")) {
						HashMap<String, String> fhm = new HashMap<String, String>();
						fhm.put("User Action", "Decline");
						FlurryAgent.logEvent("Sharing to vk", fhm);
					}
				} else if (data.hasExtra("user_id")) {
					HashMap<String, String> fhm = new HashMap<String, String>();
					fhm.put("User Action", "Accept");
					FlurryAgent.logEvent("Sharing to vk", fhm);
					id = (Integer)data.getExtras().get("user_id");
				}
				// -1 means no user id was found, and 0 is treated the same way.
				if (id == 0 || id == -1) {
					LockPagerView.getHardInstance().sharingCallback(false, VKUtils.POST_TAG);
				} else {
					SharedPrefsAPI.setUserVKID(id);
					VKUtils.tryToPost(null, "");
				}
			} else {
				LockPagerView.getHardInstance().sharingCallback(false, VKUtils.POST_TAG);
			}
		} else {
			// A cancelled result with no intent logs nothing but still reports failure.
			if (data != null) {
				HashMap<String, String> fhm = new HashMap<String, String>();
				fhm.put("User Action", "Decline");
				FlurryAgent.logEvent("Sharing to vk", fhm);
			}
			LockPagerView.getHardInstance().sharingCallback(false, VKUtils.POST_TAG);
		}
		
		finish();
	}
}
