package com.valvobex.features;

import static org.junit.Assert.assertTrue;

import com.belriria.winningsportspicks.Host;
import com.belriria.winningsportspicks.MainMenu;
import com.valvobex.OtherClient;
import com.valvobex.api.ValvobexUser;
import com.valvobex.features.profile.ValvobexSignUpListener;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.utils.ValvobexSignUpUtils;
import com.valvobex.utils.ValvobexUtils;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** This device's user for the social screens' tests: a new install, anonymous or signed up by email through the SDK. */
public final class SocialUsers {
	private SocialUsers() {
	}

	/** Starts the app on a new install and waits for the SDK's anonymous user. */
	public static MainMenu start() throws Exception {
		Host.newInstall();
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		// The user must be anonymous and carry the id this install saved in userInfo.
		until("the anonymous user", () -> me() != null && me().isAnonymous() && me().userId.equals(ValvobexPreferences.instance.userInfo.userId));
		return menu;
	}

	/** Starts the app, then signs this device's user up by email as the sign-up screen does. */
	public static MainMenu startSignedUp(final String name) throws Exception {
		MainMenu menu = start();
		final boolean[] done = new boolean[1];
		// The password is passed as the MD5 of "secret".
		ValvobexSignUpUtils.signUp(name + "@example.com", ValvobexUtils.getMd5("secret"), name, null, new ValvobexSignUpListener() {
			@Override
			public void onSuccess(String response) {
				done[0] = true;
			}

			@Override
			public void onError(String response) {
			}
		});
		// The wait needs both the callback and the stored user carrying the new name.
		until("signed up as " + name, () -> done[0] && me() != null && name.equals(me().firstName));
		return menu;
	}

	public static void until(String what, BooleanSupplier condition) throws Exception {
		// Every wait here has a limit of 10 s.
		assertTrue(what, Host.settleUntil(condition, 10000));
	}

	public static ValvobexUser me() {
		return ValvobexPreferences.instance.user;
	}

	/** Another device's user, signed up by email; returns the user id. */
	public static String other(String name) throws Exception {
		return OtherClient.signUp(1, name + "@example.com", name, "");
	}
}
