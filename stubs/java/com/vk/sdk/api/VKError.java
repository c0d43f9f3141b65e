package com.vk.sdk.api;

/**
 * Stand-in for the VK Android SDK 1.x class {@code com.vk.sdk.api.VKError}: why a request or a
 * sign-in failed.
 */
public class VKError {
    public String errorMessage;

    public VKError(String message) {
        errorMessage = message;
    }
}
