package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.vk.sdk.api.VKRequest;

import java.net.URL;

/**
 * Stand-in for the VK Android SDK 1.x sign-in activity (its OAuth page): asks the
 * stand-in server for the token of its signed-in user and returns it at once as the extra
 * {@code extra-token-data} ("access_token=...&expires_in=0&user_id=..."), or RESULT_CANCELED.
 */
public class VKAuthActivity extends Activity {
    public static final String EXTRA_TOKEN_DATA = "extra-token-data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String scope = TextUtils.join(",", getIntent().getStringArrayExtra("scope"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                String data = null;
                try {
                    // Fetches the token directly, with no sign-in page and a fixed client_id,
                    // where the SDK's OAuth activity shows VK's login page in a WebView.
                    data = VKRequest.read(new URL("https://api.vk.com/oauth/authorize?client_id=YOUR_VK_APP_ID&response_type=token&scope=" + scope).openConnection());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String tokenData = data;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tokenData != null && tokenData.startsWith("access_token=")) {
                            setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN_DATA, tokenData.trim()));
                        } else {
                            setResult(RESULT_CANCELED);
                        }
                        finish();
                    }
                });
            }
        }).start();
    }
}
