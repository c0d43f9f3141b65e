/*
 * Activity that only starts a VK authorization for the friends, wall and photos scope and passes
 * the outcome back: onActivityResult copies the result code and data into its own result and
 * finishes.
 */
package ru.elvodex.lockfree.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;

import ru.elvodex.lockfree.util.L;

public class VKLoginActivity extends Activity {

	//Scope is set of required permissions for token
	public static final String[] sMyScope = new String[] {
		"friends",
		"wall",
		"photos"
};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VKUIHelper.setActivity(this);
		VKSdk.authorize(sMyScope, false, false);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.d("vkpaper", "set result");
		setResult(resultCode, data);
		finish();
	}
}
