/*
 * Builds one tile for an app advertisement. The constructor inflates the tile layout into the view
 * itself, and setAppAd must be called afterwards to bind an ad. setAppAd loads the icon, copies
 * name, category, developer and price into text views, and draws the rating. It then chooses
 * between the category/developer/rating block and a plain description, shows an install count when
 * there is one, and makes the whole tile clickable.
 */
package com.valvobex.panel;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexAppAd;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexAppAdsUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

public class ValvobexAppAdItem extends LinearLayout {

	ImageView icon;
	private TextView name;
	Activity activity;
	private LayoutInflater inflater;
	ValvobexAppAd appAd;

	/**
	 * The layout is inflated into this view rather than a detached one, which is what lets
	 * setAppAd find its child views. The activity is kept for posting to the UI thread and for the
	 * click handler.
	 */
	public ValvobexAppAdItem(Activity activity) {
		super(activity);
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_app_ad_item"), this);
	}

	public void setAppAd(final ValvobexAppAd appAd) {
		this.appAd = appAd;

		icon = (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexAppIcon"));
		// When the image arrives, the listener posts a second getImage call to the UI thread,
		// since views may only be changed there. That call passes no listener, so a finished fetch
		// does not start another round.
		ValvobexDisplayUtils.getImage(this.appAd.icon, icon, new ValvobexImageRepositoryListener() {

			public void onImageFetched() {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// This reads the field, not the parameter, so if setAppAd runs again
						// before the fetch ends, the newer ad's icon is requested.
						ValvobexDisplayUtils.getImage(ValvobexAppAdItem.this.appAd.icon, icon, null);						
					}
				});
			}
		});

		name = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexAppName"));
		name.setText(this.appAd.name == null ? "" : this.appAd.name);

		// A value of -1 skips the override, so the name keeps the color the layout gave it.
		if (ValvobexPreferences.instance.applicationData.leadingColor != -1) {
			int color = ValvobexDisplayUtils.getLeadingColor();
			name.setTextColor(color);
		}

		TextView category = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexAppCategory"));
		category.setText(this.appAd.category == null ? "" : this.appAd.category);

		TextView developer = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexAppDeveloper"));
		developer.setText(this.appAd.developer == null ? "" : this.appAd.developer);

		String freeText = getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_free_app_price"));

		// A free ad shows the localized free-price string; any other ad shows its price text
		// exactly as received.
		String priceString = appAd.isFree ? freeText : appAd.price;   
		TextView price = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexAppPrice"));
		price.setText(priceString);

		LinearLayout ratingLayout = (LinearLayout) findViewById(ValvobexResources.getResourceId("id/valvobexAppRating"));
		ValvobexAppAdsUtils.setRating(ratingLayout, appAd, false);

		// An ad with no rating, no category and no developer swaps that whole block for its
		// description, so the tile is not left showing empty fields.
		if (this.appAd.rating <= 0 && this.appAd.category == null && this.appAd.developer == null) {
			findViewById(ValvobexResources.getResourceId("id/valvobexAppCategoryDeveloperRating")).setVisibility(View.GONE);
			TextView description = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexAppDescription"));
			description.setVisibility(View.VISIBLE);
			description.setText(this.appAd.description == null ? "" : this.appAd.description);
		}

		// The install count shows only when both installs and rating are above zero, and the
		// formatted number gets a trailing plus sign. If getDisplayNumber returns null, the
		// installs block keeps whatever visibility the layout gave it.
		if (this.appAd.installs <= 0 || this.appAd.rating <= 0) {
			findViewById(ValvobexResources.getResourceId("id/valvobexAppInstalls")).setVisibility(View.GONE);
		} else {
			String possibleNumber = ValvobexDisplayUtils.getDisplayNumber(this.appAd.installs);
			if(possibleNumber != null) {
				findViewById(ValvobexResources.getResourceId("id/valvobexAppInstalls")).setVisibility(View.VISIBLE);
				TextView installs = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexAppInstallsText"));
				installs.setText(possibleNumber+"+");
			}
		}

		this.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// The click reads the field, so it always acts on the ad bound most recently.
				ValvobexAppAdsUtils.click(activity, ValvobexAppAdItem.this.appAd, 1);
			}
		});
	}
}
