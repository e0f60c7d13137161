/*
 * A RelativeLayout that inflates valvobex_app_image into itself and shows an app icon, optionally
 * over a rounded background in the leading color. The setImage overloads take a bitmap, optionally
 * with its corners rounded at radius 5, a drawable, or a repository callback. The callback form
 * loads the configured applicationData.appImage through ValvobexImageRepository, and uses the
 * app's own icon when no image is configured.
 */
package com.valvobex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

public class ValvobexAppImage extends RelativeLayout {
	private LayoutInflater inflater;

	public ValvobexAppImage(Context pContext, AttributeSet pAttributes) {
		super(pContext, pAttributes);

		inflater = LayoutInflater.from(pContext);

		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_app_image"), this);
	}

	/**
	 * If rounding throws anything, the error is logged and the unrounded bitmap is shown instead.
	 */
	public void setImage(Bitmap pIcon, boolean pRound) {
		ImageView appIcon = (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexAppImage"));
		try {
			if (pRound) {
				pIcon = ValvobexImageUtils.getRoundedCornerBitmap(pIcon, 5);
			}
		} catch (Throwable e) {
			ValvobexLogger.e("Could not round corners: ", e);
		}
		appIcon.setImageBitmap(pIcon);
	}
	
	public void setImage(Drawable pIcon) {
		ImageView appIcon = (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexAppImage"));
		appIcon.setImageDrawable(pIcon);
	}
	
	public void setImage(ValvobexImageRepositoryListener pCallback) {
		if (ValvobexPreferences.instance.applicationData.appImage != null && !ValvobexPreferences.instance.applicationData.appImage.equals("")) {
			// When getImage returns null nothing is set here, so the image then depends on
			// pCallback.
			Bitmap icon = ValvobexImageRepository.instance.getImage(ValvobexPreferences.instance.applicationData.appImage, true, pCallback);
			if (icon != null) {
				setImage(icon, true);
			}
		} else {
			setImage(ValvobexImageUtils.getAppIcon(getContext()));
		}
	}

	/**
	 * The eight radii are x and y pairs for the four corners, all 5 pixels. The intrinsic size is
	 * 60dp on each side.
	 */
	public void setImageBackground() {
		ImageView background = (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexAppImageBackground"));
		RoundRectShape rr = new RoundRectShape(new float[] { 5, 5, 5, 5, 5, 5, 5, 5 }, null, null);
		ShapeDrawable drawable = new ShapeDrawable(rr);
		drawable.setIntrinsicHeight(ValvobexUtils.dpToPx(60, getContext()));
		drawable.setIntrinsicWidth(ValvobexUtils.dpToPx(60, getContext()));
		drawable.getPaint().setColor(ValvobexDisplayUtils.getLeadingColor());
		background.setImageDrawable(drawable);
	}

}
