/*
 * Exchanges the Instagram sign-in code saved in SharedPrefsAPI for an access token. GetTokenTask
 * runs the blocking getToken on a background thread and hands the parsed JSON to a RequestCallback
 * on the main thread. getToken reads the code when it runs, so the code must be saved before the
 * task starts.
 */
package ru.elvodex.lockfree.util;

import android.os.AsyncTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Instagram sign-in: exchanges the code saved from the authorization redirect for an access token.
 */
public class InstagramAPI {

    /** Hears the answer of the token exchange. */
    public interface RequestCallback {
        void call(JSONObject response);
    }

    /** Runs {@link #getToken()} off the main thread and gives its answer to the callback. */
    public static class GetTokenTask extends AsyncTask<RequestCallback, Void, JSONObject> {
        /**
         * Kept between doInBackground and onPostExecute. Only the first callback passed to execute
         * is used.
         */
        private RequestCallback callback;

        @Override
        protected JSONObject doInBackground(RequestCallback... callbacks) {
            callback = callbacks[0];
            return getToken();
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // Runs on the main thread. response is never null, because getToken returns an empty
            // object on failure.
            callback.call(response);
        }
    }

    /**
     * Exchanges the saved code for a token (blocking). The answer holds access_token on success;
     * it is empty when the request fails.
     */
    public static JSONObject getToken() {
        // Form fields of an OAuth authorization_code grant. The token endpoint refuses the
        // exchange if redirect_uri differs from the one the code was issued for.
        List<NameValuePair> nvps = new ArrayList<>();
        nvps.add(new BasicNameValuePair("client_id", "YOUR_INSTAGRAM_CLIENT_ID"));
        nvps.add(new BasicNameValuePair("client_secret", "YOUR_INSTAGRAM_CLIENT_SECRET"));
        nvps.add(new BasicNameValuePair("grant_type", "authorization_code"));
        nvps.add(new BasicNameValuePair("redirect_uri", "https://swipe.example/"));
        nvps.add(new BasicNameValuePair("code", SharedPrefsAPI.getInstCode()));
        // If postResponse returns null, String.valueOf turns it into "null". That text is not a
        // JSON object, so the catch below returns an empty one.
        StringBuilder answer = ServerAPI.postResponse("https://api.instagram.com/oauth/access_token", nvps, true);
        try {
            return new JSONObject(String.valueOf(answer));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
