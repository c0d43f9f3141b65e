/*
 * Keeps static references to the current Context and top Activity that every caller shares. Host
 * screens forward their lifecycle callbacks here: onCreate and onResume make the passed context
 * current, and onDestroy clears both references. onActivityResult passes only results for the VK
 * request code on to VKSdk.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class VKUIHelper {
    private static Activity mTopActivity;
    private static Context mContext;


    public  static Activity getTopActivity() {
        return mTopActivity;
    }

    public static Context getContext() {
        return mContext;
    }

    public static void setActivity(Activity acitivity) {
        mContext = acitivity;
        mTopActivity = acitivity;
    }

    public static void onCreate(Context c) {
        if (mContext != c) mContext = c;
        // A non-Activity context replaces mContext but leaves the previous top Activity in place.
        if (c instanceof Activity) mTopActivity = (Activity) c;
    }

    public static void onResume(Context c) {
        if (mContext != c) mContext = c;
        if (c instanceof Activity) mTopActivity = (Activity) c;
    }

    public static void onDestroy(Context c){
        // The identity check keeps a newer screen's references when an older screen is destroyed
        // after it resumed.
        if (mContext == c) {
            mContext = null;
            mTopActivity = null;
        }
    }

    public static void onActivityResult(int requestCode,int resultCode,Intent intent) {
        // request code used when starting the VK authorization activity
        if (requestCode == 61992) {
            VKSdk.processActivityResult(resultCode, intent);
        }
    }

}
