package com.vk.sdk.api.model;

import org.json.JSONObject;

/**
 * Stand-in for the VK Android SDK 1.x class {@code com.vk.sdk.api.model.VKApiPhoto}: a saved photo,
 * attached as "photo&lt;owner_id&gt;_&lt;id&gt;".
 */
public class VKApiPhoto {
    public int id;
    public int owner_id;

    public VKApiPhoto(JSONObject json) {
        // Reads only id and owner_id, unlike the SDK's photo model.
        id = json.optInt("id");
        owner_id = json.optInt("owner_id");
    }

    @Override
    public String toString() {
        return "photo" + owner_id + "_" + id;
    }
}
