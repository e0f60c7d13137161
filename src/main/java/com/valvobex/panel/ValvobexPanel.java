/*
 * Builds the in-app side panel. It inflates its layout into this RelativeLayout, wires its buttons
 * to feature and sign-in activities, and lists the enabled features through a
 * ValvobexPanelAdapter, where a row click opens the matching activity or fires a custom menu
 * event. It registers itself as an observer with the controllers, and most of their callbacks post
 * work to the UI thread to refresh counts, the activation badge, the profile area or the whole
 * panel. updatePanel rebuilds the panel only when the application data's change number grows. In
 * swipe mode it lazily creates a ValvobexSlidingMenu that hosts this view and runs the close, open
 * and pending-event flow. The panel width and the visible margin are computed once and cached in
 * static fields shared by every instance.
 */
package com.valvobex.panel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.valvobex.Valvobex;
import com.valvobex.ValvobexActivationButton;
import com.valvobex.api.ValvobexAppAd;
import com.valvobex.api.ValvobexApplicationData.ValvobexFeature;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.banners.app.ValvobexBannerObserver;
import com.valvobex.banners.app.ValvobexBannerView;
import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.controller.ValvobexAppAdsControllerObserver;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.controller.ValvobexChatroomControllerObserver;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexFeedControllerObserver;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.controller.ValvobexInboxControllerObserver;
import com.valvobex.controller.ValvobexLoginObserver;
import com.valvobex.controller.ValvobexWelcomeObserver;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.chatroom.ValvobexChatroomActivity;
import com.valvobex.features.feed.ValvobexFeedActivity;
import com.valvobex.features.feedback.ValvobexFeedbackRootActivity;
import com.valvobex.features.inbox.ValvobexInboxActivity;
import com.valvobex.features.invite.ValvobexFindFriendsRootActivity;
import com.valvobex.features.profile.ValvobexFollowersActivity;
import com.valvobex.features.profile.ValvobexLoginRootActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.features.profile.ValvobexProfileEditBio;
import com.valvobex.features.profile.ValvobexSignUpRootActivity;
import com.valvobex.features.profile.ValvobexSignUpSettingsActivity;
import com.valvobex.features.quiz.ValvobexQuizIntroActivity;
import com.valvobex.features.radar.ValvobexGooglePlayServicesChecker;
import com.valvobex.features.radar.ValvobexRadarActivity;
import com.valvobex.features.scores.ValvobexScoresActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexAppAdsUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.ValvobexSignUpUtils;
import com.valvobex.utils.ValvobexUtils;
import com.valvobex.utils.slidingmenu.ValvobexSlidingMenu;

import java.util.List;

/**
 * Implements nine observer interfaces, and init registers this instance with each matching
 * controller, so one panel receives the banner, app-ads, chatroom, controller, feed, friends,
 * inbox, login and welcome callbacks.
 */
public class ValvobexPanel extends RelativeLayout implements ValvobexBannerObserver,
		ValvobexAppAdsControllerObserver, ValvobexChatroomControllerObserver, ValvobexControllerObserver, ValvobexFeedControllerObserver,
		ValvobexFriendsControllerObserver, ValvobexInboxControllerObserver, ValvobexLoginObserver,
		ValvobexWelcomeObserver {

	/**
	 * Shared by the profile button, the user name and the user image. It does nothing in
	 * profile-only mode, so the profile cannot be collapsed there by a click.
	 */
	private OnClickListener toggleProfileClickListener = new OnClickListener() {
		public void onClick(View v) {
			if (!onlyProfile) {
				toggleProfile();
			}
		}
	};
	/**
	 * Upper bound, in pixels, for the panel width computed by calcWidth.
	 */
	private static final int MAX_PANEL_WIDTH = 700;
	Activity activity;
	private ValvobexActivationButton activationButton;
	ValvobexPanelAdapter adapter;
	Valvobex valvobex;
	/**
	 * When false, showBanner does nothing; it is changed through setBannerEnabled.
	 */
	private boolean isBannerEnabled = true;
	private ValvobexBannerView bannerView;
	/**
	 * True from the moment initBanner schedules a delayed banner until showBanner runs with
	 * banners enabled. While it is set, initBanner queues no second delayed banner.
	 */
	private boolean isBannerPending;

	private ListView listView;
	ValvobexSlidingMenu slidingMenu;
	/**
	 * Event id of a custom feature chosen while the sliding menu was open. The menu's closed
	 * listener fires it and then clears it, so it runs once.
	 */
	protected String pendingEvent;
	/**
	 * Whether the panel lives in a ValvobexSlidingMenu. When false, no menu is created and every
	 * method that checks slidingMenu for null does nothing.
	 */
	private boolean withSwipe;

	/**
	 * Last applicationData.changeNumber the panel was rebuilt for. It starts at 0, so any positive
	 * change number triggers the first rebuild.
	 */
	private int updatedChangeNumber;
	/**
	 * Tracks whether the profile section is expanded. toggleProfile flips it before calling
	 * showProfile, and showProfile sets it again.
	 */
	private boolean profileOpen;
	/**
	 * Profile-only mode: the profile is opened during init and cannot be collapsed afterwards.
	 */
	boolean onlyProfile;

	/**
	 * Cached panel width in pixels, with -1 meaning not yet computed. Because it is static, the
	 * first computed value is reused by every panel in the process.
	 */
	private static int calculatedWidth = -1;

	/**
	 * Cached pixel size of the visible margin, -1 until computed. Both getVisibleAreaPixels and
	 * calcWidth write to it.
	 */
	private static int visibleAreaPixels = -1;
	/**
	 * Width in dp of the content strip left visible beside the open panel.
	 */
	private static final int VISIBLE_AREA_WHEN_OPEN = 50;

	/**
	 * The fields must be assigned before init runs, because init reads activity, withSwipe and
	 * onlyProfile.
	 */
	public ValvobexPanel(Activity activity, Valvobex valvobex, boolean withSwipe, boolean onlyProfile) {
		super(activity);

		this.activity = activity;
		this.valvobex = valvobex;
		this.withSwipe = withSwipe;
		this.onlyProfile = onlyProfile;
		
		init();
	}

	/**
	 * Returns the cached width if one exists. Otherwise it takes the smaller of the rect's bottom
	 * and right edges, subtracts the visible margin and caps the result at 700. Example: for a
	 * 1080 by 1920 frame whose margin converts to 150 px, 1080 minus 150 gives 930, capped to 700.
	 * For a 600 by 1024 frame with a 75 px margin, the width is 525. Because the smaller edge is
	 * used, portrait and landscape give the same width.
	 */
	public static int calcWidth(Activity activity, Rect r) {
		if (calculatedWidth != -1) {
			return calculatedWidth;
		}

		int min = r.bottom <= r.right ? r.bottom : r.right;

		visibleAreaPixels = getVisibleAreaPixels(activity);

		calculatedWidth = min - visibleAreaPixels;

		if (calculatedWidth > MAX_PANEL_WIDTH) {
			calculatedWidth = MAX_PANEL_WIDTH;
		}

		return calculatedWidth;
	}

	/**
	 * The badge is the plain sum of four counts from the controller singletons: unfollowed users,
	 * new feed messages, new chats and new topics.
	 */
	private int calculateActivationBadge() {
		return ValvobexFriendsController.instance.getUnfollowedUsersNumber()
				+ ValvobexFeedController.instance.getNewMessagesNumber() + ValvobexInboxController.instance.getNewChatsNumber()
				+ ValvobexChatroomController.instance.getNewTopicsNumber();
	}

	/**
	 * Converts the 50 dp margin to pixels once and caches the result for all later calls.
	 */
	public static int getVisibleAreaPixels(Activity activity) {
		if (visibleAreaPixels == -1) {
			visibleAreaPixels = ValvobexUtils.dpToPx(VISIBLE_AREA_WHEN_OPEN, activity);
		}

		return visibleAreaPixels;
	}

	private void init() {
		// The window's visible frame is only meaningful after layout. The width is therefore set
		// from a one-shot global layout listener on the activity's content view.
		final View content = activity.findViewById(android.R.id.content);
		content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				setPanelWidth();
				
				// Removing the listener keeps the width from being set again on every later layout
				// pass.
				content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		
		// Inflating with this view as root attaches the layout's views here, so the findViewById
		// calls below resolve against them.
		LayoutInflater.from(activity).inflate(ValvobexResources.getResourceId("layout/valvobex_panel"), this);

		// Registration routes every controller callback below to this panel. Most of those
		// callbacks post their view work with runOnUiThread before touching views.
		ValvobexController.registerObserver(this);
		ValvobexController.registerWelcomeObserver(this);
		ValvobexController.registerLoginObserver(this);
		ValvobexFeedController.registerObserver(this);
		ValvobexInboxController.registerObserver(this);
		ValvobexChatroomController.registerObserver(this);
		ValvobexFriendsController.registerObserver(this);
		ValvobexAppAdsController.registerObserver(this);

		// The following and followers layouts both open ValvobexFollowersActivity and differ only
		// in the followers extra.
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelFollowingLayout")).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(activity, ValvobexFollowersActivity.class);
						activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					}
				});

		findViewById(ValvobexResources.getResourceId("id/valvobexPanelFollowersLayout")).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(activity, ValvobexFollowersActivity.class);
						i.putExtra("followers", true);
						activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					}
				});

		// Opens the feed for the current user by passing a ValvobexUserIdentifier built from the
		// stored user.
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelPostsLayout")).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(activity, ValvobexFeedActivity.class);
						i.putExtra("user", new ValvobexUserIdentifier(ValvobexPreferences.instance.user));
						activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					}
				});

		findViewById(ValvobexResources.getResourceId("id/valvobexLogin")).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});

		// Sign-up, login and social buttons use VALVOBEX_CONNECT_REQUEST_CODE, while browsing
		// screens use VALVOBEX_GENERAL_REQUEST_CODE, so their results can be told apart by request
		// code.
		findViewById(ValvobexResources.getResourceId("id/valvobexSignUp")).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(activity, ValvobexSignUpRootActivity.class);
				activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});

		// setOnClickListener replaces any listener set earlier on the same view, so this is the
		// one the login button runs.
		findViewById(ValvobexResources.getResourceId("id/valvobexLogin")).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(activity, ValvobexLoginRootActivity.class);
				activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});

		// The Facebook and Twitter buttons all use ValvobexProfileBridge. The network extra names
		// the service, and the action extra is login here and connect in the profile section.
		findViewById(ValvobexResources.getResourceId("id/valvobexConnectFacebook")).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(activity, ValvobexProfileBridge.class);
						i.putExtra("network", "facebook");
						i.putExtra("action", "login");
						activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
					}
				});

		findViewById(ValvobexResources.getResourceId("id/valvobexConnectTwitter")).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(activity, ValvobexProfileBridge.class);
				i.putExtra("network", "twitter");
				i.putExtra("action", "login");
				activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});

		findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileBioEdit")).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(activity, ValvobexProfileEditBio.class);
				activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});

		findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookConnect")).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(activity, ValvobexProfileBridge.class);
						i.putExtra("network", "facebook");
						i.putExtra("action", "connect");
						activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
					}
				});

		((CheckBox) findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileShareCheckbox"))).setChecked(ValvobexPreferences.instance.shareActivities);

		((CheckBox) findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileShareCheckbox")))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					// The checkbox is given its value from preferences before this listener is
					// attached, so that initial setChecked does not write the preferences back.
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						ValvobexPreferences.instance.shareActivities = isChecked;
						ValvobexPreferences.instance.write();
					}
				});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterConnect")).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(activity, ValvobexProfileBridge.class);
						i.putExtra("network", "twitter");
						i.putExtra("action", "connect");
						activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
					}
				});

		findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterSignOut")).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						ValvobexSignUpUtils.signOut(activity, 3);
					}
				});

		findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookSignOut")).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						ValvobexSignUpUtils.signOut(activity, 2);
					}
				});

		findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileSettings")).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(activity, ValvobexSignUpSettingsActivity.class);
						activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					}
				});

		// This list is the enabled-features menu, and its adapter receives both this panel and the
		// activity.
		listView = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelLayout"));
		adapter = new ValvobexPanelAdapter(this, activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Any row click resets the app ads' viewed state before the feature is handled.
				ValvobexAppAdsController.instance.resetViewed();

				// The row position is used directly as an index into enabledFeatures, so the rows
				// are expected to follow that list's order.
				ValvobexFeature feature = ValvobexPreferences.instance.applicationData.enabledFeatures.get(position);

				// Built-in features are matched by id and open their activity. An id with no
				// branch, or the apps id, does nothing on click.
				if (!feature.custom) {
					if (feature.id.equals("feed")) {
						Intent i = new Intent(activity, ValvobexFeedActivity.class);
						activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					} else if (feature.id.equals("inbox")) {
						Intent i = new Intent(activity, ValvobexInboxActivity.class);
						activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					} else if (feature.id.equals("invite")) {
						Intent i = new Intent(activity, ValvobexFindFriendsRootActivity.class);
						activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					} else if (feature.id.equals("feedback")) {
						Intent i = new Intent(activity, ValvobexFeedbackRootActivity.class);
						activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					} else if (feature.id.equals("radar")) {
						// Radar opens only when both the checker and Google Play Services report
						// availability; otherwise the click is ignored.
						if (ValvobexGooglePlayServicesChecker.isValid()
								&& GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
							Intent i = new Intent(activity, ValvobexRadarActivity.class);
							activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
						}
					} else if (feature.id.equals("blog")) {
						Intent i = new Intent(activity, ValvobexChatroomActivity.class);
						activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					} else if (feature.id.equals("leaderboard")) {
						Intent i = new Intent(activity, ValvobexScoresActivity.class);
						activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					} else if (feature.id.equals("quiz")) {
						Intent i = new Intent(activity, ValvobexQuizIntroActivity.class);
						activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					} else if (feature.id.equals("apps")) {

					}
				} else if (slidingMenu == null) {
					// Without a sliding menu (the panel shown as a screen) there is no sidebar to
					// close, so a custom feature's event is fired at once.
					ValvobexController.instance.fireMenuEvent(feature.eventId);
				} else {
					// With a sliding menu, the event is stored in pendingEvent and fired by the
					// menu's onClosed listener after the sidebar closes.
					closeSidebar();
					pendingEvent = feature.eventId;
				}
			}
		});

		// Fills the panel from the current preferences. Until application data and a user id
		// exist, this only shows the progress view.
		updatePanel();

		// Without swipe, the panel content is made visible at once through onStart.
		if (!withSwipe) {
			onStart();
		}
		
		final View profileView = findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfile"));
		profileView.setOnClickListener(toggleProfileClickListener);
		
		// In profile-only mode the toggle button is hidden and the profile is opened. Afterwards
		// both the click listener and showProfile refuse to close it.
		if (onlyProfile) {
			profileView.setVisibility(View.GONE);
			
			toggleProfile();
		}
	}

	/**
	 * Runs only when no delayed banner is pending, banners are enabled in the application data and
	 * banner data exists. In that case it always requests app ads. When the entry flag is also
	 * set, it schedules showBanner after entryInterval seconds; for example, 2.5 gives 2500 ms.
	 */
	private void initBanner() {
		if (!isBannerPending && ValvobexPreferences.instance.applicationData.bannerEnabled
				&& ValvobexPreferences.instance.applicationData.bannerData != null) {
			ValvobexAppAdsController.instance.doGetAppAds(getContext());

			if (ValvobexPreferences.instance.applicationData.bannerData.entry) {

				// The flag is set before posting so that another rebuild in the meantime does not
				// queue a second banner.
				isBannerPending = true;

				postDelayed(new Runnable() {

					@Override
					public void run() {
						showBanner();
					}
				}, (long) (ValvobexPreferences.instance.applicationData.bannerData.entryInterval * 1000.0f));
			}
		}
	}

	/**
	 * Kiip counts as enabled only when the flag is on, kiipData exists and its connect option is
	 * set. gotUserData checks this before saving the connect moment.
	 */
	final boolean isKiipEnabled() {
		return ValvobexPreferences.instance.applicationData.kiipEnabled && ValvobexPreferences.instance.applicationData.kiipData != null
				&& ValvobexPreferences.instance.applicationData.kiipData.connect;
	}

	/**
	 * Called from the global layout listener. calcWidth returns its cache after the first call, so
	 * the width stays fixed even if the window frame changes later. If the menu does not exist
	 * yet, updatePanel applies the cached width when it creates the menu.
	 */
	final void setPanelWidth() {
		Rect r = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		calculatedWidth = calcWidth(activity, r);
		if (slidingMenu != null) {
			slidingMenu.setBehindWidth(calculatedWidth);
		}
	}

	/**
	 * Expanding sets the signed-user area to MATCH_PARENT and hides the feature list. Collapsing
	 * restores a 100 dp header and shows the list. Each direction plays a rotate animation on the
	 * profile button with fill-after set, so the button keeps its final angle.
	 */
	private void showProfile(boolean isOpen) {
		View layoutParent = findViewById(ValvobexResources.getResourceId("id/valvobexPanelLayoutParent"));
		View signedUser = findViewById(ValvobexResources.getResourceId("id/valvobexPanelSignedUser"));
		ViewGroup.LayoutParams paramsSigned = signedUser.getLayoutParams();
		ViewGroup.LayoutParams params = layoutParent.getLayoutParams();
		View profileButton = findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfile"));

		// In profile-only mode a close request returns before anything changes, which keeps the
		// profile expanded.
		if (!isOpen) {
			if (onlyProfile) {
				return;
			}
			
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileLayout")).setVisibility(View.GONE);
			profileOpen = false;
			paramsSigned.height = ValvobexUtils.dpToPx(100, activity);
			listView.setVisibility(View.VISIBLE);
			
			Animation animation = AnimationUtils.loadAnimation(activity, ValvobexResources.getResourceId("anim/valvobex_rotate_around_self_reverse"));
			animation.setFillAfter(true);
			profileButton.startAnimation(animation);
		} else {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileLayout")).setVisibility(View.VISIBLE);
			
			profileOpen = true;
			
			paramsSigned.height = ViewGroup.LayoutParams.MATCH_PARENT;
			listView.setVisibility(View.GONE);
			
			Animation animation = AnimationUtils.loadAnimation(activity, ValvobexResources.getResourceId("anim/valvobex_rotate_around_self"));
			animation.setFillAfter(true);
			profileButton.startAnimation(animation);
		}

		// Reapplying the layout params makes the changed heights take effect, since the params
		// objects were modified in place above.
		layoutParent.setLayoutParams(params);
		signedUser.setLayoutParams(paramsSigned);
	}

	/**
	 * Does nothing until setActivationButton provides a button.
	 */
	final void updateActivationBadge() {
		if (activationButton != null) {
			int unreadMessages = calculateActivationBadge();
			activationButton.setBadge(unreadMessages);
		}
	}

	/**
	 * Shows a progress view until the application data has a positive change number and the user
	 * id is non-empty. After that, the full rebuild runs only when the change number has grown
	 * since the last rebuild. Example: with updatedChangeNumber at 3, a value of 3 skips the
	 * rebuild and 4 runs it.
	 */
	final void updatePanel() {
		updateUserDetails();
		updateProfile();

		if (ValvobexPreferences.instance.applicationData.changeNumber > 0
				&& ValvobexPreferences.instance.userInfo.userId != null && !ValvobexPreferences.instance.userInfo.userId.equals("")) {

			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProgress")).setVisibility(View.GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelLayoutParent")).setVisibility(View.VISIBLE);

			if (updatedChangeNumber < ValvobexPreferences.instance.applicationData.changeNumber) {
				updatedChangeNumber = ValvobexPreferences.instance.applicationData.changeNumber;

				if (withSwipe) {
					// The menu is created once and then reused; later rebuilds only update its
					// width, mode and shadow.
					if (slidingMenu == null) {
						slidingMenu = new ValvobexSlidingMenu(activity);
						slidingMenu.setTouchModeAbove(ValvobexSlidingMenu.TOUCHMODE_FULLSCREEN);
						slidingMenu.setShadowWidth(ValvobexUtils.dpToPx(10, activity));
						slidingMenu.setBehindScrollScale(0.25f);
						// Attaching with SLIDING_CONTENT hooks the menu into the activity's
						// content, and setMenu places this panel as the menu.
						slidingMenu.attachToActivity(activity, ValvobexSlidingMenu.SLIDING_CONTENT);

						slidingMenu.setMenu(ValvobexPanel.this);

						slidingMenu.setOnClosedListener(new ValvobexSlidingMenu.OnClosedListener() {

							@Override
							public void onClosed() {
								// On every close, the app ads' viewed state is reset and ads are
								// requested again. Then any custom event chosen from the menu is
								// fired and cleared, so it runs only once.
								ValvobexAppAdsController.instance.resetViewed();
								ValvobexAppAdsController.instance.doGetAppAds(getContext());

								if (pendingEvent != null) {
									ValvobexController.instance.fireMenuEvent(pendingEvent);

									pendingEvent = null;
								}
							}
						});

						slidingMenu.setOnOpenedListener(new ValvobexSlidingMenu.OnOpenedListener() {

							@Override
							public void onOpened() {
								// On open, app ads now in view are counted as impressions and a
								// sidebar view is logged. The first display is recorded in
								// preferences, and the welcome popup and the shake are stopped.
								appAdsScrollEnded();

								ValvobexEventLogger.instance.addFeatureViewedEvent("sidebar");

								if (!ValvobexPreferences.instance.everDisplayedValvobex) {
									ValvobexPreferences.instance.everDisplayedValvobex = true;
									ValvobexPreferences.instance.write();

								}

								ValvobexController.instance.hideWelcomePopup();
								stopShake();
							}
						});
					}

					// The width is applied only if calcWidth has already run; otherwise
					// setPanelWidth applies it after layout.
					if (calculatedWidth != -1) {
						slidingMenu.setBehindWidth(calculatedWidth);
					}
					// When opensRight is set, the menu uses LEFT mode and the left shadow;
					// otherwise it uses RIGHT mode and the right shadow.
					slidingMenu
							.setMode(ValvobexPreferences.instance.applicationData.opensRight ? ValvobexSlidingMenu.LEFT
									: ValvobexSlidingMenu.RIGHT);
					slidingMenu.setShadowDrawable(ValvobexPreferences.instance.applicationData.opensRight ? ValvobexResources
							.getResourceId("drawable/valvobex_shadow_left") : ValvobexResources
							.getResourceId("drawable/valvobex_shadow_right"));

					slidingMenu.setBehindScrollScale(0.25f);
				}

				// The footer follows showPoweredBy on every rebuild, so it appears again if the
				// flag turns back on.
				if (!ValvobexPreferences.instance.applicationData.showPoweredBy) {
					findViewById(ValvobexResources.getResourceId("id/valvobexPanelFooter")).setVisibility(View.GONE);
				} else {
					findViewById(ValvobexResources.getResourceId("id/valvobexPanelFooter")).setVisibility(View.VISIBLE);
				}

				((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelMakeTheBest"))).setText(String.format(getContext()
						.getString(ValvobexResources.getResourceId("string/valvobex_text_make_the_most")),
						ValvobexPreferences.instance.applicationData.appName));

				// A leadingColor of -1 leaves the user name's color unchanged.
				if (ValvobexPreferences.instance.applicationData.leadingColor != -1) {
					int color = ValvobexDisplayUtils.getLeadingColor();

					((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelUserName"))).setTextColor(color);
				}

				// Refreshes the feature rows before the per-feature data requests below.
				adapter.notifyDataSetChanged();

				// i tracks each feature's index in enabledFeatures, custom entries included, so
				// position names the right entry. position stays -1 unless a radar entry cannot
				// run.
				int i = 0;
				int position = -1;
				for (ValvobexFeature feature : ValvobexPreferences.instance.applicationData.enabledFeatures) {

					if (feature.custom) {
						i++;

						continue;
					}

					// Each built-in feature starts its data request during the rebuild, so counts
					// and badges can fill in through the observer callbacks.
					if (feature.id.equals("feed")) {
						ValvobexFeedController.instance.getFeed(false);
					} else if (feature.id.equals("inbox")) {
						ValvobexInboxController.instance.getInbox(false);
					} else if (feature.id.equals("blog")) {
						ValvobexChatroomController.instance.getTopics(false);
					} else if (feature.id.equals("invite")) {
						ValvobexFriendsController.instance.getUnfollowedFriends();
					} else if (feature.id.equals("radar")) {
						// Radar needs the checker, Google Play Services and location permission;
						// if any is missing, a warning is logged and the entry is marked. Example:
						// for features feed, a custom entry and an unavailable radar, position
						// becomes 2.
						if (ValvobexGooglePlayServicesChecker.isValid()) {
							if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS
									&& ValvobexPreferences.instance.hasLocationPermissions) {
								ValvobexFriendsController.instance.getNearByUsers(getContext());
							} else {
								ValvobexLogger.w("Radar is enabled but Google Play Services project isn't available or location premissions aren't set");
								position = i;
							}
						} else {
							ValvobexLogger
									.w("Radar is enabled but Google Play Services project isn't available or location premissions aren't set");
							position = i;
						}
					} else if (feature.id.equals("apps")) {
						ValvobexAppAdsController.instance.doGetAppAds(getContext());
					}

					i++;
				}

				// Only the last unavailable radar entry is dropped from the menu
				if (position != -1) {
					ValvobexPreferences.instance.applicationData.enabledFeatures.remove(position);
				}

				// With email sign-up, the email login and settings are shown and the social login
				// and profile social rows are hidden; otherwise the reverse applies. The connect
				// prompt text changes to match.
				if (ValvobexPreferences.instance.applicationData.emailSignUpEnabled) {
					findViewById(ValvobexResources.getResourceId("id/valvobexPanelLoginEmailLayout")).setVisibility(View.VISIBLE);
					findViewById(ValvobexResources.getResourceId("id/valvobexPanelLoginSocialLayout")).setVisibility(View.GONE);
					findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileSocialLayout")).setVisibility(View.GONE);
					findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileSettings")).setVisibility(View.VISIBLE);

					((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelConnectWith")))
							.setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_login_to_join")));
				} else {
					findViewById(ValvobexResources.getResourceId("id/valvobexPanelLoginEmailLayout")).setVisibility(View.GONE);
					findViewById(ValvobexResources.getResourceId("id/valvobexPanelLoginSocialLayout")).setVisibility(View.VISIBLE);
					findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileSocialLayout")).setVisibility(View.VISIBLE);
					findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileSettings")).setVisibility(View.GONE);

					((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelConnectWith")))
							.setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_make_the_most_connect")));
				}

				// Banner setup runs at the end of each rebuild, and its pending flag keeps
				// repeated rebuilds from stacking delayed banners.
				initBanner();
			}
		} else {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProgress")).setVisibility(View.VISIBLE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelLayoutParent")).setVisibility(View.GONE);
		}
	}

	/**
	 * For each network, shows either the signed-in row with the account name or that network's
	 * connect button.
	 */
	final void updateProfile() {
		if (!ValvobexPreferences.isConnectedToFacebook()) {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookSigned")).setVisibility(View.GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookConnect")).setVisibility(View.VISIBLE);
		} else {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookSigned")).setVisibility(View.VISIBLE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookConnect")).setVisibility(View.GONE);

			((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookSignedText"))).setText(ValvobexPreferences.instance.userInfo.facebookFirstName + " "
					+ ValvobexPreferences.instance.userInfo.facebookLastName);
		}

		if (!ValvobexPreferences.isConnectedToTwitter()) {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterSigned")).setVisibility(View.GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterConnect")).setVisibility(View.VISIBLE);
		} else {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterSigned")).setVisibility(View.VISIBLE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterConnect")).setVisibility(View.GONE);

			((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterSignedText"))).setText(ValvobexPreferences.instance.userInfo.twitterDisplayName);
		}

		// With no Facebook, Twitter or email connection the profile is collapsed, except in
		// profile-only mode, where showProfile ignores the request.
		if (!ValvobexPreferences.isUserConnectedToFacebook() && !ValvobexPreferences.isUserConnectedToTwitter()
				&& !ValvobexPreferences.isConnectedToEmail()) {
			showProfile(false);
		}
	}

	/**
	 * A null or anonymous user gets the unsigned view. Only a signed-in user gets the name, city,
	 * counts, bio, image and the profile toggle listeners.
	 */
	final void updateUserDetails() {

		if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous()) {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelSignedUser")).setVisibility(View.GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelUnsignedUser")).setVisibility(View.VISIBLE);
		} else {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelSignedUser")).setVisibility(View.VISIBLE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelUnsignedUser")).setVisibility(View.GONE);

			((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelUserName"))).setText(ValvobexDisplayUtils
					.getDisplayName(ValvobexPreferences.instance.user));

			((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelUserLocation")))
					.setText(ValvobexPreferences.instance.user.city);

			updateUserNumbers();

			// customString1 is shown as the bio, and a null or empty value falls back to the
			// placeholder string.
			String bio = ValvobexPreferences.instance.user.customString1;
			if (bio == null || bio.equals("")) {
				bio = getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_bio_text"));
			}

			((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileBio"))).setText(bio);

			final ImageView userImage = (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelUserImage"));
			// The image is loaded with a listener. When the fetch completes, it is loaded again on
			// the UI thread with no listener, so the fetched image appears without starting
			// another round.
			ValvobexDisplayUtils.getUserImage(null, userImage, new ValvobexImageRepositoryListener() {

				@Override
				public void onImageFetched() {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ValvobexDisplayUtils.getUserImage(null, userImage, null);
						}
					});
				}
			});

			// The name and image share the profile toggle listener, which ignores clicks in
			// profile-only mode.
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelUserName")).setOnClickListener(toggleProfileClickListener);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelUserImage")).setOnClickListener(toggleProfileClickListener);
		}
	}

	/**
	 * Reads numFollowing, numFollowers and numFeeds from the stored user, which must be non-null
	 * here. Concatenating with an empty string turns each count into text.
	 */
	final void updateUserNumbers() {
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelFollowing"))).setText(""
				+ ValvobexPreferences.instance.user.numFollowing);
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelFollowers"))).setText(""
				+ ValvobexPreferences.instance.user.numFollowers);

		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelPosts"))).setText("" + ValvobexPreferences.instance.user.numFeeds);
	}

	/**
	 * Treats the app-ad strip as a row of 250 dp slots and counts the slots overlapping the
	 * visible span as impressions. Example: with 500 px slots, a scroll of 700 and a width of
	 * 1000, the first slot is 1 and the last is 3, so slots 1 through 3 are checked.
	 */
	public void appAdsScrollEnded() {
		int xScroll = adapter.getAppAdScrollX();
		int adWidth = ValvobexUtils.dpToPx(250, getContext());

		int width = getWidth();

		int firstVisibleSlot = xScroll / adWidth;
		int lastVisibleSlot = (xScroll + width) / adWidth;

		for (int i = firstVisibleSlot; i <= lastVisibleSlot; i++) {
			// The size check comes first, so markViewed is never called with an index at or past
			// getSize. An ad is impressed only when markViewed(i) returns false.
			if (i < ValvobexAppAdsController.instance.getSize() && !ValvobexAppAdsController.instance.markViewed(i)) {
				ValvobexAppAd ad;

				// The read holds the list's monitor, so it is serialized with any other code that
				// synchronizes on appAds.
				synchronized (ValvobexAppAdsController.instance.appAds) {
					ad = ValvobexAppAdsController.instance.appAds.get(i);
				}

				ValvobexAppAdsUtils.impress(ad, 1);
			}
		}
	}

	@Override
	public void closeButtonClicked() {
		closeSidebar();
	}

	/**
	 * Does nothing without a sliding menu; otherwise showContent brings the activity content back
	 * over the panel.
	 */
	public void closeSidebar() {
		if (slidingMenu != null) {
			slidingMenu.showContent();
		}
	}

	/**
	 * Posts the adapter refresh to the UI thread, because views must only be touched there.
	 */
	@Override
	public void gotAppAds() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void gotApplicationData() {
		// New application data closes the sidebar and reruns updatePanel, which rebuilds only if
		// the change number grew.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				closeSidebar();
				updatePanel();
			}
		});
	}

	@Override
	public void gotFollowers() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateUserNumbers();
			}
		});
	}

	/**
	 * Nearby, chat, feed, topic and unfollowed-friend updates all follow the same steps: refresh
	 * the rows, then recompute the badge sum.
	 */
	@Override
	public void gotNearby() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				updateActivationBadge();
			}
		});
	}

	@Override
	public void gotNewChats() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				updateActivationBadge();
			}
		});
	}

	@Override
	public void gotNewFeedMessages() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				updateActivationBadge();
			}
		});
	}

	@Override
	public void gotNewMessages(List messages) {

	}

	@Override
	public void gotNewTopics() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				updateActivationBadge();
			}
		});
	}

	@Override
	public void gotTopicUpdate(ValvobexTopic topic) {
	}

	@Override
	public void gotUnfollowedFriends() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				updateActivationBadge();
			}
		});
	}

	@Override
	public void gotUserData(final boolean isConnect) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The connect moment is saved only for a fresh connect with Kiip enabled and a
				// Valvobex instance present.
				if (isConnect && isKiipEnabled() && valvobex != null) {
					valvobex.saveMoment("connect");
				}

				updateUserDetails();
				updateProfile();

				// Hides the progress view that onResetStarted shows. It is looked up in the
				// activity and may be absent, hence the null check.
				View v = activity.findViewById(ValvobexResources.getResourceId("id/valvobexProgress"));
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			}
		});
	}

	public void hideBanner() {
		if (bannerView != null) {
			bannerView.hide();
		}
	}

	/**
	 * Reports false when there is no sliding menu.
	 */
	public boolean isSidebarOpen() {
		return slidingMenu == null ? false : slidingMenu.isMenuShowing();
	}

	/**
	 * When the menu is showing, returns true to consume the back press and posts showContent to
	 * the menu. Otherwise it returns false so the caller can handle back.
	 */
	public boolean onBackPressed() {
		if (slidingMenu != null && slidingMenu.isMenuShowing()) {
			slidingMenu.post(new Runnable() {

				@Override
				public void run() {
					slidingMenu.showContent();
				}
			});
			return true;
		}

		return false;
	}

	@Override
	public void onBanner() {
		showBanner();
	}

	@Override
	public void onResetStarted() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Shows the activity's progress view while a reset runs; gotUserData hides it
				// again.
				View v = activity.findViewById(ValvobexResources.getResourceId("id/valvobexProgress"));
				if (v != null) {
					v.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/** Shows the whole panel content. */
	public void onStart() {
		View panelAll = findViewById(ValvobexResources.getResourceId("id/valvobexPanelAll"));
		if (panelAll != null) {
			panelAll.setVisibility(View.VISIBLE);
		}
	}

	/** Hides the whole panel content. */
	public void onStop() {
		View panelAll = findViewById(ValvobexResources.getResourceId("id/valvobexPanelAll"));
		if (panelAll != null) {
			panelAll.setVisibility(View.GONE);
		}
	}

	@Override
	public void onUpdateDone() {
	}

	@Override
	public void onWelcome() {
		// A shake runs only when welcomePopupType equals 2.
		if (ValvobexPreferences.instance.applicationData.welcomePopupType == 2) {
			shake();
		}
	}

	public void openSidebar() {
		if (slidingMenu != null) {
			slidingMenu.showMenu();
		}
	}

	/**
	 * TOUCHMODE_NONE stops touches on the content from opening the menu until resumeSwipe restores
	 * full-screen touch.
	 */
	public void pauseSwipe() {
		if (slidingMenu != null) {
			slidingMenu.setTouchModeAbove(ValvobexSlidingMenu.TOUCHMODE_NONE);
		}
	}

	public void resumeSwipe() {
		if (slidingMenu != null) {
			slidingMenu.setTouchModeAbove(ValvobexSlidingMenu.TOUCHMODE_FULLSCREEN);
		}
	}

	/**
	 * Refreshes the badge and the icon immediately, so a button set after data arrived still shows
	 * current counts.
	 */
	public void setActivationButton(ValvobexActivationButton activationButton) {
		this.activationButton = activationButton;

		updateActivationBadge();
		setIcon();
	}

	public void setBannerEnabled(boolean isBannerEnabled) {
		this.isBannerEnabled = isBannerEnabled;
	}

	public void setIcon() {
		if (activationButton != null) {
			activationButton.setIcon();
		}
	}

	/**
	 * Shakes for the welcome popup duration in 600 ms periods, with the count truncated: 3 s gives
	 * 5 shakes and 2 s gives 3. Without a sliding menu nothing happens.
	 */
	public void shake() {
		if (slidingMenu != null) {
			final int PERIOD = 600;
			int times = (int) (ValvobexPreferences.instance.applicationData.welcomePopupDuration * 1000.0 / PERIOD);

			slidingMenu.shake(ValvobexPreferences.instance.applicationData.opensRight, times);
		}
	}

	/**
	 * Clears the pending flag and shows a new banner only if none is on screen. If banners are
	 * disabled, the flag stays set, so initBanner schedules no further banners.
	 */
	public void showBanner() {
		if (isBannerEnabled) {
			isBannerPending = false;

			if (bannerView == null || !bannerView.isBannerDisplayed()) {
				bannerView = ValvobexAppAdsController.instance.getNewBannerView(activity);

				if (bannerView != null) {
					bannerView.show();
				}
			}
		}
	}

	protected void stopShake() {
		if (slidingMenu != null) {
			slidingMenu.stopShake();
		}
	}

	/**
	 * Flips profileOpen and passes the new value to showProfile, which sets the field again.
	 */
	protected void toggleProfile() {
		profileOpen = !profileOpen;

		showProfile(profileOpen);
	}

	@Override
	public void userCreated() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updatePanel();
			}
		});
	}

	@Override
	public void userScoreCoinsUpdated() {
	}
}
