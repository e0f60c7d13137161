/*
 * Shows one suggested user's picture inside the suggestion strip. Tapping it opens that user's
 * profile. The owning ValvobexFeedActivity is used to load the image and to start the profile
 * activity for a result.
 */
package com.valvobex.features.feed;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valvobex.api.ValvobexUser;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexDisplayUtils;

/**
 * A relative layout used inside ValvobexSuggestFeedView to display individual user information.
 *
 */
public class ValvobexSuggestedUserView extends RelativeLayout {

	ValvobexUser user;
	ValvobexFeedActivity activity;
	private ImageView imageView;

	private LayoutInflater inflater;

	public ValvobexSuggestedUserView(ValvobexFeedActivity activity) {
		super(activity);
		this.activity = activity;

		inflater = LayoutInflater.from(activity);
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_suggested_user"), this);
	}

	/**
	 * Must run before updateImage, because it finds imageView. It also sets the click handler,
	 * which reads this.user when tapped.
	 */
	public void setUser(ValvobexUser user) {
		this.user = user;

		imageView = (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexUserImage"));
		ValvobexDisplayUtils.getUserImage(this.user, imageView, activity);

		setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(activity, ValvobexProfileActivity.class);
				// The profile activity receives the same "user" identifier extra that
				// ValvobexFeedActivity reads.
				intent.putExtra("user", new ValvobexUserIdentifier(ValvobexSuggestedUserView.this.user));
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
	}

	public void updateImage() {
		// Reloads the image for the same user and view, passing null where setUser passes the
		// activity.
		ValvobexDisplayUtils.getUserImage(user, imageView, null);
	}
}
