/*
 * Shows a feed list with a header view: the signed-in user's own feed comes from
 * ValvobexFeedController, and another user's feed, named by the "user" intent extra, is fetched
 * once by getFeed(). onCreate registers the activity with four controllers, and they call back on
 * their own schedule. Each callback posts its view changes to the UI thread. The two header flags
 * record which header was attached, and the callbacks check them before touching that view. The
 * header is the sign-in prompt for anonymous users and the follow-suggestions strip otherwise.
 */
package com.valvobex.features.feed;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexFeedControllerObserver;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.controller.ValvobexSuggestionsController;
import com.valvobex.controller.ValvobexSuggestionsControllerObserver;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexUnsignedView;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexUserRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The activity used to display application feed.
 * It includes a header view (constructed using either ValvobexSuggestFeedView or ValvobexUnsignedView, depending on user state),
 * and a feed item list, provided by ValvobexFeedAdapter.
 */
public class ValvobexFeedActivity extends ValvobexFeatureActivity 
		implements ValvobexControllerObserver, ValvobexFeedControllerObserver,
		ValvobexFriendsControllerObserver, ValvobexSuggestionsControllerObserver,
		ValvobexImageRepositoryListener {

	ListView listView;

	protected ValvobexSuggestFeedView suggestView;
	ValvobexUnsignedView unsignedView;

	ValvobexFeedAdapter adapter;

	/**
	 * Only one of these is set in onCreate. gotUserData can clear isUsingUnsignedView, and nothing
	 * here sets isUsingSuggestView after creation.
	 */
	boolean isUsingSuggestView, isUsingUnsignedView;

	/**
	 * Null means the activity shows the current user's own feed from ValvobexFeedController;
	 * non-null means another user's feed is fetched directly by getFeed().
	 */
	private ValvobexUser user = null;

	/**
	 * Observers are registered before doGetSuggestions is called further down, so the activity is
	 * already listening when suggestions are requested.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ValvobexResources.getResourceId("layout/valvobex_feed"));

		//register all observers 
		ValvobexSuggestionsController.registerObserver(this);
		ValvobexFriendsController.registerObserver(this);
		ValvobexFeedController.registerObserver(this);
		ValvobexController.registerObserver(this);

		// A "user" extra switches the activity to another user's feed. The feature-viewed event is
		// logged only for the user's own feed.
		ValvobexUserIdentifier userId = (ValvobexUserIdentifier) getIntent().getSerializableExtra("user");
		if (userId != null) {
			user = ValvobexUserRepository.instance.getUser(userId.appId, userId.userId);
		} else
			ValvobexEventLogger.instance.addFeatureViewedEvent("feed");

		initTitleBar("feed", "Activity");

		//initialize header views
		unsignedView = new ValvobexUnsignedView(this, null);
		unsignedView.setActivity(this);
		unsignedView.setConnectMessage(
				String.format(
						getString(ValvobexResources.getResourceId("string/valvobex_text_anonymous_activity_message")),
						ValvobexPreferences.instance.applicationData.appName));

		suggestView = new ValvobexSuggestFeedView(this);

		ViewGroup headerView = null;
		if (ValvobexPreferences.instance.user.isAnonymous()) {
			headerView = unsignedView;
			isUsingUnsignedView = true;
		} else {
			headerView = suggestView;
			isUsingSuggestView = true;
			// Suggestions are requested only for a signed-in user. They come back through
			// gotSuggestions.
			ValvobexSuggestionsController.instance.doGetSuggestions(false);
		}

		listView = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexFeedList"));
		listView.addHeaderView(headerView);

		// The flag is true only when the own feed is shown.
		adapter = new ValvobexFeedAdapter(this, user == null);
		listView.setAdapter(adapter);

		if (user != null)
			getFeed();

		//no items in adapter yet: disable the "close" button of the unsigned view and show progress
		if (adapter.getCount() == 0) {
			unsignedView.disableClose();
			ValvobexDisplayUtils.setProgressBar(this, true);
		}
	}	

	/**
	 * Marks every controller item as seen when leaving, also when another user's feed was on
	 * screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		ValvobexFeedController.instance.markAllAsSeen();
	}

	/**
	 * Removes the same four registrations made in onCreate, so the controllers stop calling into
	 * this activity once it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		//unregister all observers
		ValvobexSuggestionsController.unregisterObserver(this);
		ValvobexFriendsController.unregisterObserver(this);
		ValvobexFeedController.unregisterObserver(this);
		ValvobexController.unregisterObserver(this);
	}

	/**
	 * Needs a non-null user, since it reads user.appId and user.userId. Messages and likes are
	 * merged into one list and sorted, then handed to the adapter. The progress bar turned on here
	 * stays on until updateList turns it off.
	 */
	private void getFeed() {
		ValvobexProtocolWrapper conn = new ValvobexProtocolWrapper(new ValvobexEventListener() {
			public void gotFeedMessages(List messages, List likes) {
				List items = new ArrayList();
				for(ValvobexFeedMessage message : (List <ValvobexFeedMessage>) messages) {
					items.add(new ValvobexFeedMessageItem(message));
				}
				for(ValvobexLikeObject likeObj :(List<ValvobexLikeObject>) likes){
					items.add(new ValvobexLikeObjectItem(likeObj));
				}
				// This sorts newest first; items with equal times keep their order.
				Collections.sort(items, new Comparator() {
					public int compare(Object obj1, Object obj2) {
						ValvobexFeedItem item1 = (ValvobexFeedItem) obj1;
						ValvobexFeedItem item2 = (ValvobexFeedItem) obj2;
						// Returning 1 when item1 is older puts it later. For example, with items
						// at 10:00 and 11:00 the comparison returns 1, so the 11:00 item is listed
						// first.
						return item1.time.before(item2.time) ?
								1 : item2.time.before(item1.time) ? -1 : 0;
					}
				});		
				// The list view reads the adapter's items on the UI thread, so they are swapped
				// there.
				runOnUiThread(new Runnable() {
					public void run() {
						adapter.setItems(items);
						updateList();
					}
				});
			}
		});

		conn.getOtherFeed(user.appId, user.userId);

		ValvobexDisplayUtils.setProgressBar(this, true);
	}

	/**
	 * runOnUiThread runs the block at once when called from the UI thread, so getFeed's callback
	 * can call this directly.
	 */
	public void updateList() {
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
				ValvobexDisplayUtils.setProgressBar(ValvobexFeedActivity.this, false);
			}
		});
	}

	@Override
	public void userCreated() {
	}

	@Override
	public void userScoreCoinsUpdated() {

	}

	@Override
	public void gotApplicationData() {

	}

	/**
	 * Once the current user is no longer anonymous, the sign-in header is removed. Clearing the
	 * flag makes sure the removal happens only once.
	 */
	@Override
	public void gotUserData(boolean userChannge) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (!ValvobexPreferences.instance.user.isAnonymous() && isUsingUnsignedView) {
					isUsingUnsignedView = false;
					listView.removeHeaderView(unsignedView);
				}
			}
		});
	}

	@Override
	public void gotNearby() {

	}

	/**
	 * Follow changes can alter which suggested users are shown, because setUsers skips favorites,
	 * so the strip is rebuilt from the current suggestions.
	 */
	@Override
	public void gotFollowers() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (isUsingSuggestView)
					suggestView.setUsers(ValvobexSuggestionsController.instance.users);
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void gotUnfollowedFriends() {
	}

	/**
	 * Applies only to the own feed. For another user's feed, the items set by getFeed would
	 * otherwise be replaced by the controller's items.
	 */
	@Override
	public void gotNewFeedMessages() {
		if (user == null) {
			runOnUiThread(new Runnable() {
				public void run() {
					adapter.setItems(ValvobexFeedController.instance.getItems());
					adapter.notifyDataSetChanged();
					ValvobexDisplayUtils.setProgressBar(ValvobexFeedActivity.this, false);
				}
			});
		}
	}

	@Override
	public void gotSuggestions() {
		runOnUiThread(new Runnable() {
			public void run() {
				// An empty result leaves the header unchanged, so the suggestion section stays
				// hidden as the constructor left it.
				if (ValvobexSuggestionsController.instance.users.size() > 0 && isUsingSuggestView)
					suggestView.setUsers(ValvobexSuggestionsController.instance.users);
			}
		});
	}

	@Override
	public void closeButtonClicked() {}

	@Override
	public void onImageFetched() {
		// Fetched images are pushed only into the suggestion strip. Feed rows are not redrawn
		// here.
		runOnUiThread(new Runnable() {
			public void run() {
				if (isUsingSuggestView)
					suggestView.updateUserImages();
			}
		});
	}
}
