/*
 * Shows one system message passed in the launching intent under "message", as plain text or in a
 * WebView, and marks it viewed. The title bar shows the message name, or the message text when the
 * name is null or empty, and its right button opens a chat with the owner identifier of the app.
 * contentType picks the body: "text/plain" fills a TextView, "text/html" renders extraData as
 * markup, and "text/link" loads extraData as a URL. Any other type leaves both views as the layout
 * sets them.
 */
package com.valvobex.features.inbox;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexMessage;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexDisplayUtils;

public class ValvobexSystemMessageActivity extends ValvobexFeatureActivity {

	private ValvobexMessage		message;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ValvobexResources.getResourceId("layout/valvobex_system_message"));

		// The extra must be present and its contentType non-null, since both are dereferenced
		// below without checks.
		message = (ValvobexMessage) getIntent().getSerializableExtra("message");

		ValvobexTitleBar titleBar = initTitleBar();

		String title = message.messageName;
		if (title == null || title.equals(""))
			title = message.message;
		titleBar.setTitle(title);

		ImageView img = (ImageView) titleBar.findViewById(ValvobexResources.getResourceId("id/valvobexTitleIcon"));
		img.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_new_message_icon"));

		View rightBtn = findViewById(ValvobexResources.getResourceId("id/valvobexTitleRightButton"));
		rightBtn.setVisibility(View.VISIBLE);

		rightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent chatIntent = new Intent(ValvobexSystemMessageActivity.this, ValvobexChatActivity.class);

				// The chat target is the app id paired with the "_OWNER" user id.
				chatIntent.putExtra("user", new ValvobexUserIdentifier(ValvobexPreferences.appId, "_OWNER"));

				startActivityForResult(chatIntent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});

		// Marked viewed as soon as the screen opens, before the body is shown and for every
		// content type.
		ValvobexPreferences.instance.userInfo.setChatViewed(message);
		
		if (message.contentType.equals("text/plain")) {
			findViewById(ValvobexResources.getResourceId("id/valvobexSystemWebLayout")).setVisibility(View.GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexSystemMessage")).setVisibility(View.VISIBLE);

			// extraData takes priority; message is used only when extraData is null, so an empty
			// extraData gives an empty body.
			String text = message.extraData;
			if (text == null)
				text = message.message;
			
			((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexSystemMessage"))).setText(text);
		} else if (message.contentType.equals("text/html") || message.contentType.equals("text/link")) {
			findViewById(ValvobexResources.getResourceId("id/valvobexSystemWebLayout")).setVisibility(View.VISIBLE);
			findViewById(ValvobexResources.getResourceId("id/valvobexSystemMessage")).setVisibility(View.GONE);

			final WebView web = (WebView) findViewById(ValvobexResources.getResourceId("id/valvobexSystemWebView"));
			
			// A fully transparent background lets whatever sits behind the WebView show through.
			web.setBackgroundColor(Color.argb(0, 0, 0, 0));
			// setLayerType exists only from API 11.
			if (Build.VERSION.SDK_INT >= 11) {
				web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
 
			// The progress bar is turned on when a page starts and off when it finishes; load
			// errors get no handling here.
			web.setWebViewClient(new WebViewClient() {
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);

					ValvobexDisplayUtils.setProgressBar(ValvobexSystemMessageActivity.this, true);
				}
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					
					ValvobexDisplayUtils.setProgressBar(ValvobexSystemMessageActivity.this, false);
				}
				
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					
				}
				
				// Every link followed is loaded in this same WebView, and returning true stops the
				// WebView from loading it a second time.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					
					return true;
				}
			});
			// Markup is loaded with no base URL and decoded as UTF-8.
			if (message.contentType.equals("text/html"))
				web.loadDataWithBaseURL(null, message.extraData, "text/html; charset=utf-8", "UTF-8", null);
			else
				web.loadUrl(message.extraData);
		}
	}
}
