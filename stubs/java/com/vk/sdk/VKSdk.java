package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.vk.sdk.api.VKError;

/**
 * Stand-in for the VK Android SDK 1.x class {@code com.vk.sdk.VKSdk}: sign-in through the stand-in
 * {@link VKAuthActivity}, the token kept in SharedPreferences of its own.
 */
public class VKSdk {
    private static final String PREFS = "vk_sdk";
    private static final String TOKEN = "token";

    private static VKSdkListener listener;
    private static VKAccessToken accessToken;

    /** Keeps the listener that hears of new tokens and refusals. */
    public static void initialize(VKSdkListener sdkListener, String appId) {
        // appId is ignored here, where the SDK uses it as the OAuth client_id.
        listener = sdkListener;
    }

    /** Starts the auth activity for result (request code 61992) from the top activity. */
    public static void authorize(String[] scope, boolean revoke, boolean forceOAuth) {
        Activity a = VKUIHelper.getTopActivity();
        Intent i = new Intent(a, VKAuthActivity.class);
        i.putExtra("scope", scope);
        // revoke and forceOAuth are ignored; in the SDK, forceOAuth skips the VK app and revoke
        // makes the user sign in again.
        a.startActivityForResult(i, 61992);
    }

    /** Loads the stored token; true when there is one. */
    public static boolean wakeUpSession() {
        String s = prefs().getString(TOKEN, null);
        accessToken = s == null ? null : VKAccessToken.tokenFromUrlString(s);
        return accessToken != null;
    }

    /** The token of the session, or null. */
    public static VKAccessToken getAccessToken() {
        return accessToken;
    }

    /** Stores the token that the auth activity returned and tells the listener. */
    public static boolean processActivityResult(int resultCode, Intent result) {
        if (resultCode != Activity.RESULT_OK || result == null || !result.hasExtra(VKAuthActivity.EXTRA_TOKEN_DATA)) {
            if (listener != null) {
                listener.onAccessDenied(new VKError("user_denied"));
            }
            return false;
        }
        String data = result.getStringExtra(VKAuthActivity.EXTRA_TOKEN_DATA);
        prefs().edit().putString(TOKEN, data).commit();
        accessToken = VKAccessToken.tokenFromUrlString(data);
        if (listener != null) {
            listener.onReceiveNewToken(accessToken);
        }
        return true;
    }

    private static SharedPreferences prefs() {
        return VKUIHelper.getContext().getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
