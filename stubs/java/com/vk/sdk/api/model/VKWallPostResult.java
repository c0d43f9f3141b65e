package com.vk.sdk.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the VK Android SDK 1.x class {@code com.vk.sdk.api.model.VKWallPostResult}: the id of
 * a new wall post.
 */
public class VKWallPostResult {
    public int post_id;

    public VKWallPostResult(JSONObject json) throws JSONException {
        post_id = json.getJSONObject("response").getInt("post_id");
    }
}
