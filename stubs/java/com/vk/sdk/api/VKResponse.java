package com.vk.sdk.api;

/**
 * Stand-in for the VK Android SDK 1.x class {@code com.vk.sdk.api.VKResponse}: the parsed answer of
 * a request.
 */
public class VKResponse {
    public Object parsedModel;
}
