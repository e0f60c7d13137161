/*
 * Runs the Twitter sign-in screen. With a saved session it shows a wait layout, loads the user
 * profile on a worker thread if none is cached, and finishes with RESULT_OK. Otherwise it fetches
 * a request token off the UI thread and then opens the authentication page in a WebView. The
 * WebView client watches for redirects to the callback URL and reads the oauth_verifier query
 * parameter: a missing verifier cancels, and a present one is exchanged for an access token on
 * another thread. The worker thread assigns reqToken before it posts launchLoginWebView, so the
 * token is set before that method reads it.
 */
package com.valvobex.twitter;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valvobex.controller.ValvobexController;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexLogger;

import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

public class ValvobexTwitterActivity extends Activity {

	private static final String CALLBACK_URL = "valvobex:///";
	private boolean replaceDetails;

	public ValvobexTwitterActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Remove the window title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Init
		ValvobexController.init(this, false, null);

		// replaceDetails defaults to true and is later passed to the agent when the access token
		// is saved. relogin clears the stored tokens first, so authenticate() below returns false
		// and the login page is shown.
		replaceDetails = getIntent().getBooleanExtra("replaceDetails", true);
		boolean relogin = getIntent().getBooleanExtra("relogin", false);
		if (relogin) {
			ValvobexTwitterAgent.instance.cancelAuth();
		}

		if (ValvobexTwitterAgent.instance.authenticate()) {
			setContentView(ValvobexResources
					.getResourceId("layout/valvobex_please_wait"));
			// Already logged in
			if (ValvobexTwitterAgent.instance.getUser() == null) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						ValvobexTwitterAgent.instance.doGetUser();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								doFinish();
							}

						});
					}

				}).start();
			} else
				doFinish();
		} else {
			setContentView(ValvobexResources
					.getResourceId("layout/valvobex_twitter"));
			// Not logged in yet
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// This is a network call, so it runs off the UI thread. The token is
						// stored before launchLoginWebView is posted, because that method reads
						// it.
						reqToken = ValvobexTwitterAgent.instance
								.getRequestToken(CALLBACK_URL);
						// Launch web view to log in
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								launchLoginWebView();
							}

						});

					} catch (TwitterException e) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(
										ValvobexTwitterActivity.this,
										"Twitter Login error, try again later",
										Toast.LENGTH_SHORT).show();
							}

						});
						ValvobexLogger
								.e("Valvobex Twitter error: Did you configure the Callback URL in your Twitter app settings page (dev.twitter.com)");
					}

				}
			}).start();
		}
	}

	RequestToken reqToken;

	final void doFinish() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	final void launchLoginWebView() {
		WebView webView = (WebView) findViewById(ValvobexResources
				.getResourceId("id/valvobexTwitterWebView"));
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean requestHandled = false;

				// Returning true for callback URLs stops the WebView from trying to load the
				// custom scheme itself.
				if (url.startsWith(CALLBACK_URL)) {
					Uri uri = Uri.parse(url);
					final String verifier = uri
							.getQueryParameter("oauth_verifier");
					if (verifier == null) { // canceled
						setResult(RESULT_CANCELED);
						finish();
					} else {
						new Thread(new Runnable() {

							@Override
							public void run() {
								saveUserDetails(verifier);
							}

						}).start();
					}

					requestHandled = true;
				}

				return requestHandled;
			}
		});

		webView.loadUrl(reqToken.getAuthenticationURL());
	}

	/**
	 * Runs on a worker thread. Both outcomes finish the activity, with RESULT_OK only when the
	 * token exchange and the profile lookup both succeed.
	 */
	final void saveUserDetails(String oauthVerifier) {
		try {
			ValvobexTwitterAgent.instance.saveUserDetails(replaceDetails,
					oauthVerifier, reqToken);
			doFinish();
		} catch (TwitterException e) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
