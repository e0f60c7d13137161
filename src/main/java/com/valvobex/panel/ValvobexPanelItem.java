/*
 * Provides a standalone panel row that uses the same layout as the adapter's rows and sets its
 * icon and title once, in the constructor. The badge starts hidden. setBadge and setSpecialBadge
 * show or hide a count, and setSpecialBadge also switches to the grey-on-light badge style. Click
 * listeners are attached to an inner layout rather than to this view, and an event id is simply
 * stored for callers.
 */
package com.valvobex.panel;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;

public class ValvobexPanelItem extends RelativeLayout {

	/**
	 * Only stored and returned; nothing in this view reads it.
	 */
	private String eventId;
	
	public ValvobexPanelItem(Context context, String title, int iconResourceId) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_panel_item"), this);
		ImageView iconImage = (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemIcon"));
		iconImage.setImageResource(iconResourceId);
		TextView titleText = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemText"));
		titleText.setText(title);
		// Null starts the row with its badge hidden.
		setBadge(null, true);
	}
	
	/**
	 * The ten cap applies only when allowAboveTen is true. For example, 12 gives "10+" with true
	 * and "12" with false.
	 */
	private String getBadgeString(Integer feedItemNumber, boolean allowAboveTen) {
		String badgeString = "";

		if (allowAboveTen && feedItemNumber > 10) {
			badgeString = "10+";
		} else {
			badgeString += feedItemNumber;
		}

		return badgeString;
	}
	
	public String getEventId() {
		return eventId;
	}

	/**
	 * Null hides the badge. Any other value, including zero, is shown, so a count of 0 displays
	 * "0".
	 */
	public void setBadge(Integer updatesNumber, boolean allowAboveTen) {
		TextView badgeView = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemBadge"));
		 
		if (updatesNumber == null) {
			badgeView.setVisibility(View.GONE);
		} else {
			String badgeString = getBadgeString(updatesNumber, allowAboveTen);
			badgeView.setVisibility(View.VISIBLE);
			badgeView.setText(updatesNumber > 0 ? "" + badgeString : badgeString);
		}
	}
	
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
	
	/**
	 * Clicks go to the inner layout view, so the listener never lands on this RelativeLayout
	 * itself.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener clickListener) {
		View layout = findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemLayout"));
		layout.setOnClickListener(clickListener);
	}

	public void setSpecialBadge(Integer updatesNumber, boolean allowAboveTen) {
		TextView badgeView = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemBadge"));
		
		if (updatesNumber == null) {
			badgeView.setVisibility(View.GONE);
		} else {
			String badgeString = getBadgeString(updatesNumber, allowAboveTen);
			badgeView.setVisibility(View.VISIBLE);
			badgeView.setText(updatesNumber > 0 ? "" + badgeString : badgeString);
		}
		// The style is applied even when the badge is hidden, and setBadge does not switch back to
		// the default style.
		badgeView.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_badge_2"));
		badgeView.setPadding(0, 0, 0, 0);
		badgeView.setTextColor(Color.rgb(102, 102, 102));
		badgeView.setShadowLayer(1, 0, 2, Color.rgb(255, 255, 255));
	}
}
