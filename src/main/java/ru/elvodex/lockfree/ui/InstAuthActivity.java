/*
 * Runs Instagram OAuth in a WebView: it loads the authorize page, catches the redirect, stores the
 * code and starts GetTokenTask. The callback saves the access token and sets RESULT_OK, or sets
 * RESULT_CANCELED on any exception, and then finishes the activity.
 */
package ru.elvodex.lockfree.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.util.InstagramAPI;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

public class InstAuthActivity extends Activity {

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// requestWindowFeature must come before setContentView, and setFeatureInt after it, for
		// the custom title to apply.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		String authURLString = "https://instagram.com/oauth/authorize/?client_id=YOUR_INSTAGRAM_CLIENT_ID&scope=likes+comments&redirect_uri=https://swipe.example/&response_type=code";

		WebView webView = new WebView(InstAuthActivity.this);
		setContentView(webView);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		webView.setWebViewClient(new AuthWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(authURLString);
	}

	InstagramAPI.RequestCallback callback = new InstagramAPI.RequestCallback() {

		@Override
		public void call(JSONObject response) {
			try {
				// Throws when the response has no access_token, which lands in the catch and
				// cancels.
				String token = response.getString("access_token");
				InstAuthActivity.this.setResult(Activity.RESULT_OK, null);
				SharedPrefsAPI.saveInstToken(token);
				
			} catch (Exception e) {
				InstAuthActivity.this.setResult(Activity.RESULT_CANCELED, null);
				e.printStackTrace();
			}
			InstAuthActivity.this.finish();
		}
	};

	public class AuthWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The redirect URI carries the authorization code after "="
			if (url.startsWith("https://swipe.example/")) {
				String[] parts = url.split("=");
				// Example: a redirect ending in ?code=abc yields abc.
				String request_code = parts[1];
				SharedPrefsAPI.saveInstCode(request_code);
				new InstagramAPI.GetTokenTask().execute(callback);
			} else {
				// Any other page is loaded by the WebView itself.
				return false;
			}
			// Returning true stops the WebView from loading the redirect page.
			return true;
		}
	}
}
