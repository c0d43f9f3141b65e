package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

/**
 * Stand-in for the VK Android SDK 1.x class {@code com.vk.sdk.api.methods.VKApiWall}: the wall
 * methods.
 */
public class VKApiWall {

    /** wall.post with the given parameters. */
    public VKRequest post(VKParameters params) {
        return new VKRequest("wall.post", params);
    }
}
