package com.valvobex;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexLogger;

/**
 * Activation button that opens the connected Valvobex sidebar when tapped and shows a badge with a
 * count.
 */
public class ValvobexActivationButton extends RelativeLayout {

	private TextView badgeView;
	private LayoutInflater inflater;
	Valvobex valvobex = null;

	public ValvobexActivationButton(Context context, AttributeSet attrs, String whichResource) {
		super(context, attrs);
		inflater = LayoutInflater.from(context);	
		// Resource ids must be set up before the layout named by whichResource is looked up and
		// inflated.
		ValvobexResources.instance.initResourceIds(context);
		inflater.inflate(ValvobexResources.getResourceId(whichResource), this);
		badgeView = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexActivationBadge"));

		findViewById(ValvobexResources.getResourceId("id/valvobexActivationLayout")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping before setValvobex only logs an error.
				if (valvobex == null) {
					ValvobexLogger.e("You create a ValvobexActivationButton without setting Valvobex");
				}
				else {
					valvobex.openSidebar();
				}
			}
		});
		
		updateIcon();
	}
	
	private String getBadgeString(Integer badgeCount) {
		// Counts above 10 show as "10+", so 10 shows "10" and 11 shows "10+".
		return badgeCount > 10 ? "10+" : ""+badgeCount;
	}
	
	private void updateIcon() {
		String icon = ValvobexDisplayUtils.getIcon();
		((ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexIcon"))).setImageResource(ValvobexResources.getResourceId(icon));
	}

	/**
	 * Sets the number of unread messages and required actions as a badge on the activation button
	 * 
	 * @param badgeNumber
	 */
	public void setBadge(Integer badgeNumber) {
		// Null and zero hide the badge. Negative numbers are displayed as they are.
		if (badgeNumber != null && badgeNumber != 0) {
			badgeView.setVisibility(View.VISIBLE);
			badgeView.setText(getBadgeString(badgeNumber));
			badgeView.setTextColor(Color.rgb(102, 102, 102));
			badgeView.setShadowLayer(1, 0, 2, Color.rgb(255, 255, 255));
		}
		else {
			badgeView.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets the icon of the activation button according to current setting.
	 * Should be called if the setting has changed.
	 */
	public void setIcon() {
		updateIcon();
	}
	
	/**
	 * Connects this button to the given valvobex component
	 * @param s
	 */
	public void setValvobex(Valvobex s) {
		// Also registers this button with the Valvobex panel; s must not be null.
		valvobex = s;
		valvobex.setActivationButton(this);
	}
}
