package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Stand-in for the VK Android SDK 1.x class {@code com.vk.sdk.api.VKRequest}: a call of
 * https://api.vk.com/method/&lt;method&gt; with the session's token, run off the main thread, its
 * listener told on the main thread.
 */
public class VKRequest {
    private static final String API = "https://api.vk.com/method/";

    private final String method;
    private final VKParameters params;
    private Class<?> modelClass;

    public VKRequest(String method, VKParameters params) {
        this.method = method;
        this.params = params;
    }

    /** The class (with a JSONObject constructor) that the answer is parsed into. */
    public void setModelClass(Class<?> clazz) {
        modelClass = clazz;
    }

    public void executeWithListener(final VKRequestListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final VKResponse response = new VKResponse();
                VKError error = null;
                try {
                    response.parsedModel = VKRequest.this.run();
                } catch (Exception e) {
                    // Only the message text is kept, where the SDK's VKError also carries error
                    // codes.
                    error = new VKError(String.valueOf(e.getMessage()));
                }
                final VKError failure = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            listener.onComplete(response);
                        } else {
                            listener.onError(failure);
                        }
                    }
                });
            }
        }).start();
    }

    /** Does the work of the request on the calling thread and gives its parsed model. */
    Object run() throws Exception {
        JSONObject json = call(method, params);
        return modelClass == null ? json : modelClass.getConstructor(JSONObject.class).newInstance(json);
    }

    /** Calls an API method with the session's token; an answer holding "error" throws. */
    static JSONObject call(String method, Map<String, Object> params) throws Exception {
        StringBuilder body = new StringBuilder("v=5.21");
        VKAccessToken token = VKSdk.getAccessToken();
        if (token != null) {
            body.append("&access_token=").append(token.accessToken);
        }
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                body.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        }
        JSONObject json = new JSONObject(post(API + method, "application/x-www-form-urlencoded", body.toString().getBytes("UTF-8")));
        // Every API error, a captcha request (code 14) included, just fails the request, where the
        // SDK first offers a captcha error to VKSdkListener.onCaptchaError.
        if (json.has("error")) {
            throw new Exception(json.getJSONObject("error").optString("error_msg"));
        }
        return json;
    }

    /** POSTs the bytes and gives the answer's text. */
    static String post(String url, String contentType, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        OutputStream out = c.getOutputStream();
        out.write(data);
        out.close();
        return read(c);
    }

    /** Reads the whole answer of a connection as UTF-8 text. */
    public static String read(URLConnection c) throws Exception {
        InputStream in = c.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toString("UTF-8");
    }

    /** Hears the outcome of a request, on the main thread. */
    public static class VKRequestListener {
        /**
         * Only onComplete and onError exist here; the SDK's listener also has attemptFailed and
         * onProgress.
         */
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
