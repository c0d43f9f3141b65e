package com.vk.sdk.api.model;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Stand-in for the VK Android SDK 1.x class {@code com.vk.sdk.api.model.VKAttachments}: the
 * attachments of a post, sent as their comma-separated strings.
 */
public class VKAttachments extends ArrayList<Object> {

    public VKAttachments(VKApiPhoto photo) {
        add(photo);
    }

    @Override
    public String toString() {
        return TextUtils.join(",", this);
    }
}
