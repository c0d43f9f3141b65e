package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the VK Android SDK 1.x class {@code com.vk.sdk.api.photo.VKUploadImage}: a bitmap to
 * upload as JPEG.
 */
public class VKUploadImage {
    private final Bitmap image;
    private final VKImageParameters params;

    public VKUploadImage(Bitmap image, VKImageParameters params) {
        this.image = image;
        this.params = params;
    }

    /** The bitmap compressed as JPEG with the parameters' quality. */
    public byte[] getImageData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, (int) (params.quality * 100), out);
        return out.toByteArray();
    }
}
