/*
 * Shows and edits the signed-in user's profile settings: the display name, the photo, and the
 * Facebook, Twitter and email sign-in panels. onCreate binds the layout, registers the activity as
 * a controller observer and wires the buttons, then updateData fills the panels from
 * ValvobexPreferences. gotUserData repeats that refresh whenever the controller reports user data,
 * and closes the screen once no sign-in remains. A picked photo is uploaded at once and its
 * returned URL is kept in photoUrl. The Done button and back handling read photoUrl together with
 * the edited name to decide whether anything changed. The observer registered in onCreate is
 * removed in onDestroy.
 */
package com.valvobex.features.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexImageUtils;
import com.valvobex.utils.ValvobexSignUpUtils;

public class ValvobexSignUpSettingsActivity extends ValvobexFeatureActivity implements
		ValvobexControllerObserver {
	/**
	 * Null until a photo upload returns a URL in gotUrl. A non-null, non-empty value marks the
	 * photo as changed for the Done and back handling.
	 */
	protected String photoUrl;

	/**
	 * Refreshes every panel from ValvobexPreferences and returns true only if at least one of
	 * Facebook, Twitter or a non-empty email is signed in. It touches views, so it must run on the
	 * UI thread.
	 */
	final boolean updateData() {
		((EditText) findViewById(ValvobexResources
				.getResourceId("id/valvobexUserName")))
				.setText(ValvobexDisplayUtils
						.getFullDisplayName(ValvobexPreferences.instance.user));
		// Held final so that the image callback below can redraw into this same view.
		final ImageView view = (ImageView) findViewById(ValvobexResources
				.getResourceId("id/valvobexImage"));
		ValvobexDisplayUtils.getUserImage(ValvobexPreferences.instance.user,
				view, new ValvobexImageRepositoryListener() {

					@Override
					public void onImageFetched() {
						// The fetch callback may arrive off the UI thread, so the repeated lookup,
						// now that the image is available, is posted to the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ValvobexDisplayUtils.getUserImage(
										ValvobexPreferences.instance.user, view,
										null);
							}
						});
					}

				});

		// Stays false unless the Facebook, Twitter or email branch below marks a sign-in.
		// gotUserData closes the screen on false, while onCreate ignores the value.
		boolean isSigned = false;
		// Exactly one of the signed and connect panels is shown. The signed text joins the first
		// and last name with a space, so "A" and "B" give "A B".
		if (!ValvobexPreferences.isUserConnectedToFacebook()) {
			findViewById(
					ValvobexResources
							.getResourceId("id/valvobexPanelProfileFacebookSigned"))
					.setVisibility(View.GONE);
			findViewById(
					ValvobexResources
							.getResourceId("id/valvobexPanelProfileFacebookConnect"))
					.setVisibility(View.VISIBLE);
		} else {
			findViewById(
					ValvobexResources
							.getResourceId("id/valvobexPanelProfileFacebookSigned"))
					.setVisibility(View.VISIBLE);
			findViewById(
					ValvobexResources
							.getResourceId("id/valvobexPanelProfileFacebookConnect"))
					.setVisibility(View.GONE);
			((TextView) findViewById(ValvobexResources
					.getResourceId("id/valvobexPanelProfileFacebookSignedText")))
					.setText(ValvobexPreferences.instance.userInfo.facebookFirstName
							+ " "
							+ ValvobexPreferences.instance.userInfo.facebookLastName);
			isSigned = true;
		}

		// Same toggle as Facebook, but the signed text is the stored Twitter display name as it
		// stands.
		if (!ValvobexPreferences.isUserConnectedToTwitter()) {
			findViewById(
					ValvobexResources
							.getResourceId("id/valvobexPanelProfileTwitterSigned"))
					.setVisibility(View.GONE);
			findViewById(
					ValvobexResources
							.getResourceId("id/valvobexPanelProfileTwitterConnect"))
					.setVisibility(View.VISIBLE);
		} else {
			findViewById(
					ValvobexResources
							.getResourceId("id/valvobexPanelProfileTwitterSigned"))
					.setVisibility(View.VISIBLE);
			findViewById(
					ValvobexResources
							.getResourceId("id/valvobexPanelProfileTwitterConnect"))
					.setVisibility(View.GONE);
			((TextView) findViewById(ValvobexResources
					.getResourceId("id/valvobexPanelProfileTwitterSignedText")))
					.setText(ValvobexPreferences.instance.userInfo.twitterDisplayName);
			isSigned = true;
		}

		// hide the twitter and/or facebook panels when the agent is disabled
		if (!ValvobexTwitterAgent.isEnabled()) {
			// These checks run after the connection checks, so a disabled agent overrides any
			// VISIBLE set above. A network that is connected but whose agent is disabled still
			// counts toward isSigned.
			findViewById(
					ValvobexResources
							.getResourceId("id/valvobexPanelProfileTwitterSigned"))
					.setVisibility(View.GONE);
			findViewById(
					ValvobexResources
							.getResourceId("id/valvobexPanelProfileTwitterConnect"))
					.setVisibility(View.GONE);
		}
		if (!ValvobexFacebookAgent.isEnabled()) {
			findViewById(
					ValvobexResources
							.getResourceId("id/valvobexPanelProfileFacebookSigned"))
					.setVisibility(View.GONE);
			findViewById(
					ValvobexResources
							.getResourceId("id/valvobexPanelProfileFacebookConnect"))
					.setVisibility(View.GONE);
		}

		// A null email and an empty email both count as not signed in by email. Email has no
		// connect panel, so only its signed panel is toggled.
		if (ValvobexPreferences.instance.user.email != null
				&& !ValvobexPreferences.instance.user.email.equals("")) {
			findViewById(
					ValvobexResources
							.getResourceId("id/valvobexPanelProfileEmailSigned"))
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(ValvobexResources
					.getResourceId("id/valvobexPanelProfileEmailSignedText")))
					.setText(ValvobexPreferences.instance.user.email);

			isSigned = true;
		} else {
			findViewById(
					ValvobexResources
							.getResourceId("id/valvobexPanelProfileEmailSigned"))
					.setVisibility(View.GONE);
		}
		return isSigned;
	}

	@Override
	public void closeButtonClicked() {
	}

	@Override
	public void gotApplicationData() {
	}

	@Override
	public void gotUserData(boolean isInit) {
		// updateData touches views, so the refresh is posted to the UI thread. When it finds no
		// sign-in at all, the activity closes.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!updateData()) {
					finish();
				}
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful photo-chooser result is handled here. Other request codes, such as the
		// connect and change-password ones, do nothing in this method.
		if (resultCode == RESULT_OK) {
			if (requestCode == VALVOBEX_PHOTO_CHOOSER_REQUEST_CODE) {
				final Bitmap photo = ValvobexSignUpUtils.getPhotoFromIntent(
						this, data);
				// Returning here comes before the progress view is shown, so nothing is left
				// spinning for a missing photo.
				if (photo == null) {
					return;
				}
				String imageBase64 = ValvobexSignUpUtils
						.imageToBase64(photo);
				// The progress view stays visible until the upload callback hides it inside
				// gotUrl.
				findViewById(
						ValvobexResources.getResourceId("id/valvobexProgress2"))
						.setVisibility(View.VISIBLE);
				ValvobexProtocolWrapper w = new ValvobexProtocolWrapper(
						new ValvobexEventListener() {
							@Override
							public void gotUrl(String url) {
								// The URL is stored before the UI work is posted, so Done and back
								// handling see the change. The preview shows the local bitmap
								// rather than loading the image from the URL.
								photoUrl = url;
								runOnUiThread(new Runnable() {
									public void run() {
										ImageView view = (ImageView) findViewById(ValvobexResources
												.getResourceId("id/valvobexImage"));
										view.setPadding(0, 0, 0, 0);
										view.setImageBitmap(ValvobexImageUtils
												.getRoundedCornerBitmap(photo,
														5));
										findViewById(
												ValvobexResources
														.getResourceId("id/valvobexProgress2"))
												.setVisibility(View.GONE);
									}
								});
							}
						});
				// Starts the upload; the URL comes back through the gotUrl listener above.
				w.uploadPhoto(imageBase64);
			}
		}
	}

	@Override
	public void onBackPressed() {
		EditText name = (EditText) findViewById(ValvobexResources
				.getResourceId("id/valvobexUserName"));
		// Asks for confirmation unless nothing changed, meaning photoUrl is still null and the
		// name text equals the stored full display name. For example, editing "A B" to "A" shows
		// the dialog, while leaving both untouched goes straight back.
		if (!(photoUrl == null && name.getText().toString()
				.equals(ValvobexDisplayUtils
						.getFullDisplayName(ValvobexPreferences.instance.user)))) {
			ValvobexDisplayUtils
					.displayYesNoDialog(
							ValvobexSignUpSettingsActivity.this,
							getString(ValvobexResources
							.getResourceId("string/valvobex_text_cancel_edit_message_title")),
							getString(ValvobexResources
							.getResourceId("string/valvobex_text_cancel_edit_message_description")),
							getString(ValvobexResources
							.getResourceId("string/valvobex_text_confirm_yes_button")),
							getString(ValvobexResources
							.getResourceId("string/valvobex_text_cancel_button")),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Yes runs the superclass back handling, which leaves the
									// screen. Cancel only dismisses the dialog and keeps the
									// edits.
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ValvobexSignUpSettingsActivity.super.onBackPressed();
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										break;
									}
								}
							});
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources
				.getResourceId("layout/valvobex_sign_up_settings"));

		ValvobexController.registerObserver(this);
		initTitleBar(
				null,
				getString(ValvobexResources
						.getResourceId("string/valvobex_text_settings")));

		findViewById(ValvobexResources.getResourceId("id/valvobexImage"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ValvobexSignUpUtils.openImageIntent(ValvobexSignUpSettingsActivity.this);
					}
				});

		findViewById(ValvobexResources.getResourceId("id/valvobexTitleDone"))
				.setVisibility(View.VISIBLE);
		findViewById(ValvobexResources.getResourceId("id/valvobexTitleDone"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EditText name = (EditText) findViewById(ValvobexResources
								.getResourceId("id/valvobexUserName"));
						// The keyboard is hidden first, whichever of the three outcomes below
						// follows.
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
						String nameValue = name.getText().toString();

						// An empty name only shows a notice with a single OK button, and the
						// screen stays open.
						if (nameValue.equals("")) {
							ValvobexDisplayUtils
									.displayYesNoDialog(
											ValvobexSignUpSettingsActivity.this,
											getString(ValvobexResources
													.getResourceId("string/valvobex_text_settings")),
											getString(ValvobexResources
													.getResourceId("string/valvobex_text_all_values_are_mandatory")),
											null,
											getString(ValvobexResources
													.getResourceId("string/valvobex_text_ok")),
											null);

						} else if (!(nameValue
								.equals(ValvobexDisplayUtils
										.getFullDisplayName(ValvobexPreferences.instance.user)) && (photoUrl == null || photoUrl
								.equals("")))) {
							// Reached when the name differs from the stored display name or a
							// non-empty photo URL exists, so an unchanged name with a new photo
							// still saves. The whole name goes into firstName with an empty
							// lastName.
							ValvobexUser user = new ValvobexUser();
							user.firstName = nameValue;
							user.lastName = "";
							ValvobexPreferences.instance.userInfo.emailDisplayName = nameValue;

							if (photoUrl != null && !photoUrl.equals("")) {
								user.photoUrl = photoUrl;
								ValvobexPreferences.instance.userInfo.emailPhotoUrl = photoUrl;
							}
							// The local userInfo is persisted now, before onDone confirms the
							// server update.
							ValvobexPreferences.instance.write();
							ValvobexProtocolWrapper w = new ValvobexProtocolWrapper(
									new ValvobexEventListener() {
										@Override
										public void onDone() {
											// Only after the server reports done are the in-memory
											// user fields updated, observers notified with false,
											// and the screen closed.
											ValvobexPreferences.instance.user.firstName = ValvobexPreferences.instance.userInfo.emailDisplayName;
											ValvobexPreferences.instance.user.lastName = "";
											if (photoUrl != null
													&& !photoUrl.equals("")) {
												ValvobexPreferences.instance.user.photoUrl = photoUrl;
											}
											ValvobexController
													.notifyUserObservers(false);
											finish();
										}
									});
							w.setUserData(user);
						} else {
							// Nothing changed, so the screen closes without sending a request.
							finish();
						}

					}
				});

		findViewById(
				ValvobexResources
						.getResourceId("id/valvobexPanelProfileFacebookConnect"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both connect buttons open ValvobexProfileBridge with "network" and
						// "action" extras under the connect request code. Only the network value
						// differs between them.
						Intent intent = new Intent(
								ValvobexSignUpSettingsActivity.this,
								ValvobexProfileBridge.class);
						intent.putExtra("network", "facebook");
						intent.putExtra("action", "connect");
						ValvobexSignUpSettingsActivity.this.startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
					}
				});
		findViewById(
				ValvobexResources
						.getResourceId("id/valvobexPanelProfileTwitterConnect"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								ValvobexSignUpSettingsActivity.this,
								ValvobexProfileBridge.class);
						intent.putExtra("network", "twitter");
						intent.putExtra("action", "connect");
						ValvobexSignUpSettingsActivity.this.startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
					}
				});

		findViewById(
				ValvobexResources
						.getResourceId("id/valvobexPanelProfileTwitterSignOut"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each of the three sign-out panels calls ValvobexSignUpUtils.signOut with
						// its own numeric code.
						ValvobexSignUpUtils.signOut(
								ValvobexSignUpSettingsActivity.this, 3);
					}
				});
		findViewById(
				ValvobexResources
						.getResourceId("id/valvobexPanelProfileFacebookSignOut"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ValvobexSignUpUtils.signOut(
								ValvobexSignUpSettingsActivity.this, 2);
					}
				});
		findViewById(
				ValvobexResources
						.getResourceId("id/valvobexPanelProfileEmailSignOut"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ValvobexSignUpUtils.signOut(
								ValvobexSignUpSettingsActivity.this, 1);
					}
				});

		findViewById(
				ValvobexResources.getResourceId("id/valvobexChangePassword"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								ValvobexSignUpSettingsActivity.this,
								ValvobexChangePasswordActivity.class);
						startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
					}
				});
		// The change-password entry is hidden once, at creation, when there is no email
		// connection. updateData never revisits its visibility.
		if (!ValvobexPreferences.isConnectedToEmail()) {
			findViewById(
					ValvobexResources
							.getResourceId("id/valvobexChangePassword"))
					.setVisibility(View.GONE);
		}
		
		// Initial fill of the panels. The return value is ignored here, so the screen opens even
		// with no sign-in.
		updateData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registerObserver call in onCreate, so the controller stops calling back
		// into this destroyed activity.
		ValvobexController.unregisterObserver(this);
	}
}
