/*
 * Shows a loading screen and, when the "iconUrl" extra is non-empty, loads that icon into it. On
 * the first onResume it opens "clickUrl" with an ACTION_VIEW intent and sets handedOver. The next
 * onResume comes when the user returns from the opened target, and it closes the screen instead.
 * The icon is requested twice: once with a listener, and again on the UI thread once the listener
 * reports that the image is in the repository's cache.
 */
package com.valvobex.features.apps;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

/**
 * Shows the advertised app (its icon, from the "iconUrl" extra, when given) while its "clickUrl"
 * is handed to the platform to open. Coming back from there closes this screen.
 */
public class ValvobexAppDiscoveryActivity extends ValvobexFeatureActivity {

	/**
	 * False until the first onResume hands the click URL to the platform; after that, any resume
	 * finishes the screen.
	 */
	private boolean handedOver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ValvobexResources.getResourceId("layout/valvobex_loading_app"));

		final String iconUrl = getIntent().getStringExtra("iconUrl");
		if (iconUrl != null && !iconUrl.equals("")) {
			final ImageView icon = (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexAppIcon"));
			ValvobexDisplayUtils.getImage(iconUrl, icon, new ValvobexImageRepositoryListener() {
				@Override
				public void onImageFetched() {
					// The listener is called on the fetcher's thread, so the view is set from the
					// UI thread by asking for the image again, now cached, with no listener.
					runOnUiThread(new Runnable() {
						public void run() {
							ValvobexDisplayUtils.getImage(iconUrl, icon, null);
						}
					});
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (handedOver) {
			finish();
			return;
		}

		// Set before startActivity, so the resume that follows the return from the opened target
		// finishes this screen rather than opening the URL again.
		handedOver = true;
		String clickUrl = getIntent().getStringExtra("clickUrl");
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
	}
}
