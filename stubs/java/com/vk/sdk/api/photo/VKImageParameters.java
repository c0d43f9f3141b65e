package com.vk.sdk.api.photo;

/**
 * Stand-in for the VK Android SDK 1.x class {@code com.vk.sdk.api.photo.VKImageParameters}: the JPEG
 * quality of an upload.
 */
public class VKImageParameters {
    float quality;

    public static VKImageParameters jpgImage(float quality) {
        VKImageParameters p = new VKImageParameters();
        p.quality = quality;
        return p;
    }
}
