package com.vk.sdk.api.model;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Stand-in for the VK Android SDK 1.x class {@code com.vk.sdk.api.model.VKPhotoArray}: the photos of
 * an answer.
 */
public class VKPhotoArray extends ArrayList<VKApiPhoto> {

    public VKPhotoArray(JSONArray items) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            add(new VKApiPhoto(items.getJSONObject(i)));
        }
    }
}
