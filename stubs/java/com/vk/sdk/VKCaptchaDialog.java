package com.vk.sdk;

import android.util.Log;

import com.vk.sdk.api.VKError;

/**
 * Stand-in for the VK Android SDK 1.x class {@code com.vk.sdk.VKCaptchaDialog}. The stand-in server
 * never asks for a captcha, so showing one only logs the error.
 */
public class VKCaptchaDialog {
    private final VKError error;

    public VKCaptchaDialog(VKError captchaError) {
        error = captchaError;
    }

    public void show() {
        // Only logs here, where the SDK shows a captcha-entry dialog.
        Log.d("VKCaptchaDialog", "captcha asked: " + error.errorMessage);
    }
}
