/*
 * Puts one app ad from ValvobexAppAdsController over the activity's content frame and drives it
 * with two timers read from the banner settings. show() takes an ad, attaches and animates the
 * view through placeBanner(), schedules the close and change timers, then fills the views through
 * setBannerData(). Each changeBanner() that gets a new ad schedules the next change, and a pending
 * change does nothing once isBannerDisplayed is false. A tap on the banner records a click and
 * hides it, while the close button only hides it.
 */
package com.valvobex.banners.app;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexAppAd;
import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexAppAdsUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.ValvobexUtils;

import java.text.DecimalFormat;

/**
 * Shows one app ad from ValvobexAppAdsController as a banner in the activity's content frame, and
 * can rotate and auto-close it.
 */
public class ValvobexAppBannerView extends ValvobexBannerView
{

	/**
	 * Auto-close delay in milliseconds, set by show(); zero means the banner is never closed by a
	 * timer.
	 */
	private long										closeInterval;
	/**
	 * Rotation delay in milliseconds, set by show(); zero means the ad is never swapped.
	 */
	private long										changeInterval;
	ImageView										icon;
	/**
	 * The ad currently shown; the click listener and the icon callback read this field when they
	 * run, so after a rotation they act on the newer ad.
	 */
	ValvobexAppAd		appAd;

	public ValvobexAppBannerView(Activity activity)
	{
		super(activity);

		this.activity = activity;
		LayoutInflater.from(activity).inflate(ValvobexResources.getResourceId("layout/valvobex_app_banner"), this);

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				ValvobexAppAdsUtils.click(ValvobexAppBannerView.this.activity, appAd, 2);
				hide();
			}
		});

		findViewById(ValvobexResources.getResourceId("id/valvobexAppClose")).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				hide();
			}
		});
	}

	/**
	 * Sizes the inner views for the configured position, attaches this view to the content frame
	 * and starts the slide-in animation; for any position other than 1, 2 or 3 it returns without
	 * attaching anything, and show() carries on with its timers regardless.
	 */
	private void placeBanner()
	{
		FrameLayout contentView = (FrameLayout) activity.findViewById(android.R.id.content);
		int gravity = 0;
		String animationId = null;

		View bgView = findViewById(ValvobexResources.getResourceId("id/valvobexAppBg"));
		View layoutView = findViewById(ValvobexResources.getResourceId("id/valvobexAppLayout"));
		View totalView = findViewById(ValvobexResources.getResourceId("id/valvobexAppTotal"));
		RelativeLayout.LayoutParams bgParams = (RelativeLayout.LayoutParams) bgView.getLayoutParams();
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutView.getLayoutParams();

		ViewGroup.LayoutParams totalParams = totalView.getLayoutParams();

		// position: 1 = top, 2 = bottom, 3 = center
		if (ValvobexPreferences.instance.applicationData.bannerData.position == 1)
		{
			// Top: 70dp tall, with negative margins so the background reaches 9dp past each side
			// and 8dp past the top edge, while the content keeps 10dp clear below.
			totalParams.height = ValvobexUtils.dpToPx(70, getContext());

			int sideMargin = -ValvobexUtils.dpToPx(9, getContext());
			int topMargin = -ValvobexUtils.dpToPx(8, getContext());
			int bottomMargin = ValvobexUtils.dpToPx(10, getContext());

			bgParams.setMargins(sideMargin, topMargin, sideMargin, 0);
			layoutParams.setMargins(0, 0, 0, bottomMargin);
			gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			animationId = "anim/valvobex_banner_slide_in_from_top";
		}
		else if (ValvobexPreferences.instance.applicationData.bannerData.position == 2)
		{
			// Bottom mirrors the top case: the background reaches past the sides and 10dp past the
			// bottom edge, and the content keeps 8dp clear above.
			totalParams.height = ValvobexUtils.dpToPx(70, getContext());

			int sideMargin = -ValvobexUtils.dpToPx(9, getContext());
			int bottomMargin = -ValvobexUtils.dpToPx(10, getContext());
			int topMargin = ValvobexUtils.dpToPx(8, getContext());

			bgParams.setMargins(sideMargin, 0, sideMargin, bottomMargin);
			layoutParams.setMargins(0, topMargin, 0, 0);
			gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			animationId = "anim/valvobex_banner_slide_in_from_bottom";
		}
		else if (ValvobexPreferences.instance.applicationData.bannerData.position == 3)
		{
			// Center has no screen edge to reach past, so only the sides bleed; the 8dp and 10dp
			// become plain inner margins and the height grows to 80dp.
			int sideMargin = -ValvobexUtils.dpToPx(9, getContext());
			int bottomPadding = ValvobexUtils.dpToPx(10, getContext());
			int topPadding = ValvobexUtils.dpToPx(8, getContext());
			bgParams.setMargins(sideMargin, 0, sideMargin, 0);
			layoutParams.setMargins(0, topPadding, 0, bottomPadding);
			totalParams.height = ValvobexUtils.dpToPx(80, getContext());
			gravity = Gravity.CENTER;
			animationId = "anim/valvobex_banner_slide_in_center";
		}

		else
		{
			return;
		}

		// The params were changed in place, so they are set again here to make the views lay out
		// with the new values.
		totalView.setLayoutParams(totalParams);
		bgView.setLayoutParams(bgParams);
		layoutView.setLayoutParams(layoutParams);
		// Width is MATCH_PARENT, but ValvobexBannerView.onMeasure caps it at 720 pixels.
		contentView.addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, gravity));

		// Every branch that reaches this point has set animationId, so the check always passes
		// here.
		if (animationId != null)
		{
			Animation animation = AnimationUtils.loadAnimation(getContext(), ValvobexResources.getResourceId(animationId));
			startAnimation(animation);
		}
	}

	private void setBannerData()
	{
		TextView name = ((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexAppName")));
		name.setText(appAd.name);

		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexAppDescription"))).setText(appAd.description);

		// The installs row is shown only for a positive count; for example 1234567 becomes
		// "1,234,567+" where the locale groups digits with commas.
		if (appAd.installs > 0)
		{
			String installs = new DecimalFormat("###,###,###,###").format(appAd.installs);
			if (installs != null)
			{
				findViewById(ValvobexResources.getResourceId("id/valvobexAppInstalls")).setVisibility(View.VISIBLE);
				((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexAppInstallsText"))).setText(installs + "+");
			}
		}
		else
		{
			findViewById(ValvobexResources.getResourceId("id/valvobexAppInstalls")).setVisibility(View.GONE);
		}

		ValvobexAppAdsUtils.setRating((LinearLayout) findViewById(ValvobexResources.getResourceId("id/valvobexAppRating")), appAd, true);

		String free = getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_free_app_price"));
		// A free app shows the localized free label; otherwise the ad's own price text is shown
		// unchanged.
		String price = (!appAd.isFree) ? appAd.price : free;

		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexAppPrice"))).setText(price);

		// -1 means no leading color is configured, and the name keeps the color from the layout.
		if (ValvobexPreferences.instance.applicationData.leadingColor != -1)
		{
			name.setTextColor(ValvobexDisplayUtils.getLeadingColor());
		}
		icon = ((ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexAppIcon")));
		// The first call may finish later; its callback is moved to the UI thread, where a second
		// call with no listener sets the icon, reading appAd and icon at that moment.
		ValvobexDisplayUtils.getImage(appAd.icon, icon, new ValvobexImageRepositoryListener() {

			@Override
			public void onImageFetched()
			{
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run()
					{
						ValvobexDisplayUtils.getImage(appAd.icon, icon, null);
					}
				});
			}
		});

		// An impression is recorded on every fill, so each rotation counts as a new impression.
		ValvobexAppAdsUtils.impress(appAd, 2);

	}

	private void setChangeTask()
	{
		// A change is scheduled only when changeInterval is nonzero and fires before the
		// auto-close; with closeInterval 30000, a changeInterval of 10000 is scheduled but 30000
		// is not.
		if (((closeInterval == 0) || (changeInterval < closeInterval)) && changeInterval != 0)
		{
			postDelayed(new Runnable() {

				@Override
				public void run()
				{
					// Posted runnables are not removed by hide(), so this flag keeps a change from
					// running after the banner is dismissed.
					if (isBannerDisplayed)
					{
						changeBanner();
					}
				}
			}, changeInterval);
		}

	}

	protected void changeBanner()
	{
		// When no ad is available, the banner keeps the previous ad, which its views still show
		// and a tap still opens, and the rotation chain stops.
		ValvobexAppAd nextAd = ValvobexAppAdsController.instance.getAppAdForBanner();

		if (nextAd != null)
		{
			appAd = nextAd;
			setBannerData();
			setChangeTask();
		}
	}

	@Override
	public void show()
	{
		if (ValvobexPreferences.instance.applicationData.bannerEnabled && ValvobexPreferences.instance.applicationData.bannerData != null)
		{
			// Without an ad, nothing is attached and no timer is set, and isBannerDisplayed stays
			// as it was.
			appAd = ValvobexAppAdsController.instance.getAppAdForBanner();

			if (appAd == null)
			{
				// no ad is ready
				ValvobexLogger.e("No ready ad to display");
			}
			else
			{
				placeBanner();

				// Settings are converted from seconds to milliseconds; the cast truncates, so 2.5
				// seconds becomes 2500 and anything under a millisecond becomes 0, which turns the
				// timer off.
				closeInterval = (long) (ValvobexPreferences.instance.applicationData.bannerData.closeInterval * 1000);
				changeInterval = (long) (ValvobexPreferences.instance.applicationData.bannerData.changeInterval * 1000);
				if (closeInterval != 0)
				{
					// This timer calls hide() after closeInterval even if the banner was dismissed
					// earlier by a tap.
					postDelayed(new Runnable() {

						@Override
						public void run()
						{
							hide();
						}
					}, closeInterval);
				}

				// Both intervals must be set before this call, since setChangeTask reads them;
				// isBannerDisplayed is set last, which is still before any posted change can run.
				setChangeTask();
				setBannerData();

				isBannerDisplayed = true;
			}
		}

	}

}
