/*
 * Base for the banner views: it keeps the host activity and the displayed and attached flags, and
 * its hide() plays a position-specific exit animation and then detaches the view from the content
 * frame. show() is empty here, so subclasses supply the loading and placing. The measured width is
 * capped at a fixed pixel limit.
 */
package com.valvobex.banners.app;

import android.app.Activity;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

public class ValvobexBannerView extends RelativeLayout
{
	/**
	 * Pixel limit on the banner's width, since measure specs carry pixel sizes.
	 */
	private static final int	MAX_WIDTH	= 720;

	protected Activity			activity;
	/**
	 * Set by the subclasses' show() and cleared by hide(); delayed change tasks check it before
	 * running.
	 */
	protected boolean			isBannerDisplayed;

	/**
	 * Lets the web banner avoid adding itself twice; cleared once hide() removes the view.
	 */
	protected boolean			isViewAdded;


	public ValvobexBannerView(Activity activity)
	{
		super(activity);
		this.activity = activity;
	}

	public void show()
	{

	}
	public void hide()
	{

		String animationId = null;

		// position: 1 = top, 2 = bottom, 3 = center, 4 = full screen
		if (ValvobexPreferences.instance.applicationData.bannerData.position == 1)
		{
			animationId = "anim/valvobex_banner_slide_out_to_top";
		}
		else if (ValvobexPreferences.instance.applicationData.bannerData.position == 2)
		{
			animationId = "anim/valvobex_banner_slide_out_to_bottom";
		}
		else if (ValvobexPreferences.instance.applicationData.bannerData.position == 3)
		{
			animationId = "anim/valvobex_banner_slide_out_center";
		}
		else if (ValvobexPreferences.instance.applicationData.bannerData.position == 4)
		{
			animationId = "anim/valvobex_banner_slide_out_center";
		}

		
		
		// For any position outside 1 to 4 no animation runs, so the view is not removed and only
		// the displayed flag changes.
		if (animationId != null)
		{
			Animation animation = AnimationUtils.loadAnimation(getContext(), ValvobexResources.getResourceId(animationId));
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation)
				{
					
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
					
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					// Removal is posted to a later message so the view is not detached from its
					// parent while its own animation callback is still running.
					new Handler().post(new Runnable() {

						@Override
						public void run()
						{
							((FrameLayout) activity.findViewById(android.R.id.content)).removeView(ValvobexBannerView.this);
							isViewAdded = false;
						}
					});
				}
			});

			startAnimation(animation);
		}

		// Cleared at once, before the exit animation ends, so pending timers stop acting right
		// away.
		isBannerDisplayed = false;
	}

	public boolean isBannerDisplayed()
	{
		return isBannerDisplayed;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Only the size is capped and the mode is kept: an EXACTLY 1080 spec becomes EXACTLY 720,
		// while a spec of 600 passes through unchanged.
		int width = (MAX_WIDTH < MeasureSpec.getSize(widthMeasureSpec)) ? MeasureSpec.makeMeasureSpec(MAX_WIDTH, MeasureSpec.getMode(widthMeasureSpec)) : widthMeasureSpec;
		super.onMeasure(width, heightMeasureSpec);
	}

}
