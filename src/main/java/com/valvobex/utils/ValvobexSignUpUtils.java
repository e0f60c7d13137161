/*
 * Static helpers for signing a user up, logging in, connecting or disconnecting a social network
 * and signing out, plus helpers that pick, crop and encode a profile photo. An integer method code
 * picks the account type throughout: 1 is email, 2 is Facebook and 3 is Twitter. All state is
 * shared through ValvobexPreferences.instance, where userInfo keeps each network's details and
 * user holds the profile shown to the app, and the prefs are written after each change. The
 * sign-up and login flows send a ValvobexProtocolWrapper request. On user creation its listener
 * calls resetUser to store the new userId and refresh the controllers, then tells the caller's
 * ValvobexSignUpListener, and only then sends the login broadcast. Photos go from openImageIntent
 * through the activity result into getPhotoFromIntent, which scales, crops and rotates them, and
 * imageToBase64 can then turn them into text.
 */
package com.valvobex.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.profile.ValvobexSignUpListener;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.twitter.ValvobexTwitterAgent;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The class holds no state of its own apart from two constants, and every method is static and
 * acts on the shared preferences and controller singletons.
 */
public class ValvobexSignUpUtils {
	
	/**
	 * The method value selects the network: 2 is Facebook and 3 is Twitter, matching
	 * sendLoginBroadcast. The socialId parameter carries the Twitter id when the method is 3.
	 * The details are persisted locally before the request, so they remain stored even if the
	 * server call fails.
	 */
	public static void connectSocial(final int method, final boolean replaceUserData, final long socialId, final String firstName, final String lastName, 
			final String gender, final String city, final String photoUrl, final ValvobexSignUpListener listener) {
		// The request object takes the values as passed, while the block below also stores them in
		// userInfo, where connectWithKnownDetails, signUpWithKnownDetails and the remove methods
		// read them later.
		final ValvobexUser user = new ValvobexUser();
		user.appId = ValvobexPreferences.appId;
		// Any method value other than 3, including 2, puts the id into facebookId.
		if (method == 3) {
			user.twitterId = socialId;
		} else {
			user.facebookId = socialId;
		}
		user.firstName = firstName;
		user.lastName = lastName;
		user.gender = gender;
		user.city = city;
		user.photoUrl = photoUrl;
		// Twitter keeps no last name or gender here, and its firstName argument is stored as the
		// display name.
		if (method == 2) {
			ValvobexPreferences.instance.userInfo.facebookId = socialId;
			ValvobexPreferences.instance.userInfo.facebookFirstName = firstName;
			ValvobexPreferences.instance.userInfo.facebookLastName = lastName;
			ValvobexPreferences.instance.userInfo.facebookPhotoUrl = photoUrl;
			ValvobexPreferences.instance.userInfo.facebookGender = gender;
			ValvobexPreferences.instance.userInfo.facebookLocation = city;
			ValvobexPreferences.instance.userInfo.useNetwork = ValvobexSocialNetworkUser.Network.FACEBOOK.ordinal();
		} else if (method == 3) {
			ValvobexPreferences.instance.userInfo.twitterId = socialId;
			ValvobexPreferences.instance.userInfo.twitterDisplayName = firstName;
			ValvobexPreferences.instance.userInfo.twitterPhotoUrl = photoUrl;
			ValvobexPreferences.instance.userInfo.twitterLocation = city;
			ValvobexPreferences.instance.userInfo.useNetwork = ValvobexSocialNetworkUser.Network.TWITTER.ordinal();
		}
		ValvobexPreferences.instance.write();
		
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onDone() {
				// Only with replaceUserData are the network's stored details copied into the
				// visible profile in user. Without it the link is made on the server but the
				// profile stays as it was.
				if (replaceUserData) {
					if (method == 2) {
						ValvobexPreferences.instance.user.firstName = ValvobexPreferences.instance.userInfo.facebookFirstName;
						ValvobexPreferences.instance.user.lastName = ValvobexPreferences.instance.userInfo.facebookLastName;
						ValvobexPreferences.instance.user.gender = ValvobexPreferences.instance.userInfo.facebookGender;
						ValvobexPreferences.instance.user.city = ValvobexPreferences.instance.userInfo.facebookLocation;
						ValvobexPreferences.instance.user.photoUrl = ValvobexPreferences.instance.userInfo.facebookPhotoUrl;
						ValvobexPreferences.instance.user.facebookId = ValvobexPreferences.instance.userInfo.facebookId;
						ValvobexPreferences.instance.userInfo.useNetwork = ValvobexSocialNetworkUser.Network.FACEBOOK.ordinal();
					} else if(method == 3) {
						// For Twitter the last name is blanked and gender is left untouched, since
						// userInfo holds no Twitter gender.
						ValvobexPreferences.instance.user.firstName = ValvobexPreferences.instance.userInfo.twitterDisplayName;
						ValvobexPreferences.instance.user.lastName = "";
						ValvobexPreferences.instance.user.city = ValvobexPreferences.instance.userInfo.twitterLocation;
						ValvobexPreferences.instance.user.photoUrl = ValvobexPreferences.instance.userInfo.twitterPhotoUrl;
						ValvobexPreferences.instance.user.twitterId = ValvobexPreferences.instance.userInfo.twitterId;
						ValvobexPreferences.instance.userInfo.useNetwork = ValvobexSocialNetworkUser.Network.TWITTER.ordinal();
					}
					ValvobexPreferences.instance.write();
				}
				
				// Connecting creates no new user, so the listener receives null instead of a user
				// id.
				listener.onSuccess(null);
			}

			@Override
			public void onError(String errorMessage) {
				listener.onError(errorMessage);
			}		
		}).connectSocial(socialId, method, user, replaceUserData, false);
	}	
	
	/**
	 * Connects a network using the details saved earlier in userInfo instead of arguments, so
	 * nothing is written before the request. The last flag passed to connectSocial is true here,
	 * where connectSocial above passes false.
	 */
	public static void connectWithKnownDetails(final int method, final boolean replaceUserData, final ValvobexSignUpListener listener) {
		final ValvobexUser user = new ValvobexUser();
		user.appId = ValvobexPreferences.appId;
		// Stays 0 when the method is neither 2 nor 3, and then the request object carries no
		// network id at all.
		long socialId = 0;
		if (method == 2) {
			user.facebookId = ValvobexPreferences.instance.userInfo.facebookId;
			user.firstName = ValvobexPreferences.instance.userInfo.facebookFirstName;
			user.lastName = ValvobexPreferences.instance.userInfo.facebookLastName;
			user.gender = ValvobexPreferences.instance.userInfo.facebookGender;
			user.city = ValvobexPreferences.instance.userInfo.facebookLocation;
			user.photoUrl = ValvobexPreferences.instance.userInfo.facebookPhotoUrl;
			socialId = ValvobexPreferences.instance.userInfo.facebookId;
		} else if(method == 3) {
			user.twitterId = ValvobexPreferences.instance.userInfo.twitterId;
			user.firstName = ValvobexPreferences.instance.userInfo.twitterDisplayName;
			user.lastName = "";
			user.city = ValvobexPreferences.instance.userInfo.twitterLocation;
			user.photoUrl = ValvobexPreferences.instance.userInfo.twitterPhotoUrl;
			socialId = ValvobexPreferences.instance.userInfo.twitterId;
		}
		
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onDone() {
				// The same copy into the visible profile as in connectSocial, run only after the
				// server reports success.
				if (replaceUserData) {
					if (method == 2) {
						ValvobexPreferences.instance.user.firstName = ValvobexPreferences.instance.userInfo.facebookFirstName;
						ValvobexPreferences.instance.user.lastName = ValvobexPreferences.instance.userInfo.facebookLastName;
						ValvobexPreferences.instance.user.gender = ValvobexPreferences.instance.userInfo.facebookGender;
						ValvobexPreferences.instance.user.city = ValvobexPreferences.instance.userInfo.facebookLocation;
						ValvobexPreferences.instance.user.photoUrl = ValvobexPreferences.instance.userInfo.facebookPhotoUrl;
						ValvobexPreferences.instance.user.facebookId = ValvobexPreferences.instance.userInfo.facebookId;
						ValvobexPreferences.instance.userInfo.useNetwork = ValvobexSocialNetworkUser.Network.FACEBOOK.ordinal();
					} else if(method == 3) {
						ValvobexPreferences.instance.user.firstName = ValvobexPreferences.instance.userInfo.twitterDisplayName;
						ValvobexPreferences.instance.user.lastName = "";
						ValvobexPreferences.instance.user.city = ValvobexPreferences.instance.userInfo.twitterLocation;
						ValvobexPreferences.instance.user.photoUrl = ValvobexPreferences.instance.userInfo.twitterPhotoUrl;
						ValvobexPreferences.instance.user.twitterId = ValvobexPreferences.instance.userInfo.twitterId;
						ValvobexPreferences.instance.userInfo.useNetwork = ValvobexSocialNetworkUser.Network.TWITTER.ordinal();
					}
					ValvobexPreferences.instance.write();
				}
				listener.onSuccess(null);
			}
			@Override
			public void onError(String errorMessage) {
				listener.onError(errorMessage);
			}		
		}).connectSocial(socialId, method, user, replaceUserData, true);
	}	
	
	/**
	 * Returns a square profile picture from either kind of picker result, or null when none can be
	 * read. An error toast is shown in most failure cases.
	 */
	public static Bitmap getPhotoFromIntent(Activity activity, Intent data) {
		Bitmap cropAndScaled = null;
		
		// Below API level 8 nothing is decoded: a toast is shown and null is returned.
		if (Build.VERSION.SDK_INT <8) {
			ValvobexDisplayUtils.displayInternalErrorToast(activity);
		} else {
			// A camera app that saves no file returns a small thumbnail under the "data" extra. It
			// is used directly and, since it comes with no orientation value, is not rotated.
			if ((data != null) && (data.getExtras() != null) && (data.getExtras().get("data") != null)) {
				Bitmap bitmap = (Bitmap)data.getExtras().get("data");
				cropAndScaled = ValvobexSignUpUtils.scaleAndCrop(bitmap);
			} else {
		    	// A null Intent, or one without a Uri, sends no query, and like a null cursor it
		    	// leaves the result null without showing a toast.
		    	final Uri queryURI = data == null ? null : data.getData();
		    	// The gallery branch asks the content resolver for the file path and its stored
		    	// orientation in degrees.
		    	String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};
		    	final Cursor cursor = queryURI == null ? null : activity.getContentResolver().query(queryURI, columns, null, null, null);
		    	if( cursor != null ) {
		    		// Only the first row is read, since a single picked image gives one row.
		    		cursor.moveToFirst();

			    	String imagePath = cursor.getString(cursor.getColumnIndex(columns[0]));
			    	// A Uri with no file path behind it cannot be opened as a file, so it ends
			    	// here with a toast and a null result.
			    	if (imagePath == null) {
			    		ValvobexDisplayUtils.displayInternalErrorToast(activity);
			    	} else {
				    	int orientation = cursor.getInt(cursor.getColumnIndex(columns[1]));
				    	cursor.close();
				    	
						InputStream stream = null;
						try {
							// A missing file shows a toast and returns null before any decoding.
							stream = new FileInputStream(imagePath);
						} catch (FileNotFoundException e) {
							ValvobexLogger.e("Image file not found", e);
							ValvobexDisplayUtils.displayInternalErrorToast(activity);
							return null;
						}
						// The whole file is decoded at full size, and only afterwards reduced by
						// scaleAndCrop.
						Bitmap bitmap = BitmapFactory.decodeStream(stream);
						try {
							stream.close();
						} catch (IOException e) {
						}
						// A picked file that is no image gives no bitmap.
						if (bitmap == null) {
							ValvobexDisplayUtils.displayInternalErrorToast(activity);
							return null;
						}
				    		
						// Scaling comes before rotating, so rotate works on the small square. A
						// square turned by 90 or 270 degrees keeps its size, for example 200x200
						// stays 200x200.
						cropAndScaled = ValvobexSignUpUtils.scaleAndCrop(bitmap);
						cropAndScaled = ValvobexSignUpUtils.rotate(cropAndScaled, orientation);
			    	}
		    	}
			}
		}
		
		return cropAndScaled;
	}
	
	/**
	 * Encodes the bitmap as a JPEG at quality 100 and then as URL-safe Base64 text on one line.
	 * With NO_PADDING the trailing '=' signs are dropped, so 4 bytes give 6 characters instead of
	 * 8, and URL_SAFE uses '-' and '_' in place of '+' and '/'.
	 */
	public static String imageToBase64(Bitmap image) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
		byte[] bytes = byteArrayOutputStream.toByteArray();
		String imageBase64 = Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
		return imageBase64;
	}
	
	/**
	 * Returns false for null. Otherwise the whole sequence must match the platform's email
	 * pattern, because matches() rejects a partial match.
	 */
	public static final boolean isValidEmail(CharSequence target) {
		if(target == null) {
		    return false;
		}
		return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	/**
	 * Runs only from resetUser on the sign-up path, after the new userId is stored.
	 */
	private static void performSignUpTasks(final int method) {
		// The joined post is made only the first time an anonymous user signs up, and only when
		// activity sharing and the app's auto-post option are both on. numFeeds is raised locally
		// to match the post.
		if (ValvobexPreferences.instance.user.isAnonymous()) {
			if (!ValvobexPreferences.instance.everLoggedIn) {
				if (ValvobexPreferences.instance.shareActivities) {
					if (ValvobexPreferences.instance.applicationData.autoPostJoined) {
						ValvobexPreferences.instance.user.numFeeds++;
						new ValvobexProtocolWrapper(null).sendJoinedFeed();
					}
				}
			}
			// Marking everLoggedIn stops a later anonymous sign-up from posting the joined feed
			// again.
			ValvobexPreferences.instance.everLoggedIn = true;
		}
		
		// Copies the network id that signUp stored in userInfo into the visible profile.
		if (method == 2) {
			ValvobexPreferences.instance.user.facebookId = ValvobexPreferences.instance.userInfo.facebookId;
		} else if (method == 3) {
			ValvobexPreferences.instance.user.twitterId = ValvobexPreferences.instance.userInfo.twitterId;
		}
		
		ValvobexPreferences.instance.write();
	}
	
	/**
	 * Unlinks Facebook, swapping the visible profile for another linked identity when one is
	 * available. The local change, the Facebook sign-out and the write all happen before the
	 * server confirms anything.
	 */
	static void removeFacebook() {
		final ValvobexUser user = new ValvobexUser();
		user.appId = ValvobexPreferences.appId;
		user.userId = ValvobexPreferences.instance.userInfo.userId;
		user.facebookId = 0L;
		ValvobexPreferences.instance.user.facebookId = 0L;
		// The null check must come first, because comparing the Long to 0 unboxes it and would
		// throw a NullPointerException on null. Twitter is chosen only when it is connected and
		// its id is non-zero.
		if (ValvobexPreferences.isConnectedToTwitter() && (ValvobexPreferences.instance.user.twitterId != null) && (ValvobexPreferences.instance.user.twitterId != 0)) {
			user.firstName = ValvobexPreferences.instance.userInfo.twitterDisplayName;
			user.lastName = "";
			user.photoUrl = ValvobexPreferences.instance.userInfo.twitterPhotoUrl;
			user.city = ValvobexPreferences.instance.userInfo.twitterLocation;
			user.gender = "";
			ValvobexPreferences.instance.user.firstName = ValvobexPreferences.instance.userInfo.twitterDisplayName;
			ValvobexPreferences.instance.user.lastName = "";
			ValvobexPreferences.instance.user.photoUrl = ValvobexPreferences.instance.userInfo.twitterPhotoUrl;
			ValvobexPreferences.instance.user.city = ValvobexPreferences.instance.userInfo.twitterLocation;
			ValvobexPreferences.instance.user.gender = "";
		} else if (ValvobexPreferences.isConnectedToEmail()) {
			// Email details are used only when both the display name and the photo url are
			// non-empty. Otherwise the request's name fields stay unset and the stored profile
			// keeps its old values.
			if (!((ValvobexPreferences.instance.userInfo.emailDisplayName == null) || (ValvobexPreferences.instance.userInfo.emailDisplayName.equals("")))
					&& !((ValvobexPreferences.instance.userInfo.emailPhotoUrl == null) || (ValvobexPreferences.instance.userInfo.emailPhotoUrl.equals("")))) {
				user.firstName = ValvobexPreferences.instance.userInfo.emailDisplayName;
				user.lastName = "";
				user.photoUrl = ValvobexPreferences.instance.userInfo.emailPhotoUrl;
				user.city = "";
				user.gender = "";
				ValvobexPreferences.instance.user.firstName = ValvobexPreferences.instance.userInfo.emailDisplayName;
				ValvobexPreferences.instance.user.lastName = "";
				ValvobexPreferences.instance.user.photoUrl = ValvobexPreferences.instance.userInfo.emailPhotoUrl;
				ValvobexPreferences.instance.user.city = "";
				ValvobexPreferences.instance.user.gender = "";
			}
		} else {
			// With no other identity only the request is blanked, and the stored user profile
			// keeps its fields.
			user.firstName = "";
			user.lastName = "";
			user.photoUrl = "";
			user.city = "";
			user.gender = "";		
		}
		
		ValvobexFacebookAgent.instance.signOut();
		ValvobexPreferences.instance.write();
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onDone() {
				// Once the server confirms the disconnect, the chosen profile is sent with no
				// listener, and the friends list and user observers are refreshed.
				new ValvobexProtocolWrapper(null).setUserData(user);
				ValvobexFriendsController.instance.updateUnfollowedFriends();
				ValvobexController.notifyUserObservers(false);
			}
		}).disconnectSocial(2);		
	}

	
	/**
	 * Unlinks Twitter in the same way as removeFacebook. The Facebook fallback restores the full
	 * profile, gender included.
	 */
	static void removeTwitter() {
		final ValvobexUser user = new ValvobexUser();
		user.appId = ValvobexPreferences.appId;
		user.userId = ValvobexPreferences.instance.userInfo.userId;
		user.twitterId = 0L;
		ValvobexPreferences.instance.user.twitterId = 0L;
		// The null check again guards the unboxing in the comparison with 0.
		if (ValvobexPreferences.isConnectedToFacebook() && (ValvobexPreferences.instance.user.facebookId != null) && (ValvobexPreferences.instance.user.facebookId != 0)) {
			user.firstName = ValvobexPreferences.instance.userInfo.facebookFirstName;
			user.lastName = ValvobexPreferences.instance.userInfo.facebookLastName;
			user.photoUrl = ValvobexPreferences.instance.userInfo.facebookPhotoUrl;
			user.city = ValvobexPreferences.instance.userInfo.facebookLocation;
			user.gender = ValvobexPreferences.instance.userInfo.facebookGender;
			ValvobexPreferences.instance.user.firstName = ValvobexPreferences.instance.userInfo.facebookFirstName;
			ValvobexPreferences.instance.user.lastName = ValvobexPreferences.instance.userInfo.facebookLastName;
			ValvobexPreferences.instance.user.photoUrl = ValvobexPreferences.instance.userInfo.facebookPhotoUrl;
			ValvobexPreferences.instance.user.city = ValvobexPreferences.instance.userInfo.facebookLocation;
			ValvobexPreferences.instance.user.gender = ValvobexPreferences.instance.userInfo.facebookGender;
		} else if (ValvobexPreferences.isConnectedToEmail()) {
			if (!((ValvobexPreferences.instance.userInfo.emailDisplayName == null) || (ValvobexPreferences.instance.userInfo.emailDisplayName.equals("")))
					&& !((ValvobexPreferences.instance.userInfo.emailPhotoUrl == null) || (ValvobexPreferences.instance.userInfo.emailPhotoUrl.equals("")))) {
				user.firstName = ValvobexPreferences.instance.userInfo.emailDisplayName;
				user.lastName = "";
				user.photoUrl = ValvobexPreferences.instance.userInfo.emailPhotoUrl;
				user.city = "";
				user.gender = "";
				ValvobexPreferences.instance.user.firstName = ValvobexPreferences.instance.userInfo.emailDisplayName;
				ValvobexPreferences.instance.user.lastName = "";
				ValvobexPreferences.instance.user.photoUrl = ValvobexPreferences.instance.userInfo.emailPhotoUrl;
				ValvobexPreferences.instance.user.city = "";
				ValvobexPreferences.instance.user.gender = "";
			}
		} else {
			user.firstName = "";
			user.lastName = "";
			user.photoUrl = "";
			user.city = "";
			user.gender = "";	
		}
		
		ValvobexTwitterAgent.instance.signOut();
		ValvobexPreferences.instance.write();
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onDone() {
				new ValvobexProtocolWrapper(null).setUserData(user);
				ValvobexFriendsController.instance.updateUnfollowedFriends();
				ValvobexController.notifyUserObservers(false);
			}
		}).disconnectSocial(3);		
	}
	
	/**
	 * Switches every cached piece of data to a new userId. Method only matters when fromSignUp is
	 * true.
	 */
	public static void resetUser(String userId, boolean fromSignUp, final int method) {
		// The message counters are cleared so that nothing counted for the previous user carries
		// over.
		ValvobexPreferences.instance.userInfo.messagesChangeNumber = 0;
		ValvobexPreferences.instance.userInfo.resetNewMessagesMap();
		ValvobexPreferences.instance.userInfo.userId = userId;
		// The new id is written before anything else is fetched.
		ValvobexPreferences.instance.write();

		if (fromSignUp) {
			// This runs before the repository is cleared and getUserData is called, so its
			// isAnonymous check still sees the user object held from before the switch.
			performSignUpTasks(method);
		}
		
		ValvobexUserRepository.instance.clear();
		ValvobexController.notifyResetStartedObservers();
		ValvobexController.instance.getUserData(true, fromSignUp);
		// The got-data flags are reset before the inbox and topics are requested again.
		ValvobexInboxController.instance.resetGotData();
		ValvobexChatroomController.instance.resetGotData();
		ValvobexInboxController.instance.getInbox(true);
		ValvobexChatroomController.instance.getTopics(true);
		ValvobexFeedController.instance.getFeed(true);
	}

	/**
	 * The target width used by scaleAndCrop. The square it returns has a side of at most this many
	 * pixels.
	 */
	public static final int THUMBNAIL_WIDTH = 200;
	public static final int THUMBNAIL_HEIGHT = 200;	
	/**
	 * A rotation of 0 returns the same Bitmap instance, and any other value creates a new filtered
	 * bitmap. Angles other than multiples of 90 enlarge the bounds to fit the turned image.
	 */
	public static Bitmap rotate(Bitmap src, int rotation) {
	    Bitmap dst = src;
	    if (rotation != 0) {
	    	Matrix m = new Matrix();
	    	m.postRotate(rotation);
	    	dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
	    }
	    return dst;
	}
	
	/**
	 * Scales to 200 pixels wide while keeping the aspect ratio, then crops the central square. For
	 * example, 400x300 scales to 200x150 and is cut to 150x150 from x=25, while 300x600 scales to
	 * 200x400 and is cut to 200x200 from y=100.
	 */
	public static Bitmap scaleAndCrop(Bitmap original) {
		// Adding 0.0 makes the division floating point, so 300/400 gives 0.75 and not 0.
		float scale = (float)(original.getHeight() + 0.0) / original.getWidth();
		int height = (int) (ValvobexSignUpUtils.THUMBNAIL_WIDTH * scale);
		// With filter false the scaling does no bilinear smoothing.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(original, ValvobexSignUpUtils.THUMBNAIL_WIDTH, height, false);
		
		Bitmap result = null; 
		// A landscape or square image keeps its full height and is centred horizontally, so its
		// side falls below 200 when the height is smaller.
		if (scaledBitmap.getWidth() >= scaledBitmap.getHeight()){
			result = Bitmap.createBitmap(scaledBitmap, scaledBitmap.getWidth()/2 - scaledBitmap.getHeight()/2, 0, scaledBitmap.getHeight(), scaledBitmap.getHeight());
		} else {
			result = Bitmap.createBitmap(scaledBitmap, 0, scaledBitmap.getHeight()/2 - scaledBitmap.getWidth()/2, scaledBitmap.getWidth(), scaledBitmap.getWidth());
		}

		return result;
	}

	/**
	 * This logs in with a network identity. As in signUp, socialId carries the Twitter id when
	 * the method is 3. The login broadcast follows resetUser, so the userId it includes is the one
	 * just stored.
	 */
	public static void login(final int method, final long socialId, final String firstName, final String lastName, 
			final String gender, final String city, final String photoUrl, final ValvobexSignUpListener listener) {
		// The details are stored as in signUp, but the request itself carries only the social id
		// and the method.
		if (method == 2) {
			ValvobexPreferences.instance.userInfo.facebookId = socialId;
			ValvobexPreferences.instance.userInfo.facebookFirstName = firstName;
			ValvobexPreferences.instance.userInfo.facebookLastName = lastName;
			ValvobexPreferences.instance.userInfo.facebookPhotoUrl = photoUrl;
			ValvobexPreferences.instance.userInfo.facebookGender = gender;
			ValvobexPreferences.instance.userInfo.facebookLocation = city;
			ValvobexPreferences.instance.userInfo.useNetwork = ValvobexSocialNetworkUser.Network.FACEBOOK.ordinal();
		} else if (method == 3) {
			ValvobexPreferences.instance.userInfo.twitterId = socialId;
			ValvobexPreferences.instance.userInfo.twitterDisplayName = firstName;
			ValvobexPreferences.instance.userInfo.twitterPhotoUrl = photoUrl;
			ValvobexPreferences.instance.userInfo.twitterLocation = city;
			ValvobexPreferences.instance.userInfo.useNetwork = ValvobexSocialNetworkUser.Network.TWITTER.ordinal();
		}
		ValvobexPreferences.instance.write();
		
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onUserCreated(String userId) {
				// fromSignUp is false, so logging in never posts the joined feed.
				ValvobexSignUpUtils.resetUser(userId, false, method);
				listener.onSuccess(userId);
				ValvobexSignUpUtils.sendLoginBroadcast(true, method, "" + socialId);
			}

			@Override
			public void onError(String errorMessage) {
				listener.onError(errorMessage);
			}		
		}).login(socialId, method);
	}	
	
	/**
	 * Logs in with the network id saved earlier in userInfo. Any method other than 2 or 3 sends 0.
	 */
	public static void loginWithKnownDetails(final int method, final ValvobexSignUpListener listener) {
		// Declared final and assigned once in each branch, so the anonymous listener below can
		// capture it.
		final long socialId;
		if (method == 2) {
			socialId = ValvobexPreferences.instance.userInfo.facebookId;
		} else if(method == 3) {
			socialId = ValvobexPreferences.instance.userInfo.twitterId;
		} else {
			socialId = 0; 
		}
		
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onUserCreated(String userId) {
				ValvobexSignUpUtils.resetUser(userId, false, method);
				listener.onSuccess(userId);
				ValvobexSignUpUtils.sendLoginBroadcast(true, method, "" + socialId);
			}
			@Override
			public void onError(String errorMessage) {
				listener.onError(errorMessage);
			}		
		}).login(socialId, method);
	}	
	
	/**
	 * Creates an account from a network identity. Apart from the server call and its success path
	 * it matches connectSocial, storing the details locally before the request.
	 */
	public static void signUp(final int method, final long socialId, final String firstName, final String lastName, 
			final String gender, final String city, final String photoUrl, final ValvobexSignUpListener listener) {
		final ValvobexUser user = new ValvobexUser();
		user.appId = ValvobexPreferences.appId;
		if (method == 3) {
			user.twitterId = socialId;
		} else {
			user.facebookId = socialId;
		}
		user.firstName = firstName;
		user.lastName = lastName;
		user.gender = gender;
		user.city = city;
		user.photoUrl = photoUrl;
		if (method == 2) {
			ValvobexPreferences.instance.userInfo.facebookId = socialId;
			ValvobexPreferences.instance.userInfo.facebookFirstName = firstName;
			ValvobexPreferences.instance.userInfo.facebookLastName = lastName;
			ValvobexPreferences.instance.userInfo.facebookPhotoUrl = photoUrl;
			ValvobexPreferences.instance.userInfo.facebookGender = gender;
			ValvobexPreferences.instance.userInfo.facebookLocation = city;
			ValvobexPreferences.instance.userInfo.useNetwork = ValvobexSocialNetworkUser.Network.FACEBOOK.ordinal();
		} else if (method == 3) {
			ValvobexPreferences.instance.userInfo.twitterId = socialId;
			ValvobexPreferences.instance.userInfo.twitterDisplayName = firstName;
			ValvobexPreferences.instance.userInfo.twitterPhotoUrl = photoUrl;
			ValvobexPreferences.instance.userInfo.twitterLocation = city;
			ValvobexPreferences.instance.userInfo.useNetwork = ValvobexSocialNetworkUser.Network.TWITTER.ordinal();
		}
		ValvobexPreferences.instance.write();
		
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onUserCreated(String userId) {
				// fromSignUp is true, so performSignUpTasks may post the joined feed and copies
				// the network id into the profile.
				ValvobexSignUpUtils.resetUser(userId, true, method);
				listener.onSuccess(userId);
				ValvobexSignUpUtils.sendLoginBroadcast(true, method, "" + socialId);
			}
			@Override
			public void onError(String errorMessage) {
				listener.onError(errorMessage);
			}		
		}).signUp(socialId, method, user);
	}
	
	/**
	 * Signs up using the details saved earlier in userInfo. Any method other than 2 or 3 sends 0
	 * with an empty request profile.
	 */
	public static void signUpWithKnownDetails(final int method, final ValvobexSignUpListener listener) {
		final ValvobexUser user = new ValvobexUser();
		user.appId = ValvobexPreferences.appId;
		long socialId = 0;
		if (method == 2) {
			user.facebookId = ValvobexPreferences.instance.userInfo.facebookId;
			user.firstName = ValvobexPreferences.instance.userInfo.facebookFirstName;
			user.lastName = ValvobexPreferences.instance.userInfo.facebookLastName;
			user.gender = ValvobexPreferences.instance.userInfo.facebookGender;
			user.city = ValvobexPreferences.instance.userInfo.facebookLocation;
			user.photoUrl = ValvobexPreferences.instance.userInfo.facebookPhotoUrl;
			socialId = ValvobexPreferences.instance.userInfo.facebookId;
		} else if (method == 3) {
			user.twitterId = ValvobexPreferences.instance.userInfo.twitterId;
			user.firstName = ValvobexPreferences.instance.userInfo.twitterDisplayName;
			user.city = ValvobexPreferences.instance.userInfo.twitterLocation;
			user.photoUrl = ValvobexPreferences.instance.userInfo.twitterPhotoUrl;
			socialId = ValvobexPreferences.instance.userInfo.twitterId;
		}
		
		// socialId is reassigned above, so the listener captures this final copy instead.
		final long extractSocialId = socialId;
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onUserCreated(String userId) {
				ValvobexSignUpUtils.resetUser(userId, true, method);
				listener.onSuccess(userId);
				ValvobexSignUpUtils.sendLoginBroadcast(true, method, "" + extractSocialId);
			}
			@Override
			public void onError(String errorMessage) {
				listener.onError(errorMessage);
			}		
		}).signUp(socialId, method, user);
	}	
	
	/**
	 * Email login stores nothing before the request. The broadcast uses code 1 and the email as
	 * the account id.
	 */
	public static void login(final String email, final String password, final ValvobexSignUpListener listener) {
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onUserCreated(String userId) {
				ValvobexSignUpUtils.resetUser(userId, false, 1);
				listener.onSuccess(userId);
				ValvobexSignUpUtils.sendLoginBroadcast(true, 1, email);
			}

			@Override
			public void onError(String errorMessage) {
				listener.onError(errorMessage);
			}		
		}).login(email, password);
	}
	
	/**
	 * The display name and photo url saved here are the fallback profile that removeFacebook and
	 * removeTwitter use for email accounts.
	 */
	public static void signUp(final String email, final String password, final String display_name, final String url, final ValvobexSignUpListener listener) {
		final ValvobexUser user = new ValvobexUser();
		user.appId = ValvobexPreferences.appId;
		user.firstName = display_name;
		user.photoUrl = url;
		ValvobexPreferences.instance.userInfo.emailDisplayName = display_name;
		ValvobexPreferences.instance.userInfo.emailPhotoUrl = url;

		ValvobexPreferences.instance.write();
		
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onUserCreated(String userId) {
				// Sign-up with code 1 runs performSignUpTasks, which touches neither network id.
				ValvobexSignUpUtils.resetUser(userId, true, 1);
				listener.onSuccess(userId);
				ValvobexSignUpUtils.sendLoginBroadcast(true, 1, email);
			}
			@Override
			public void onError(String errorMessage) {
				listener.onError(errorMessage);
			}		
		}).signUp(email, password, user);
	}
	
	/**
	 * Signs out fully on the server and then falls back to an identity keyed by the device id.
	 */
	static void signOut(final Activity activity) {
		// The progress view is shown only when the current layout has it.
		View view = activity.findViewById(ValvobexResources.getResourceId("id/valvobexProgress"));
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
		
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onDone() {
				// The device id becomes the userId, and the broadcast reports a logout with method
				// -1, which sendLoginBroadcast maps to a null method name.
				ValvobexSignUpUtils.resetUser(ValvobexPreferences.instance.userInfo.deviceId, false, 0);
				ValvobexSignUpUtils.sendLoginBroadcast(false, -1, null);
			}
			@Override
			public void onError(String errorMessage) {
				// USER_NOT_FOUND is handled like a completed sign-out, while for any other error
				// nothing is reset or broadcast.
				if (errorMessage != null && errorMessage.equals("USER_NOT_FOUND")) {
					ValvobexSignUpUtils.resetUser(ValvobexPreferences.instance.userInfo.deviceId, false, 0);
					ValvobexSignUpUtils.sendLoginBroadcast(false, -1, null);
				}
			}		
		}).signOut();		
	}
	
	/**
	 * Asks for confirmation, then either unlinks one network or signs out fully, depending on
	 * which other identities remain.
	 */
	public static void signOut(final Activity activity, final int method) {
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button acts, so cancelling changes nothing.
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					// With an email login in place, dropping a network only unlinks it, while
					// method 1 signs out completely.
					if (ValvobexPreferences.isConnectedToEmail()) {
						if (method == 3) {
							ValvobexSignUpUtils.removeTwitter();
						} else if(method == 2) {
							ValvobexSignUpUtils.removeFacebook();
						} else if(method == 1) {
							signOut(activity);
						}
					} else if (method == 3) {
						if (ValvobexPreferences.isUserConnectedToFacebook()) {
							ValvobexSignUpUtils.removeTwitter();
						} else {
							signOut(activity);
						}
					} else if (method == 2) {
						if (ValvobexPreferences.isUserConnectedToTwitter()) {
							ValvobexSignUpUtils.removeFacebook();
						} else {
							signOut(activity);
						}
					}
					break;
				}
			}
		};
		
		// Stays empty for method 1, so the message is formatted with an empty network name.
		String socialName = "";
		if (method == 2) {
			socialName = "Facebook";
		} else if (method == 3) {
			socialName = "Twitter";
		}
		
		ValvobexDisplayUtils.displayYesNoDialog(
				activity, 
				activity.getString(ValvobexResources.getResourceId("string/valvobex_text_sign_out_title")), 
				String.format(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_social_network_sign_out_message")), socialName), 
				activity.getString(ValvobexResources.getResourceId("string/valvobex_text_confirm_yes_button")), 
				activity.getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_button")), 
				positiveListener);				
	}

	/**
	 * Announces a login or logout to receivers inside this app.
	 */
	public static void sendLoginBroadcast(boolean isConnected, int method, String accountId) {
		// It is sent only when the stored user has a non-empty userId and the controller has a
		// context, and otherwise it is dropped silently.
		if ((ValvobexPreferences.instance.user != null) && (ValvobexPreferences.instance.user.userId != null) && !ValvobexPreferences.instance.user.userId .equals("") && (ValvobexController.instance.context != null)) { 
			String methodName = null;
			if (method == 1) {
				methodName = "Email";
			} else if (method == 2) {
				methodName = "Facebook";
			} else if (method == 3) {
				methodName = "Twitter";
			}
			
			Intent intent = new Intent();
			intent.setAction("com.valvobex.LoginBroadcast");
			// Setting the package limits delivery to components of this app's own package.
			intent.setPackage(ValvobexController.instance.context.getPackageName());
			intent.putExtra("isLogin", isConnected);
			// Any method other than 1, 2 or 3 puts a null method name into the extra.
			intent.putExtra("method", methodName);
			intent.putExtra("accountId", accountId);
			intent.putExtra("userId", ValvobexPreferences.instance.user.userId);
			ValvobexController.instance.context.sendBroadcast(intent);
		}
	}	

	/**
	 * Opens a chooser for a gallery image, with every camera app added as an extra option. The
	 * result comes back under VALVOBEX_PHOTO_CHOOSER_REQUEST_CODE for getPhotoFromIntent to
	 * handle.
	 */
	public static void openImageIntent(final Activity activity) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		
		// Offer every camera app as an extra choice next to the gallery picker
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		final Intent dummyIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Returns one entry for each activity that can take a picture, and may return none.
		List<ResolveInfo> resInfos = activity.getPackageManager().queryIntentActivities(dummyIntent, 0);
		for (ResolveInfo resInfo : resInfos) {
			String packageName = resInfo.activityInfo.packageName;
			Intent targetedIntent = new Intent(dummyIntent);
			// Each entry becomes an explicit intent aimed at that single activity.
			targetedIntent.setComponent(new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
			targetedIntent.setPackage(packageName);

			targetedShareIntents.add(targetedIntent); 
		}

		intent = Intent.createChooser(intent, "Select Source");
		// The camera intents are added as extra initial choices alongside the apps that handle the
		// image content request.
		intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
		
		activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_PHOTO_CHOOSER_REQUEST_CODE);
	}
}
