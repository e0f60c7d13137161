/*
 * A list header offering users to follow. It is built with its suggestion section hidden.
 * ValvobexFeedActivity calls setUsers when suggestions or followers arrive, which fills a
 * horizontal strip of ValvobexSuggestedUserView children, sets up a "follow all" button and
 * centres the strip. updateUserImages later asks each child to reload its picture.
 */
package com.valvobex.features.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexSuggestionsController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexActionUtils;

import java.util.Iterator;
import java.util.List;

/**
 * ValvobexSuggestFeedView extends LinearLayout to display people user could follow.
 * It is used as a header view for ValvobexFeedActivity, and includes a series of ValvobexSuggestedUserView
 * elements.
 *
 */
public class ValvobexSuggestFeedView extends LinearLayout {

	private ValvobexFeedActivity activity;

	public ValvobexSuggestFeedView(ValvobexFeedActivity activity) {
		super(activity);
		this.activity = activity;

		LayoutInflater inflater = LayoutInflater.from(activity);
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_suggest_feed"), this);

		String text = String.format(getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_welcome_to_app")), ValvobexPreferences.instance.applicationData.appName);
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexAppName"))).setText(text);
		
		// Stays hidden until setUsers finds at least one user who is not a favorite.
		findViewById(ValvobexResources.getResourceId("id/valvobexSuggest")).setVisibility(View.GONE);
	}

	/**
	 * Users alternate between the end and the front of the strip, so the first users end up in the
	 * middle. For non-favorites A, B, C, D the order becomes [A], [B,A], [B,A,C] and then
	 * [D,B,A,C]. Favorites are skipped and not counted.
	 */
	public void setUsers(List users) {
		final LinearLayout layout = (LinearLayout) findViewById(ValvobexResources.getResourceId("id/valvobexSuggestUsersLayout"));
		layout.removeAllViewsInLayout();

		boolean left = true;
		int count = 0;
		// Holds the list's lock while iterating. This only protects against changes made by code
		// that locks the same list.
		synchronized(users) {
			for(Iterator iter = users.iterator(); iter.hasNext(); ) {
				ValvobexUser user = (ValvobexUser) iter.next();
				
				if (!user.isFavorite) {
					count++;
					
					ValvobexSuggestedUserView view = new ValvobexSuggestedUserView(activity);
					view.setUser(user);
	
					if (left)
						layout.addView(view);
					else
						layout.addView(view, 0);
					
					left = !left;
				}
			}
		}
		
		if (count == 0)
			findViewById(ValvobexResources.getResourceId("id/valvobexSuggest")).setVisibility(View.GONE);
		else {
			findViewById(ValvobexResources.getResourceId("id/valvobexSuggest")).setVisibility(View.VISIBLE);

			Button followButton = (Button) findViewById(ValvobexResources.getResourceId("id/valvobexFollowAll"));
			followButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Follows the controller's current list, then hides the whole section at once.
					ValvobexActionUtils.followUsers(ValvobexSuggestionsController.instance.users);
					findViewById(ValvobexResources.getResourceId("id/valvobexSuggest")).setVisibility(View.GONE);
				}
			});
			
			String text;
			
			// For a count of 1 the fixed single-user text is used. For a count of 3 the template
			// is formatted with 3.
			if (count > 1) {
				String template = getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_follow_all_people_button"));
				text = String.format(template, count);
			} else
				text = getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_follow_all_button"));
			
			followButton.setText(text);
			
			//scroll to the middle
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					// Half the strip width minus half this view's width. For example, a 900-pixel
					// strip in a 300-pixel view gives x = 300, which centres the strip.
					int x = (layout.getWidth() / 2) - (getWidth() / 2);
					
					((HorizontalScrollView)layout.getParent()).scrollTo(x, 0);
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}
	}

	/**
	 * Expects every child of the strip to be a ValvobexSuggestedUserView, as setUsers adds them.
	 */
	public void updateUserImages() {
		LinearLayout layout = (LinearLayout) findViewById(ValvobexResources.getResourceId("id/valvobexSuggestUsersLayout"));

		for(int i = 0; i < layout.getChildCount(); i++) {
			ValvobexSuggestedUserView userView = (ValvobexSuggestedUserView) layout.getChildAt(i);
			userView.updateImage();
		}
	}
}
