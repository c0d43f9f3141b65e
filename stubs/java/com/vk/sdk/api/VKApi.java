package com.vk.sdk.api;

import com.vk.sdk.api.methods.VKApiWall;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.photo.VKUploadImage;

import org.json.JSONObject;

/**
 * Stand-in for the VK Android SDK 1.x class {@code com.vk.sdk.api.VKApi}: the wall photo upload and
 * the wall methods.
 */
public class VKApi {

    /**
     * photos.getWallUploadServer, the JPEG to its upload_url, then photos.saveWallPhoto; the result
     * is a {@link VKPhotoArray}. Only the user's own wall (groupId 0) is used.
     */
    public static VKRequest uploadWallPhotoRequest(final VKUploadImage image, final long userId, int groupId) {
        return new VKRequest("photos.saveWallPhoto", null) {
            @Override
            Object run() throws Exception {
                // groupId is ignored, where the SDK uses a nonzero one as the target group.
                JSONObject server = call("photos.getWallUploadServer", VKParameters.from("user_id", userId)).getJSONObject("response");
                // The body is raw JPEG, where the SDK sends a multipart form.
                JSONObject uploaded = new JSONObject(post(server.getString("upload_url"), "image/jpeg", image.getImageData()));
                JSONObject saved = call("photos.saveWallPhoto", VKParameters.from("user_id", userId,
                        "server", uploaded.get("server"), "photo", uploaded.getString("photo"), "hash", uploaded.getString("hash")));
                return new VKPhotoArray(saved.getJSONArray("response"));
            }
        };
    }

    public static VKApiWall wall() {
        return new VKApiWall();
    }
}
