/*
 * Shares a banner bitmap with a caption on the user's VK wall. tryToPost keeps the banner and text
 * in static fields, starts the VK SDK, and either posts at once when a saved session wakes up or
 * opens FakeVKActivity to obtain access. A later tryToPost(null, ...) reuses the stored banner and
 * text. post hands the banner to postPhoto, which uploads it and, on success, calls makePost with
 * the photo and a store link attached. Failures and the final wall-post result are reported
 * through LockPagerView.sharingCallback, and the app caches are cleared after the upload or post
 * finishes.
 */
package ru.elvodex.lockfree.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCaptchaDialog;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiLink;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.model.VKWallPostResult;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;

import java.io.File;
import java.io.IOException;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.BannerObject;
import ru.elvodex.lockfree.custom.MyToast;
import ru.elvodex.lockfree.ui.FakeVKActivity;
import ru.elvodex.lockfree.ui.LockPagerView;
import ru.elvodex.lockfree.ui.SwipeApp;

public class VKUtils {
    /**
     * Type codes passed to sharingCallback with each result.
     */
    public static final int POST_TAG = 0;
    public static final int POST_WIKI = 1;


    /**
     * Holds the banner between tryToPost and post; post sets it back to null once the upload has
     * been started.
     */
    private static BannerObject banner;

    public static boolean isSharing = false;

    /**
     * Kept with the banner so that a retry with a null banner posts the earlier caption; the t
     * argument is ignored on such a retry.
     */
    public static String text = "";


    /**
     * Captcha errors show the SDK dialog. An expired token opens FakeVKActivity with
     * FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from the
     * application context rather than from an activity.
     */
    private static final VKSdkListener sdkListener = new VKSdkListener() {
        @Override
        public void onCaptchaError(VKError captchaError) {
            new VKCaptchaDialog(captchaError).show();
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            Intent i = new Intent(SwipeApp.getAppContext(), FakeVKActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SwipeApp.getAppContext().startActivity(i);
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {

        }

        @Override
        public void onAcceptUserToken(VKAccessToken token) {

        }
    };

    /**
     * Returns true only when the access activity was opened. With a null bo and no stored banner,
     * or a banner object whose bitmap is null, it reports failure with POST_TAG and returns false.
     */
    public static boolean tryToPost(BannerObject bo,String t) {
        boolean needAccess = false;

        if (bo != null) {
            text = t;
            banner = bo;
        } else {
            bo = banner;
        }

        if (bo != null && bo.banner != null){
            VkPaperAPI vk = VkPaperAPI.getInstance();
            // Opens the VkPaperAPI singleton's database before the SDK is set up.
            vk.openConnection();
            VKUIHelper.onCreate(SwipeApp.getAppContext());
            VKSdk.initialize(sdkListener, "YOUR_VK_APP_ID");

            // A woken session means a stored token is usable, so the post goes out without a login
            // screen.
            if (VKSdk.wakeUpSession()) {
                isSharing = true;
                MyToast.show(LockPagerView.getHardInstance(), SwipeApp.getLocString(R.string.posting));
                VKUtils.post(text);
            } else {
                Intent i = new Intent(SwipeApp.getAppContext(), FakeVKActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SwipeApp.getAppContext().startActivity(i);
                needAccess = true;
            }
        } else {
            LockPagerView.getHardInstance().sharingCallback(false,POST_TAG);
        }
        return needAccess;
    }

    public static void init() {
        VKUIHelper.onCreate(SwipeApp.getAppContext());
        VKSdk.initialize(sdkListener, "YOUR_VK_APP_ID");
        VKSdk.wakeUpSession();
    }

    /**
     * Relies on banner being set, which tryToPost checks before it calls this.
     */
    public static void post(String text) {
        VKUtils.postPhoto(banner.banner,text);
        banner = null;
    }


    /**
     * Encodes the bitmap as JPEG at quality 0.9 and uploads it to the wall of the stored user ID.
     * If building the request throws, POST_WIKI failure is reported, and the exception message, or
     * "exception" when it has none, is sent to analytics.
     */
    public static void postPhoto(Bitmap photo,final String text) {
        VKImageParameters params = VKImageParameters.jpgImage(0.9f);
        VKUploadImage image = new VKUploadImage(photo, params);
        // For user
        VKRequest request;
        try {
            request = VKApi.uploadWallPhotoRequest(image, SharedPrefsAPI.getUserVKID(), 0);
        } catch (Exception e) {
            LockPagerView.getHardInstance().sharingCallback(false,POST_WIKI);
            if (e.getMessage() != null ) {
                AnalyticsAPI.sendFail("on posting", e.getMessage());
            } else {
                AnalyticsAPI.sendFail("on posting", "exception");
            }
            return;
        }

        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // The upload response parses into a photo array whose first entry is the uploaded
                // photo.
                VKApiPhoto photoModel = ((VKPhotoArray) response.parsedModel).get(0);
                VKApiLink lnk = new VKApiLink();
                VKAttachments attachments = new VKAttachments(photoModel);
                lnk.url = "https://play.google.com/store/apps/details?id=ru.elvodex.lockfree&referrer=utm_source%3Drepost_to_group%26utm_medium%3Dbanner%26utm_term%3Drepost%26utm_campaign%3Drepost_to_group";
                attachments.add(lnk);
                // A fixed suffix is appended to the caption with no separator before it.
                makePost(attachments, text + "@club59135007 (by SWIPE)",POST_WIKI);
            }


            @Override
            public void onError(VKError error) {
                L.d("vkpaper", "upload error " + error.errorMessage);
                LockPagerView.getHardInstance().sharingCallback(false,POST_TAG);
                // The cache is cleared on upload failure as well as after the wall post.
                VKUtils.deleteCache();

            }
        });

    }

    /**
     * Decodes the bundled asset a1.jpg; returns null when the asset cannot be opened.
     */
    private static Bitmap getPhoto() {
        Bitmap b = null;
        try {
            b = BitmapFactory.decodeStream(SwipeApp.getAppContext().getAssets().open("a1.jpg"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }


    /**
     * Публикует пост на стену пользователя с заданными параметрами.
     * @param att список вложений
     * @param message текст сообщения
     */
    public static void makePost(VKAttachments att, String message, final int type) {
        // owner_id is the user's own ID, so the post goes on the user's wall.
        VKRequest post = VKApi.wall().post(VKParameters.from(
                "owner_id", String.valueOf(SharedPrefsAPI.getUserVKID()),
                "attachments", att,
                "message", message));
        // Makes the SDK parse the response as a wall post result.
        post.setModelClass(VKWallPostResult.class);
        post.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // On success the caches are cleared before the caller is told; on error the caller
                // is told first.
                super.onComplete(response);
                VKUtils.deleteCache();
                LockPagerView.getHardInstance().sharingCallback(true,type);
            }

            @Override
            public void onError(VKError error) {
                LockPagerView.getHardInstance().sharingCallback(false,type);
                VKUtils.deleteCache();
            }
        });
    }


    /**
     * Clears both the external and the internal cache directory, each including the directory
     * itself.
     */
    private static void deleteCache() {
        deleteDir(SwipeApp.getAppContext().getExternalCacheDir());
        deleteDir(SwipeApp.getAppContext().getCacheDir());
    }

    /**
     * Deletes depth-first, removing children before their parent because File.delete cannot remove
     * a non-empty directory. A null argument does nothing.
     */
    public static void deleteDir(File dir) {
        if (dir == null) return;
        if (dir != null && dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                deleteDir(new File(dir, children[i]));
            }
        }
        dir.delete();
    }
}
