/*
 * Hint button built from an inflated layout that shows a coin count, an image and a caption. Each
 * setter looks up its child view by resource id on every call. Disabling shows an overlay view
 * rather than changing any other state.
 */
package com.valvobex.features.quiz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;

public class ValvobexHintButton extends RelativeLayout
{
	public ValvobexHintButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		LayoutInflater.from(context).inflate(ValvobexResources.getResourceId("layout/valvobex_hint_button"), this);
	}

	public void setButtonEnabled(boolean enabled)
	{
		// The overlay is shown to mark the hint as unavailable; only its visibility changes, not
		// the view's own enabled state.
		View overlayLayout = findViewById(ValvobexResources.getResourceId("id/valvobexOverlayLayout"));
		if (enabled)
		{
			overlayLayout.setVisibility(View.GONE);
		}
		else 
		{
			overlayLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public void setCoins(int nCoins)
	{
		TextView text = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexHintCoins"));
		// Concatenated to a String because TextView.setText(int) would treat the number as a
		// string resource id.
		text.setText("" + nCoins);
	}
	
	public void setImageResource(int imageResourceId)
	{
		ImageView image = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexHintImage"));
		image.setImageResource(imageResourceId);
	}
	
	public void setText(String s)
	{
		TextView text = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexHintText"));
		text.setText(s);
	}
}
