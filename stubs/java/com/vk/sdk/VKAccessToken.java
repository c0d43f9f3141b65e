package com.vk.sdk;

/**
 * Stand-in for the VK Android SDK 1.x class {@code com.vk.sdk.VKAccessToken}: the token and user id
 * of a session.
 */
public class VKAccessToken {
    public String accessToken;
    public String userId;

    /** Reads "access_token=...&expires_in=...&user_id=..."; null without a token. */
    public static VKAccessToken tokenFromUrlString(String s) {
        VKAccessToken t = new VKAccessToken();
        // Reads only access_token and user_id; the SDK's token also keeps expires_in.
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("access_token")) {
                t.accessToken = kv[1];
            } else if (kv[0].equals("user_id")) {
                t.userId = kv[1];
            }
        }
        return t.accessToken == null ? null : t;
    }
}
