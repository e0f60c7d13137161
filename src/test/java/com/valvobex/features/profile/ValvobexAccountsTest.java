/*
 * Robolectric tests of the account flows a user reaches from the sidebar: sign-up with a photo,
 * refused sign-ups, login, password change and reset, sign-out, name and photo edits, and the
 * profile bio. Each test begins on a fresh install whose anonymous user has loaded, with the main
 * menu built and its sidebar panel open. Clicks start screens that next takes from the starting
 * activity's shadow and builds. Results are checked both in ValvobexPreferences and against the
 * server itself, reached by plain HTTP through call. otherAccount creates accounts as a second
 * device would, and signUp signs this device up without going through the form.
 */
package com.valvobex.features.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belriria.winningsportspicks.Host;
import com.belriria.winningsportspicks.MainMenu;
import com.valvobex.Valvobex;
import com.valvobex.controller.ValvobexController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.panel.ValvobexPanel;
import com.valvobex.utils.ValvobexSignUpUtils;
import com.valvobex.utils.ValvobexUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

/** Accounts through the sidebar and the profile screens, against the SDK server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ValvobexAccountsTest {
	/**
	 * Built in setup; every screen in a test is started from this menu or from a screen it opened.
	 */
	MainMenu menu;
	/**
	 * The sidebar panel found in the menu's view tree, opened in setup and used for the first
	 * click of most tests.
	 */
	ValvobexPanel panel;

	@Before
	public void freshDevice() throws Exception {
		Host.start();
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferencesFile", 0).edit().putBoolean("termsAgreedTo", true).commit();
		// A new install: the SDK starts from its empty preferences and creates a new anonymous user.
		Host.newInstall();
		menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		// Waits up to 10 s for the new anonymous user to have an id and for application data to
		// arrive, taken here as changeNumber rising above 0.
		assertTrue(Host.settleUntil(() -> ValvobexPreferences.instance.user.userId != null
				&& ValvobexPreferences.instance.applicationData.changeNumber > 0, 10000));
		// The panel is found by a search from the decor view; after openSidebar, the 400 ms settle
		// lets it open before the first click.
		panel = panel(menu.getWindow().getDecorView());
		panel.openSidebar();
		Host.settle(400);
	}

	static int id(String name) {
		return ValvobexResources.getResourceId("id/" + name);
	}

	/**
	 * Depth-first search that returns the first ValvobexPanel it meets, or null; the loop
	 * condition re-checks instanceof, so a leaf view skips the loop.
	 */
	static ValvobexPanel panel(View v) {
		if (v instanceof ValvobexPanel) {
			return (ValvobexPanel) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ValvobexPanel p = panel(((ViewGroup) v).getChildAt(i));
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	/** The screen that the activity started last, created and shown. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Consumes the most recently queued started intent and checks that it targets the expected
		// class before building the screen.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return (T) Robolectric.buildActivity(type, i).setup().get();
	}

	/** The signed-in user's change-password screen: the sidebar's name, settings, then change password. */
	ValvobexChangePasswordActivity openChangePassword() {
		// Tapping the sidebar name shows the profile entries, and profile settings starts the
		// settings screen, whose change-password button starts the target screen.
		panel.findViewById(id("valvobexPanelUserName")).performClick();
		panel.findViewById(id("valvobexPanelProfileSettings")).performClick();
		ValvobexSignUpSettingsActivity settings = next(menu, ValvobexSignUpSettingsActivity.class);
		settings.findViewById(id("valvobexChangePassword")).performClick();
		return next(settings, ValvobexChangePasswordActivity.class);
	}

	/** The root screen opens the form at once when no social network is enabled, else its button does. */
	static <T extends Activity> T form(Activity root, String button, Class<T> type) {
		// peekNextStartedActivity does not consume the intent: if the root already started the
		// form, no click is needed, and next then takes that intent either way.
		if (shadowOf(root).peekNextStartedActivity() == null) {
			root.findViewById(id(button)).performClick();
		}
		return next(root, type);
	}

	static void type(Activity a, String field, String text) {
		((EditText) a.findViewById(id(field))).setText(text);
	}

	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when no dialog was shown or the latest one is dismissed; otherwise the message text
		// of the yes/no dialog.
		return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(id("valvobexYesNoString"))).getText().toString();
	}

	static void choosePhoto(Activity a) throws Exception {
		a.findViewById(id("valvobexImage")).performClick();
		// Clicking the photo starts a chooser; the test answers it as a camera app would, then
		// settles 1500 ms so the photo can be processed and uploaded.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// A camera app answers with a small bitmap in the "data" extra.
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(300, 240, Bitmap.Config.ARGB_8888)));
		Host.settle(1500);
	}

	static JSONObject call(String command, String... pairs) throws Exception {
		// The server address is followed directly by the command name, then appId and alternating
		// key/value pairs, with values URL-encoded; for example call("signOut", "deviceId", "d1")
		// appends "signOut&appId=…&deviceId=d1". An odd number of pairs throws
		// ArrayIndexOutOfBoundsException.
		StringBuilder url = new StringBuilder(Host.servers.serverAddress()).append(command).append("&appId=").append(ValvobexPreferences.appId);
		for (int i = 0; i < pairs.length; i += 2) {
			url.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		// Proxy.NO_PROXY sends the request straight to the test server whatever proxy the JVM is
		// set up with; the stream is closed by try-with-resources once the JSON body is parsed.
		try (InputStream in = new URL(url.toString()).openConnection(Proxy.NO_PROXY).getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** An account made on another device, as that device's client would. */
	static String otherAccount(String name, String password) throws Exception {
		// A new server user whose id serves as the other device's deviceId.
		String device = call("createUser").getString("userId");
		String email = name.toLowerCase() + System.nanoTime() + "@example.com";
		// Method "1" with an e-mail value, and the password hashed with getMd5 as the app hashes
		// it, so this device's login form can use the plain password; signing the other device out
		// afterwards leaves only the account behind.
		call("signUp", "deviceId", device, "method", "1", "value", email, "password", ValvobexUtils.getMd5(password), "firstName", name);
		call("signOut", "deviceId", device);
		return email;
	}

	/** Signs this device up by email, as the sign-up screen does once its form is filled. */
	void signUp(String name) throws Exception {
		// The result arrives only through the listener, which ignores it; success is instead
		// detected by polling isLoggedIn for up to 5 s, then a 500 ms settle lets the UI update.
		ValvobexSignUpUtils.signUp(name.toLowerCase() + System.nanoTime() + "@example.com", ValvobexUtils.getMd5("secret"), name, null,
				new ValvobexSignUpListener() {
					public void onSuccess(String response) {
					}

					public void onError(String errorMessage) {
					}
				});
		assertTrue(Host.settleUntil(() -> Valvobex.isLoggedIn(), 5000));
		Host.settle(500);
	}

	@Test
	public void signingUpWithEmailAndPhotoCreatesTheAccountAndTheSidebarShowsTheName() throws Exception {
		// Kept so the test can show that sign-up gives the device a new user id rather than
		// reusing the anonymous one.
		String anonymous = ValvobexPreferences.instance.userInfo.userId;
		panel.findViewById(id("valvobexSignUp")).performClick();
		ValvobexSignUpActivity form = form(next(menu, ValvobexSignUpRootActivity.class), "valvobexSignUp", ValvobexSignUpActivity.class);
		choosePhoto(form);
		type(form, "valvobexUserName", "Dana");
		type(form, "valvobexEmail", "dana" + System.nanoTime() + "@example.com");
		type(form, "valvobexPassword", "secret");
		form.findViewById(id("valvobexTitleDone")).performClick();
		// The form finishing alone could happen before the preferences update, so the first name
		// must also have become "Dana".
		assertTrue(Host.settleUntil(() -> form.isFinishing() && "Dana".equals(ValvobexPreferences.instance.user.firstName), 5000));
		Host.settle(300);

		assertTrue(Valvobex.isLoggedIn());
		assertFalse(anonymous.equals(ValvobexPreferences.instance.userInfo.userId));
		assertEquals(View.VISIBLE, panel.findViewById(id("valvobexPanelSignedUser")).getVisibility());
		assertEquals("Dana", ((TextView) panel.findViewById(id("valvobexPanelUserName"))).getText().toString());
		// The chosen photo was uploaded and is the account's photo, served back at its URL.
		String photo = ValvobexPreferences.instance.user.photoUrl;
		// The form's uploaded photo URL must be the account's photo, and that URL must answer 200
		// with a non-empty body.
		assertEquals(form.photoUrl, photo);
		HttpURLConnection c = (HttpURLConnection) new URL(photo).openConnection(Proxy.NO_PROXY);
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getInputStream().readAllBytes().length > 0);
		// The first sign-up posts that the user joined.
		JSONObject joined = call("getFeed2", "userId", ValvobexPreferences.instance.userInfo.userId).getJSONArray("messages").getJSONObject(0);
		assertEquals(2, joined.getInt("messageType"));
	}

	@Test
	public void aPickedFileThatIsNoImageLeavesTheFormWithoutAPhoto() throws Exception {
		// Robolectric decodes what a device can't, unless told not to
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		panel.findViewById(id("valvobexSignUp")).performClick();
		ValvobexSignUpActivity form = form(next(menu, ValvobexSignUpRootActivity.class), "valvobexSignUp", ValvobexSignUpActivity.class);
		form.findViewById(id("valvobexImage")).performClick();
		// a gallery app answers with a picked file that is no image
		File notAnImage = File.createTempFile("photo", ".jpg");
		Files.write(notAnImage.toPath(), "not an image".getBytes("UTF-8"));
		// The picked Uri is given a cursor row whose DATA column is the temp file's path and whose
		// orientation is 0, so a query of that Uri through the form's resolver returns the
		// non-image file.
		Uri picked = Uri.parse("content://com.example.gallery/images/7");
		RoboCursor rows = new RoboCursor();
		rows.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION));
		rows.setResults(new Object[][] {{notAnImage.getPath(), 0}});
		shadowOf(form.getContentResolver()).setCursor(picked, rows);
		// The result answers the intent started by the image click, as a gallery app would.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
		Host.settle(500);
		assertNull(form.photoUrl);
		// With no photo, the second progress view must be hidden again, so a failed decode still
		// ends the loading state.
		assertEquals(View.GONE, form.findViewById(id("valvobexProgress2")).getVisibility());
	}

	@Test
	public void signUpIsRefusedWithAnEmptyFieldOrATakenEmail() throws Exception {
		panel.findViewById(id("valvobexSignUp")).performClick();
		ValvobexSignUpActivity form = form(next(menu, ValvobexSignUpRootActivity.class), "valvobexSignUp", ValvobexSignUpActivity.class);
		choosePhoto(form);
		type(form, "valvobexUserName", "Eli");
		// The e-mail belongs to an existing account, but the password is left empty, so the first
		// submit stops at the mandatory-field check; once a password is typed, the server refuses
		// the taken e-mail.
		type(form, "valvobexEmail", otherAccount("Eve", "pw"));
		form.findViewById(id("valvobexTitleDone")).performClick();
		Host.settle(500);
		assertEquals("All values are mandatory", dialogText());

		ShadowDialog.getLatestDialog().dismiss();
		type(form, "valvobexPassword", "secret");
		form.findViewById(id("valvobexTitleDone")).performClick();
		assertTrue(Host.settleUntil(() -> "This email is already taken".equals(dialogText()), 5000));
		// Both refusals leave the form open and the device anonymous.
		assertFalse(form.isFinishing());
		assertFalse(Valvobex.isLoggedIn());
	}

	@Test
	public void loginWithAWrongPasswordFailsAndWithTheRightOneSignsIn() throws Exception {
		// Made on another device, so this device can only reach it by logging in.
		String email = otherAccount("Fay", "right");
		panel.findViewById(id("valvobexLogin")).performClick();
		ValvobexLoginActivity login = form(next(menu, ValvobexLoginRootActivity.class), "valvobexLogin", ValvobexLoginActivity.class);
		type(login, "valvobexEmail", email);
		type(login, "valvobexPassword", "wrong");
		login.findViewById(id("valvobexTitleDone")).performClick();
		assertTrue(Host.settleUntil(() -> "Unknown user or wrong password".equals(dialogText()), 5000));
		assertFalse(Valvobex.isLoggedIn());

		type(login, "valvobexPassword", "right");
		login.findViewById(id("valvobexTitleDone")).performClick();
		assertTrue(Host.settleUntil(() -> login.isFinishing() && Valvobex.isLoggedIn(), 5000));
		assertEquals("Fay", ValvobexPreferences.instance.user.firstName);
		assertEquals(email, ValvobexPreferences.instance.user.email);
	}

	@Test
	public void forgotPasswordSendsANewOneAndAChangedPasswordLogsIn() throws Exception {
		signUp("Gil");
		String email = ValvobexPreferences.instance.user.email;
		ValvobexChangePasswordActivity change = openChangePassword();
		// The change screen's field with id valvobexEmail receives the new password.
		type(change, "valvobexEmail", "newer");
		change.findViewById(id("valvobexTitleDone")).performClick();
		assertTrue(Host.settleUntil(change::isFinishing, 5000));
		// A fresh device id logs in as a second device: the old password must give USER_NOT_FOUND,
		// and the new one must return this user's id.
		String device = call("createUser").getString("userId");
		assertEquals("USER_NOT_FOUND", call("login", "deviceId", device, "method", "1", "value", email, "password", ValvobexUtils.getMd5("secret")).optString("error"));
		assertEquals(ValvobexPreferences.instance.userInfo.userId,
				call("login", "deviceId", device, "method", "1", "value", email, "password", ValvobexUtils.getMd5("newer")).getString("userId"));

		// Built straight from its class with no intent, since only its form is under test.
		ValvobexForgotPasswordActivity forgot = Robolectric.buildActivity(ValvobexForgotPasswordActivity.class).setup().get();
		type(forgot, "valvobexEmail", email);
		forgot.findViewById(id("valvobexTitleDone")).performClick();
		assertTrue(Host.settleUntil(() -> ("A new password was sent to " + email).equals(dialogText()), 5000));
		// The server's event log records the request as "forgotPassword|" followed by the e-mail.
		assertTrue(Host.servers.sdk.events().contains("forgotPassword|" + email));
	}

	@Test
	public void anEmptyNewPasswordIsRefusedAndTheOldOneStays() throws Exception {
		signUp("Kim");
		String email = ValvobexPreferences.instance.user.email;
		ValvobexChangePasswordActivity change = openChangePassword();
		change.findViewById(id("valvobexTitleDone")).performClick();
		Host.settle(1000);
		assertEquals("All values are mandatory", dialogText());
		assertFalse(change.isFinishing());
		String device = call("createUser").getString("userId");
		// optString gives "" when there is no userId, so a failed login fails the assertion
		// instead of throwing.
		assertEquals(ValvobexPreferences.instance.userInfo.userId,
				call("login", "deviceId", device, "method", "1", "value", email, "password", ValvobexUtils.getMd5("secret")).optString("userId"));
	}

	@Test
	public void signingOutFromTheSettingsReturnsToAnAnonymousUser() throws Exception {
		signUp("Hal");
		panel.findViewById(id("valvobexPanelUserName")).performClick();
		panel.findViewById(id("valvobexPanelProfileSettings")).performClick();
		ValvobexSignUpSettingsActivity settings = next(menu, ValvobexSignUpSettingsActivity.class);
		settings.findViewById(id("valvobexPanelProfileEmailSignOut")).performClick();
		// Sign-out asks for confirmation in a yes/no dialog; "yes" is clicked to go ahead.
		ShadowDialog.getLatestDialog().findViewById(id("valvobexYesNoYes")).performClick();
		assertTrue(Host.settleUntil(() -> !Valvobex.isLoggedIn() && settings.isFinishing(), 5000));
		Host.settle(300);
		// After sign-out the device is anonymous again, which shows here as a userId equal to the
		// deviceId.
		assertEquals(ValvobexPreferences.instance.userInfo.deviceId, ValvobexPreferences.instance.userInfo.userId);
		assertEquals(View.VISIBLE, panel.findViewById(id("valvobexPanelUnsignedUser")).getVisibility());
		assertEquals(View.GONE, panel.findViewById(id("valvobexPanelSignedUser")).getVisibility());
	}

	@Test
	public void settingsChangeTheNameAndThePhoto() throws Exception {
		signUp("Ida");
		String before = ValvobexPreferences.instance.user.photoUrl;
		panel.findViewById(id("valvobexPanelUserName")).performClick();
		panel.findViewById(id("valvobexPanelProfileSettings")).performClick();
		ValvobexSignUpSettingsActivity settings = next(menu, ValvobexSignUpSettingsActivity.class);
		choosePhoto(settings);
		type(settings, "valvobexUserName", "Ida Rose");
		settings.findViewById(id("valvobexTitleDone")).performClick();
		assertTrue(Host.settleUntil(settings::isFinishing, 5000));
		Host.settle(300);
		// The panel shows "Ida Rose" as the first name plus an initial, "Ida R.".
		assertEquals("Ida R.", ((TextView) panel.findViewById(id("valvobexPanelUserName"))).getText().toString());
		String photo = settings.photoUrl;
		assertFalse(photo.equals(before));
		// The server keeps both: a fresh read of the user gives them back.
		ValvobexPreferences.instance.user.photoUrl = null;
		ValvobexController.instance.getUserData(false, false);
		assertTrue(Host.settleUntil(() -> photo.equals(ValvobexPreferences.instance.user.photoUrl), 5000));
		assertEquals("Ida Rose", ValvobexPreferences.instance.user.firstName);
	}

	@Test
	public void aNewBioShowsInMyProfile() throws Exception {
		signUp("Jo");
		panel.findViewById(id("valvobexPanelProfileBioEdit")).performClick();
		ValvobexProfileEditBio edit = next(menu, ValvobexProfileEditBio.class);
		type(edit, "valvobexBioEditText", "Picks every Sunday");
		edit.findViewById(id("valvobexDone")).performClick();
		assertTrue(Host.settleUntil(edit::isFinishing, 5000));
		// Cleared for the same reason as the photo above: the bio must come back from the server's
		// copy.
		ValvobexPreferences.instance.user.customString1 = null;
		ValvobexController.instance.getUserData(false, false);
		assertTrue(Host.settleUntil(() -> "Picks every Sunday".equals(ValvobexPreferences.instance.user.customString1), 5000));

		Valvobex.openMyProfile(menu);
		// The short settle lets openMyProfile start its screen before next reads the intent.
		Host.settle(200);
		ValvobexMyProfileActivity profile = next(menu, ValvobexMyProfileActivity.class);
		assertEquals("Picks every Sunday", ((TextView) profile.findViewById(id("valvobexPanelProfileBio"))).getText().toString());
		assertEquals("Jo", ((TextView) profile.findViewById(id("valvobexPanelUserName"))).getText().toString());
	}
}
