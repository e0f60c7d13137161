/*
 * Shows a web page ad in a WebView banner. show() sets the timers and calls setBannerData(), which
 * loads the ad URL; the view is attached to the content frame only when a page whose URL has the
 * checked prefix finishes loading, through placeBanner(). Any link the page tries to open is
 * treated as a click and handed to ValvobexAppDiscoveryActivity. Rotation reloads the page instead
 * of choosing an ad here.
 */
package com.valvobex.banners.app;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.valvobex.features.apps.ValvobexAppDiscoveryActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexAppAdsUtils;
import com.valvobex.utils.ValvobexUtils;

public class ValvobexWebBannerView extends ValvobexBannerView
{

	/**
	 * Milliseconds; zero turns the auto-close off.
	 */
	private long				closeInterval;
	/**
	 * Milliseconds; zero turns rotation off.
	 */
	private long				changeInterval;

	public ValvobexWebBannerView(Activity activity)
	{
		super(activity);

		LayoutInflater.from(activity).inflate(ValvobexResources.getResourceId("layout/valvobex_web_banner"), this);

		findViewById(ValvobexResources.getResourceId("id/valvobexAppClose")).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				hide();
			}
		});
	}

	/**
	 * Runs on each matching page load, so isViewAdded keeps later loads (rotations, reloads) from
	 * adding the view again; it also returns early when the settings are missing or the position
	 * is unknown.
	 */
	final void placeBanner()
	{
		if (!isViewAdded 
				&& ValvobexPreferences.instance.applicationData != null
				&& ValvobexPreferences.instance.applicationData.bannerData != null)
		{
			FrameLayout contentView = (FrameLayout) activity.findViewById(android.R.id.content);
			int gravity = Gravity.CENTER;
			String animationId = null;

			View totalView = findViewById(ValvobexResources.getResourceId("id/valvobexAppTotal"));

			ViewGroup.LayoutParams totalParams = totalView.getLayoutParams();

			// position: 1 = top, 2 = bottom, 3 = center, 4 = full screen
			if (ValvobexPreferences.instance.applicationData.bannerData.position == 1)
			{
				totalParams.height = ValvobexUtils.dpToPx(50, getContext());
				gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				animationId = "anim/valvobex_banner_slide_in_from_top";
			}
			else if (ValvobexPreferences.instance.applicationData.bannerData.position == 2)
			{
				totalParams.height = ValvobexUtils.dpToPx(50, getContext());
				gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				animationId = "anim/valvobex_banner_slide_in_from_bottom";
			}
			else if (ValvobexPreferences.instance.applicationData.bannerData.position == 3)
			{
				totalParams.height = ValvobexUtils.dpToPx(50, getContext());
				gravity = Gravity.CENTER;
				animationId = "anim/valvobex_banner_slide_in_center";
			}
			else if (ValvobexPreferences.instance.applicationData.bannerData.position == 4)
			{
				// Full screen makes the inner view fill its parent, while this view itself is
				// still added with WRAP_CONTENT height.
				totalParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				gravity = Gravity.CENTER;
				animationId = "anim/valvobex_banner_slide_in_center";
			}
			else
			{
				return;
			}

			totalView.setLayoutParams(totalParams);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, gravity);

			// The flag is set before addView so that a page finishing during the add still sees
			// the view as attached.
			isViewAdded = true;
			contentView.addView(this, params);
			
			if (animationId != null)
			{
				Animation animation = AnimationUtils.loadAnimation(getContext(), ValvobexResources.getResourceId(animationId));
				startAnimation(animation);
			}
		}
	}

	private void setBannerData()
	{
		// A fresh URL is requested on every fill, so each rotation may load a different page.
		final String url = ValvobexAppAdsUtils.getApplovinUrl(null);
		final WebView image = (WebView) findViewById(ValvobexResources.getResourceId("id/valvobexAppImage"));
		// JavaScript is enabled so the ad page's scripts can run.
		image.getSettings().setJavaScriptEnabled(true);

		image.setWebChromeClient(new WebChromeClient());
		image.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String curUrl)
			{
				// Any navigation the page attempts is treated as a click: the banner is dismissed,
				// the click is recorded, and the URL is handed to ValvobexAppDiscoveryActivity.
				if (curUrl != null)
				{
					hide();
					ValvobexAppAdsUtils.clickWeb(activity, 2);

					Intent intent = new Intent(activity, ValvobexAppDiscoveryActivity.class);
					intent.putExtra("clickUrl", curUrl);
					activity.startActivity(intent);
				}

				// Returning true stops the WebView from navigating itself, so the banner never
				// leaves the ad page, including when the URL is null.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String curUrl) {
				// Pages at any other URL finish without showing the banner.
				if (curUrl != null && curUrl.startsWith("http://a.applovin"))
				{
					placeBanner();
				}
			}
		});

		// The impression is recorded before loading, so it counts even if the page never reaches
		// placeBanner().
		ValvobexAppAdsUtils.impressWeb(2);
		image.loadUrl(url);
	}

	private void setChangeTask()
	{
		// Same rule as the app banner: a change is scheduled only if it is nonzero and fires
		// before any auto-close.
		if (((closeInterval == 0) || (changeInterval < closeInterval)) && changeInterval != 0)
		{
			postDelayed(new Runnable() {

				@Override
				public void run()
				{
					if (isBannerDisplayed)
					{
						changeBanner();
					}
				}
			}, changeInterval);
		}

	}

	/**
	 * Reloads the same WebView and sets up its clients again, then schedules the next reload.
	 */
	protected void changeBanner()
	{
		setBannerData();
		setChangeTask();
	}

	@Override
	public void show()
	{
		if (ValvobexPreferences.instance.applicationData.bannerEnabled && ValvobexPreferences.instance.applicationData.bannerData != null)
		{
			// Seconds to milliseconds, truncated by the cast.
			closeInterval = (long) (ValvobexPreferences.instance.applicationData.bannerData.closeInterval * 1000);
			changeInterval = (long) (ValvobexPreferences.instance.applicationData.bannerData.changeInterval * 1000);
			if (closeInterval != 0)
			{
				postDelayed(new Runnable() {

					@Override
					public void run()
					{
						hide();
					}
				}, closeInterval);
			}

			setChangeTask();
			setBannerData();

			// The flag is set before the page has loaded, so the banner counts as displayed even
			// while the view is not yet attached.
			isBannerDisplayed = true;
		}
	}
}
