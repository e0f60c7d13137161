/*
 * Provides follow and unfollow actions for users, opens a user's profile screen and styles a
 * follow button. Both follow paths build a ValvobexProtocolWrapper whose listener, in onDone,
 * flips user.isFavorite and then adds the user to or removes them from ValvobexFriendsController,
 * so the local flag changes only once the request reports success. onClickFollow also requires a
 * signed-in, non-anonymous user, and it disables the button until onDone or onError enables it
 * again on the UI thread.
 */
package com.valvobex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;

import java.util.List;

public class ValvobexActionUtils {
	public interface ClickFollowListener {
		public void onDone();
	}

	/**
	 * Sends a follow request for each user not yet marked favorite, and skips users already
	 * marked, though a wrapper is still built for them. For a skipped user onDone is never called,
	 * so their flag stays true. An empty list does nothing.
	 */
	public static void followUsers(List<ValvobexUser> pUsers) {
		for (ValvobexUser user : pUsers) {
			ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(
					new ValvobexEventListener() {
						@Override
						public void onDone() {
							// For a user sent here the flag starts false, so this toggle makes it
							// true and the next branch adds the user to the controller.
							user.isFavorite = !user.isFavorite;
							if (user.isFavorite) {
								ValvobexFriendsController.instance
										.addFollowing(user);
							} else {
								ValvobexFriendsController.instance
										.removeFollowing(user);
							}
						}
					});

			if (!user.isFavorite) {
				protocolWrapper.addFollowing(user);
			}
		}
	}
	
	public static void onClickFollow(final Activity activity,
			final ValvobexUser user, final ValvobexFollowButton button) {
		// A missing or anonymous user gets the sign-in dialog, and no request is sent.
		if (ValvobexPreferences.instance.user == null
				|| ValvobexPreferences.instance.user.isAnonymous()) {
			ValvobexDisplayUtils.displaySignInDialog(activity, activity.getString(ValvobexResources
					.getResourceId("string/valvobex_text_follow_connect_message")));
		} else {
			ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
				@Override
				public void onDone() {
					// Toggling here rather than before the request keeps the flag and the button
					// in step with what the server accepted; the button is then enabled again.
					user.isFavorite = !user.isFavorite;
					if (user.isFavorite) {
						ValvobexFriendsController.instance.addFollowing(user);
					} else {
						ValvobexFriendsController.instance.removeFollowing(user);
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							button.setSelected(user.isFavorite);
							button.setFollowing(activity, user.isFavorite);
							button.setEnabled(true);
						}
					});
				}

				@Override
				public void onError(String errorMessage) {
					// The flag and the button's label stay as they were; the button is enabled
					// again so the user can retry.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							button.setEnabled(true);
						}
					});
				}
			});
			// The current flag picks the request. With isFavorite false, addFollowing is sent and
			// onDone later flips the flag to true. With it true, removeFollowing is sent and
			// onDone flips it to false.
			if (user.isFavorite) {
				protocolWrapper.removeFollowing(user);
			} else {
				protocolWrapper.addFollowing(user);
			}

			// Blocks repeat taps while the request is pending. Both listener callbacks enable the
			// button again.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					button.setEnabled(false);
				}
			});
		}
	}

	/**
	 * Passes the user as a ValvobexUserIdentifier under the "user" extra and starts the profile
	 * screen for a result under the shared general request code.
	 */
	public static void openUserProfile(Activity pActivity, ValvobexUser pUser) {
		Intent intent = new Intent(pActivity, ValvobexProfileActivity.class);
		intent.putExtra("user", new ValvobexUserIdentifier(pUser));
		pActivity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
	}

	/**
	 * Only needs a Context despite the parameter name. The pressed state, text and style all
	 * follow isFavorite: "following" text with the gray style when true, "follow" text with the
	 * white style when false.
	 */
	public static void setFollowButton(Context pActivity, ValvobexUser pUser, Button pButton) {
		if (pUser.isFavorite) {
			pButton.setText(pActivity.getString(ValvobexResources.getResourceId("string/valvobex_text_following_button")));
			pButton.setTextAppearance(pActivity, ValvobexResources.getResourceId("style/grayBoldShadowedText"));
			pButton.setPressed(true);
		} else {
			pButton.setText(pActivity.getString(ValvobexResources.getResourceId("string/valvobex_text_follow_button")));
			pButton.setTextAppearance(pActivity, ValvobexResources.getResourceId("style/whiteBoldShadowedText"));
			pButton.setPressed(false);
		}
	}
	
}
