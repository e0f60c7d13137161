/*
 * Static helpers for an Android UI. They turn a range of text into a coloured clickable span that
 * opens a user profile, build four kinds of dialog (a fading check message, an initialization
 * wait, a sign-in chooser and a yes/no prompt), and format user names, counts, distances and icon
 * resource names. Image helpers ask ValvobexImageRepository for a cached bitmap and show it at
 * once; otherwise they start a fetch with a listener, and getUpdateListListener refreshes a list
 * adapter on the UI thread when that fetch finishes. Shared state is read from
 * ValvobexPreferences.instance (stored user, application data) and ValvobexController.instance
 * (icon, init completion handler). Resources are always looked up by "type/name" strings through
 * ValvobexResources.getResourceId.
 */
package com.valvobex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvobex.Valvobex;
import com.valvobex.ValvobexEventHandler;
import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.profile.ValvobexLoginRootActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.features.profile.ValvobexSignUpRootActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import java.util.List;

public class ValvobexDisplayUtils {
	/**
	 * Overload for the common case: with no custom listener, a click on the span opens the given
	 * user's profile.
	 */
	public static void clickify(TextView textView, final int color, final int start, final int end, final ValvobexUser user, final Activity activity) {
		clickify(textView, color, start, end, user, activity, null);
	}
	
	/**
	 * The range is start inclusive to end exclusive in the view's current text and must lie inside
	 * it, or setSpan throws IndexOutOfBoundsException.
	 */
	public static void clickify(TextView textView, final int color, final int start, final int end, final ValvobexUser user, final Activity activity, final ClickSpan.OnClickListener listener) {
		final ClickSpan.OnClickListener clickSpanListener = listener != null ? listener : new ClickSpan.OnClickListener() {
			@Override
			public void onClick() {
				ValvobexActionUtils.openUserProfile(activity, user);				
			}			
		};		
		
		CharSequence text = textView.getText();
		ClickableSpan clickableSpan = new ClickSpan(color, clickSpanListener);
		
		// Text that is already Spannable is changed in place, so setText is not needed. Otherwise
		// a SpannableString copy gets the span and replaces the view's text; its
		// INCLUSIVE_EXCLUSIVE flag lets text inserted at start grow the span.
		if(text instanceof Spannable){
			Spannable s = (Spannable)text;
			s.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else {
			SpannableString s = SpannableString.valueOf(text);
			s.setSpan(clickableSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			textView.setText(s);
		}
		
		// Spans only receive taps through LinkMovementMethod, so any other movement method is
		// replaced; an existing LinkMovementMethod is kept.
		MovementMethod m = textView.getMovementMethod();
		if((m == null) || !(m instanceof LinkMovementMethod)){
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Shows message in a full-screen translucent dialog. The content fades in over 200 ms, and
	 * 1500 ms after showing a 400 ms fade-out begins, after which the dialog closes, so the
	 * message lasts about 1.9 s.
	 */
	public static void displayCheckDialog(Activity activity, String message) {
		final Dialog dialog = new Dialog(activity,
				android.R.style.Theme_Translucent_NoTitleBar);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.6f;
		dialog.getWindow().setAttributes(lp);

		dialog.setContentView(ValvobexResources
				.getResourceId("layout/valvobex_check_dialog"));

		((TextView) dialog.findViewById(ValvobexResources
				.getResourceId("id/valvobexCheckText"))).setText(message);

		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(200);

		dialog.show();

		dialog.findViewById(
				ValvobexResources.getResourceId("id/valvobexCheckLayout"))
				.startAnimation(animation);

		// The no-argument Handler binds to the calling thread's Looper and throws if there is
		// none, so this must be called on a thread with a Looper, normally the UI thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
				animation.setDuration(400);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						dialog.cancel();
						dialog.dismiss();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});

				dialog.findViewById(
						ValvobexResources
								.getResourceId("id/valvobexCheckLayout"))
						.startAnimation(animation);
			}
		}, 1500);
	}

	/**
	 * Shows a cancelable wait dialog and registers a handler on the controller. When
	 * onInitCompleted is called on it, runnable is posted to the UI thread and the dialog is
	 * dismissed. Pressing OK or cancelling clears the handler, so runnable then does not run.
	 */
	public static void displayInitializingDialog(final Activity activity,
			final Runnable runnable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(
				activity.getString(ValvobexResources
						.getResourceId("string/valvobex_text_initializing")))
				.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(
				activity.getString(ValvobexResources
						.getResourceId("string/valvobex_text_please_wait")))
				.setCancelable(true)
				.setNeutralButton(
						activity.getString(ValvobexResources
								.getResourceId("string/valvobex_text_ok")),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// OK also dismisses the dialog, as AlertDialog buttons do by
								// default.
								ValvobexController.instance.internalInitCompletionHandler = null;
							}
						});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				ValvobexController.instance.internalInitCompletionHandler = null;
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();

		// Set after show and replaces any earlier handler, so only the most recent wait dialog is
		// tied to completion; if the handler is called while already on the UI thread,
		// runOnUiThread runs runnable before the dismiss.
		ValvobexController.instance.internalInitCompletionHandler = new ValvobexEventHandler() {
					@Override
					public void onInitCompleted() {
						activity.runOnUiThread(runnable);
						dialog.dismiss();
					}
				};
	}

	public static void displayInternalErrorToast(Activity activity) {
		Toast.makeText(
				activity,
				activity.getString(ValvobexResources
						.getResourceId("string/valvobex_text_internal_error")),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sign-in chooser whose text combines the app name from preferences with actionText. Each of
	 * the four buttons starts an activity with VALVOBEX_CONNECT_REQUEST_CODE and then closes the
	 * dialog, so the outcome reaches the caller's onActivityResult.
	 */
	public static void displaySignInDialog(final Activity activity,
			String actionText) {
		final Dialog dialog = new Dialog(activity,
				android.R.style.Theme_Translucent_NoTitleBar);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.6f;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		dialog.setContentView(ValvobexResources
				.getResourceId("layout/valvobex_radar_dialog"));

		String welcomeMessage = String.format(activity
				.getString(ValvobexResources
						.getResourceId("string/valvobex_text_welcome_to_app")),
				ValvobexPreferences.instance.applicationData.appName);
		((TextView) dialog.findViewById(ValvobexResources
				.getResourceId("id/valvobexAppName"))).setText(welcomeMessage);

		String message = String.format(
				activity.getString(ValvobexResources
						.getResourceId("string/valvobex_text_sign_in_connect_basic")),
				actionText);
		((TextView) dialog.findViewById(ValvobexResources
				.getResourceId("id/valvobexSigninMessage"))).setText(message);

		// The social buttons go through ValvobexProfileBridge, passing the network name and the
		// "login" action as extras.
		dialog.findViewById(
				ValvobexResources.getResourceId("id/valvobexConnectFacebook"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(activity,
								ValvobexProfileBridge.class);
						i.putExtra("network", "facebook");
						i.putExtra("action", "login");
						activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);

						dialog.dismiss();
					}
				});

		dialog.findViewById(
				ValvobexResources.getResourceId("id/valvobexConnectTwitter"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(activity,
								ValvobexProfileBridge.class);
						i.putExtra("network", "twitter");
						i.putExtra("action", "login");
						activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);

						dialog.dismiss();
					}
				});

		dialog.findViewById(
				ValvobexResources.getResourceId("id/valvobexSignUp"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(activity,
										ValvobexSignUpRootActivity.class);
						activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);

						dialog.dismiss();
					}
				});

		dialog.findViewById(
				ValvobexResources.getResourceId("id/valvobexLogin"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(activity,
								ValvobexLoginRootActivity.class);
						activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);

						dialog.dismiss();
					}
				});

		// Exactly one of the email and social login panels is visible, chosen by
		// emailSignUpEnabled.
		if (ValvobexPreferences.instance.applicationData.emailSignUpEnabled) {
			dialog.findViewById(
					ValvobexResources
							.getResourceId("id/valvobexPanelLoginEmailLayout"))
					.setVisibility(View.VISIBLE);
			dialog.findViewById(
					ValvobexResources
							.getResourceId("id/valvobexPanelLoginSocialLayout"))
					.setVisibility(View.GONE);
		} else {
			dialog.findViewById(
					ValvobexResources
							.getResourceId("id/valvobexPanelLoginEmailLayout"))
					.setVisibility(View.GONE);
			dialog.findViewById(
					ValvobexResources
							.getResourceId("id/valvobexPanelLoginSocialLayout"))
					.setVisibility(View.VISIBLE);
		}

		dialog.show();
	}

	/**
	 * The listener gets BUTTON1 (the same value as BUTTON_POSITIVE) for yes and BUTTON2
	 * (BUTTON_NEGATIVE) for no. Either button then dismisses the dialog even when listener is
	 * null. Closing it with the back key calls no listener.
	 */
	public static void displayYesNoDialog(Activity activity, String title,
			String message, String yesString, String noString,
			final DialogInterface.OnClickListener listener) {
		final Dialog dialog = new Dialog(activity,
				android.R.style.Theme_Translucent_NoTitleBar);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.6f;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		dialog.setContentView(ValvobexResources
				.getResourceId("layout/valvobex_yes_no_dialog"));

		((TextView) dialog.findViewById(ValvobexResources
				.getResourceId("id/valvobexYesNoTitle"))).setText(title);
		((TextView) dialog.findViewById(ValvobexResources
				.getResourceId("id/valvobexYesNoString"))).setText(message);
		((Button) dialog.findViewById(ValvobexResources
				.getResourceId("id/valvobexYesNoYes"))).setText(yesString);
		// A null yesString hides the yes button, leaving a single-button notice; the no button is
		// always shown.
		if (yesString != null)
			dialog.findViewById(ValvobexResources
					.getResourceId("id/valvobexYesNoYes"))
					.setVisibility(View.VISIBLE);
		else
			dialog.findViewById(ValvobexResources
					.getResourceId("id/valvobexYesNoYes"))
					.setVisibility(View.GONE);

		((Button) dialog.findViewById(ValvobexResources
				.getResourceId("id/valvobexYesNoNo"))).setText(noString);

		dialog.findViewById(
				ValvobexResources.getResourceId("id/valvobexYesNoYes"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onClick(dialog,
									android.content.DialogInterface.BUTTON1);
						}

						// Dismissing after the callback lets the listener still act on a showing
						// dialog.
						dialog.dismiss();
					}
				});

		dialog
				.findViewById(ValvobexResources.getResourceId("id/valvobexYesNoNo"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onClick(dialog,
									android.content.DialogInterface.BUTTON2);
						}

						dialog.dismiss();
					}
				});

		dialog.show();
	}

	/**
	 * The result can be up to maxLength + 3 characters long: ("Jonathan", 4) gives "Jona...". Null
	 * and short strings come back unchanged. maxLength must not be negative, or substring throws
	 * for any non-null string.
	 */
	public static String ellipsizeString(String str, int maxLength) {
		if ((str != null) && (str.length() > maxLength)) {
			return str.substring(0, maxLength) + "...";
		}

		return str;
	}

	public static String getDisplayName(ValvobexUser user) {
		// A null user means the current user stored in preferences; with none stored the name is
		// empty.
		if (user == null)
			user = ValvobexPreferences.instance.user;
		if (user == null)
			return "";

		// System users keep their full last name, while all other users are shortened to an
		// initial below.
		if ((user != null) && user.isSystem()) {
			// SYSTEM USERS
			if ((user.lastName != null) && (!user.lastName.equals(""))) {
				return user.firstName + " " + user.lastName;
			} else
				return user.firstName;
		} else {
			// HERE WE DO A BEST TRY EVEN IN CASES THAT WE MIGHT HAVE BAD DATA		
			if ((user.lastName != null) && (!user.lastName.equals(""))) {
				// With a last name, "Jane" and "Doe" give "Jane D.", and a null first name gives
				// just "Doe".
				if (user.firstName == null)
					return user.lastName;
				else
					return user.firstName + " " + user.lastName.charAt(0) + ".";
			} else if (user.firstName == null) {
				return "";
			} else // LETS PARSE FIRST NAME
			{
				// With no last name, the first name is parsed. "Jane" gives "Jane". "Jane Doe" has
				// a single space at 4, so substring(0, 6) + "." gives "Jane D.". "Jane Mary Doe"
				// keeps the first word plus the initial after the last space, giving "Jane D.". A
				// trailing space, as in "Jane ", leaves no initial, so the text before the space
				// is returned.
				int lastSpaceIndex = user.firstName.lastIndexOf(' ');
				if (lastSpaceIndex == -1) {
					// SECOND (OR LAST) NAME DOES NOT EXIST
					return user.firstName;
				} else if (user.firstName.indexOf(' ') == lastSpaceIndex) {
					// SECOND NAME DOES NOT EXIST
					if (user.firstName.length() <= (lastSpaceIndex + 1))
						return user.firstName.substring(0, lastSpaceIndex); // THIS
																			// IS
																			// ACTUALLY
																			// AN
																			// ERROR
																			// :D
					else
						return user.firstName
								.substring(0, lastSpaceIndex + 2) + "."; 
				} else {
					// SPLITING
					if (user.firstName.length() <= (lastSpaceIndex + 1))
						return user.firstName.substring(0, user.firstName.indexOf(' ')); // THIS
																			// IS
																			// ACTUALLY
																			// AN
																			// ERROR
																			// :D
					else
						return user.firstName.substring(0, user.firstName.indexOf(' '))
								+ " "
								+ user.firstName.substring(
										lastSpaceIndex + 1, lastSpaceIndex + 2)
								+ ".";
				}
			}
		}
	}

	/**
	 * Values are truncated, not rounded. Below 1000 the number is shown as is, and so are
	 * negatives. From 100000 up only two leading digits are kept: 123456 / 10000 = 12, times 10 is
	 * 120, so "120K". 45678 gives "45K". Millions work the same way, so 123456789 gives "120M",
	 * and 2147483647 gives "2B".
	 */
	public static String getDisplayNumber(int number) {
		String numberString = "";

		if (number < 1000) {
			numberString = numberString + number;
		} else if (number < 1000000) {
			if (number >= 100000) {
				number /= 10000;
				number *= 10;
				numberString = numberString + number + "K";
			} else {
				number /= 1000;
				numberString = numberString + number + "K";
			}
		} else if (number < 1000000000) {
			if (number >= 100000000) {
				number /= 10000000;
				number *= 10;
				numberString = numberString + number + "M";
			} else {
				number /= 1000000;
				numberString = numberString + number + "M";
			}
		} else if (number >= 1000000000) {
			number /= 1000000000;
			numberString = numberString + number + "B";
		} else {
			numberString = null;
		}

		return numberString;
	}

	/**
	 * Divides by 1000 and labels the result km, so location.distance is taken as metres; miles use
	 * a factor of 1.6. The result is truncated to one decimal: 2345 gives "2.3 km" or, in miles,
	 * 1.4656 gives "1.4 mi", and 5000 gives "5.0 km". With no location or a zero distance it
	 * returns null; user must be non-null.
	 */
	public static String getDistanceString(ValvobexUser user) {
		// DISTANCE
		String distanceString = null;
		if ((user.location != null) && (user.location.distance != 0)) {
			double distance = user.location.distance / 1000.;

			if (ValvobexPreferences.instance.applicationData.distanceUnits == ValvobexApplicationData.DistanceUnits.MILES) {
				distance = distance / 1.6;
			}

			distanceString = ((int) (distance * 10)) / 10. + " ";

			if (ValvobexPreferences.instance.applicationData.distanceUnits == ValvobexApplicationData.DistanceUnits.KM) {
				distanceString += "km";
			} else {
				distanceString += "mi";
			}
		}

		return distanceString;
	}

	/**
	 * Returns the text before the first space: "Jane Mary" gives "Jane", and a leading space gives
	 * "". A null user or name gives "".
	 */
	public static String getFirstName(ValvobexUser user) {
		if ((user == null) || (user.firstName == null)) {
			return "";
		} else {
			int toIndex = user.firstName.indexOf(' ');

			if (toIndex == -1) {
				return user.firstName;
			} else {
				return user.firstName.substring(0, toIndex);
			}
		}
	}

	/**
	 * user must be non-null. Counts other than 0 and 1, negatives included, are put into the
	 * plural format string.
	 */
	public static String getFollowersString(Context context, ValvobexUser user) {

		if (user.numFollowers == 0) {
			return context.getString(ValvobexResources
					.getResourceId("string/valvobex_text_no_followers"));
		} else if (user.numFollowers == 1) {
			return context.getString(ValvobexResources
					.getResourceId("string/valvobex_text_one_follower"));
		} else {
			return String
					.format(context
							.getString(ValvobexResources
									.getResourceId("string/valvobex_text_many_followers")),
							user.numFollowers);
		}
	}

	/**
	 * Unlike getDisplayName, the last name is not shortened and a null user is not replaced by the
	 * stored one; the same rules hold in getSocialDisplayName.
	 */
	public static String getFullDisplayName(ValvobexUser user) {
		if ((user.lastName != null) && (!user.lastName.equals("")))
			return user.firstName == null ? user.lastName : user.firstName + " " + user.lastName;
		else if (user.firstName == null)
			return "";
		else
			return user.firstName;
	}

	/**
	 * Returns a "drawable/..." name, not an id, for the caller to resolve; any unmatched icon,
	 * null included, gets the same name as THREE_DOTS_IN_CIRCLE.
	 */
	public static String getIcon() {
		String iconString = "drawable/";

		Valvobex.ValvobexIcon icon = ValvobexController.instance.icon;

		if (icon == Valvobex.ValvobexIcon.THREE_DOTS_IN_CIRCLE)
			iconString += "valvobex_activation_icon_1";
		else if (icon == Valvobex.ValvobexIcon.THREE_LINES)
			iconString += "valvobex_activation_icon_2";
		else if (icon == Valvobex.ValvobexIcon.THREE_DOTS)
			iconString += "valvobex_activation_icon_3";
		else if (icon == Valvobex.ValvobexIcon.PERSON)
			iconString += "valvobex_activation_icon_4";
		else
			iconString += "valvobex_activation_icon_1";

		return iconString;
	}

	public static int getIconFromName(String iconName) {
		String iconNameString = "drawable/";
		// A null name gives the default menu icon; otherwise the name is appended after
		// "valvobex_icon_".
		if (iconName != null) {
			iconNameString += "valvobex_icon_" + iconName;
		} else {
			iconNameString += "valvobex_default_menu_icon";
		}

		return ValvobexResources.getResourceId(iconNameString);
	}

	/**
	 * Returns true when nothing is left to load: the cached bitmap was set, or imageURL is null
	 * and the view is left untouched. It returns false when the image is not cached, and the fetch
	 * is only started if a listener is given.
	 */
	public static boolean getImage(String imageURL, ImageView imageView,
			ValvobexImageRepositoryListener listener) {
		if (imageURL != null) {
			Bitmap image = ValvobexImageRepository.instance.getImage(imageURL);

			if (image != null) {
				imageView.setImageBitmap(image);
				return true;
			} else if (listener != null) {
				ValvobexImageRepository.instance.getImage(imageURL, false,
						listener);
				return false;
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * A value of -1 means white. Otherwise the low 24 bits are read as RGB and any higher byte is
	 * dropped, with alpha forced to 255: 0x3366CC gives red 0x33, green 0x66, blue 0xCC.
	 */
	public static int getLeadingColor() {
		int color = (int) ValvobexPreferences.instance.applicationData.leadingColor;

		if (color == -1)
			return Color.rgb(255, 255, 255);

		int blue = (color & 0x000000ff);
		int green = (color & 0x0000ff00) >> 8;
		int red = (color & 0x00ff0000) >> 16;

		return Color.rgb(red, green, blue);
	}

	public static String getSocialDisplayName(ValvobexSocialNetworkUser user) {
		if ((user.lastName != null) && (!user.lastName.equals("")))
			return user.firstName == null ? user.lastName : user.firstName + " " + user.lastName;
		else if (user.firstName == null)
			return "";
		else
			return user.firstName;
	}

	/**
	 * Shows the cached photo or a placeholder. On a miss, the fetch passes true in the argument
	 * that preLoadImage names isCircle, and it reports to listener.
	 */
	public static void getSocialNetworkUserImage(ValvobexSocialNetworkUser user,
			ImageView userImage, ValvobexImageRepositoryListener listener) {
		Bitmap image = ValvobexImageRepository.instance.getImage(user
				.getPhotoUrl());

		if (image != null) {
			userImage.setImageBitmap(image);
		} else {
			userImage.setImageResource(ValvobexResources
					.getResourceId("drawable/valvobex_user_empty"));
			ValvobexImageRepository.instance.getImage(user.getPhotoUrl(), true,
					listener);
		}
	}

	/**
	 * The listener asks the adapter to redraw its rows, so rows drawn with a placeholder can be
	 * rebound after a fetch completes.
	 */
	public static ValvobexImageRepositoryListener getUpdateListListener(
			final Activity activity, final BaseAdapter adapter) {
		return new ValvobexImageRepositoryListener() {
			@Override
			public void onImageFetched() {
				// The repository calls this only after a successful load; the list refresh is done
				// on the UI thread as adapter changes require.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
			}
		};
	}

	/**
	 * A null user falls back to the stored current user, as in getDisplayName.
	 */
	public static void getUserImage(ValvobexUser user, ImageView userImage,
			ValvobexImageRepositoryListener listener) {
		if (user == null) {
			user = ValvobexPreferences.instance.user;
		}

		// With no user stored either, the empty picture is shown.
		Bitmap image = ValvobexImageRepository.instance.getImage(user == null ? null : user
				.getPhotoUrl());

		if (image != null) {
			userImage.setImageBitmap(image);
		} else {
			userImage.setImageResource(ValvobexResources
					.getResourceId("drawable/valvobex_user_empty"));
			ValvobexImageRepository.instance.getImage(user == null ? null : user.getPhotoUrl(), true,
					listener);
		}
	}

	/**
	 * Joins at most the first two display names with the localized "and" word: Ann, Bob, Cy gives
	 * "Ann and Bob".
	 */
	public static String getUserNamesList(Context context, List<ValvobexUser> users) {
		String userNameString = "";
		if ((users == null) || (users.size() == 0)) {
			userNameString = "";
		} else if (users.size() == 1) {
			userNameString = getDisplayName(users.get(0));								
		} else {
			String andWord = context.getString(ValvobexResources
					.getResourceId("string/valvobex_text_and_word"));
			userNameString = getDisplayName(users.get(0)) + " "
					+ andWord + " " + getDisplayName(users.get(1));
		}
		
		return userNameString;
	}

	/**
	 * Names up to three users: two give "Ann and Bob", and three or more give "Ann, Bob and Cy",
	 * with any later users left out.
	 */
	public static String getUsersString(Context context, List<ValvobexUser> users) {
		String userNameString = "";
		if ((users == null) || (users.size() == 0)) {
			userNameString = "";
		} else if (users.size() == 1) {
			userNameString = getDisplayName(users.get(0));
		} else {
			String andWord = context.getString(ValvobexResources
					.getResourceId("string/valvobex_text_and_word"));
			if (users.size() == 2) {
				userNameString = getDisplayName(users.get(0)) + " "
						+ andWord + " " + getDisplayName(users.get(1));
			} else {
				userNameString = getDisplayName(users.get(0)) + ", "
						+ getDisplayName(users.get(1)) + " "
						+ andWord + " " + getDisplayName(users.get(2));
			}
		}

		return userNameString;
	}

	/**
	 * Warms the repository cache with no listener, so nothing is notified when the image arrives;
	 * a null URL is ignored.
	 */
	public static void preLoadImage(String imageURL, boolean isCircle) {
		if (imageURL != null) {
			ValvobexImageRepository.instance.getImage(imageURL, isCircle, null);
		}
	}

	/**
	 * The activity's layout must contain a view with id valvobexProgress, or findViewById returns
	 * null and the call throws.
	 */
	public static void setProgressBar(Activity activity, boolean enabled) {
		if (enabled)
			activity.findViewById(
					ValvobexResources.getResourceId("id/valvobexProgress"))
					.setVisibility(View.VISIBLE);
		else
			activity.findViewById(
					ValvobexResources.getResourceId("id/valvobexProgress"))
					.setVisibility(View.GONE);
	}

	/**
	 * A clickable span drawn in a fixed colour. updateDrawState sets only the colour without
	 * calling super, so the text gets no underline and no link colour.
	 */
	public static class ClickSpan extends ClickableSpan {
		public interface OnClickListener {
			void onClick();
		}

		private OnClickListener mListener;
		private int mColor;

		public ClickSpan(int color, OnClickListener listener) {
			mColor = color;
			mListener = listener;
		}

		@Override
		public void onClick(View widget) {
			// A span built with a null listener ignores clicks.
			if (mListener != null)
				mListener.onClick();
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(mColor);
		}
	}
}
