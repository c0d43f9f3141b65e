package com.vk.sdk;

import com.vk.sdk.api.VKError;

/**
 * Stand-in for the VK Android SDK 1.x class {@code com.vk.sdk.VKSdkListener}: the callbacks of
 * sign-in.
 */
public abstract class VKSdkListener {
    public abstract void onCaptchaError(VKError captchaError);

    public abstract void onTokenExpired(VKAccessToken expiredToken);

    public abstract void onAccessDenied(VKError authorizationError);

    public abstract void onReceiveNewToken(VKAccessToken newToken);

    public abstract void onAcceptUserToken(VKAccessToken token);
}
