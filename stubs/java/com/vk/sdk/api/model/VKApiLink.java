package com.vk.sdk.api.model;

/**
 * Stand-in for the VK Android SDK 1.x class {@code com.vk.sdk.api.model.VKApiLink}: a link
 * attachment, attached as its url.
 */
public class VKApiLink {
    public String url;

    @Override
    public String toString() {
        return url;
    }
}
