// Stand-in for the Facebook SDK 3.x Session: a session of the stand-in sign-in service.
// A login opens it for the account named "login" in the stand-in account list (see
// StandInAccounts); its token is kept in the app's shared preferences so that
// openActiveSessionFromCache finds it again, as the SDK's token cache does.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import org.json.JSONObject;

public class Session {
	private static final String CACHE = "com.facebook.stand-in.session";
	private static Session activeSession;

	private final Context context;
	private SessionState state = SessionState.CREATED;
	AccessToken token;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The id is ignored here, unlike the SDK.
		 */
		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session(context);
		}
	}

	public static class OpenRequest {
		StatusCallback callback;

		/**
		 * The activity is ignored, as are audience, permissions and login behaviour below; only
		 * the callback is kept.
		 */
		public OpenRequest(Activity activity) {
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public Session(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Opens and makes active a session from the cached token; null when none is cached. */
	public static Session openActiveSessionFromCache(Context context) {
		String cached = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).getString("token", null);
		if (cached == null) {
			return null;
		}
		Session session = new Session(context);
		session.token = AccessToken.createFromExistingAccessToken(cached, null, null, null, null);
		session.state = SessionState.OPENED;
		setActiveSession(session);
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	/** Signs in the stand-in login account; the callback hears the outcome on the main thread. */
	public void openForRead(final OpenRequest request) {
		state = SessionState.OPENING;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Exception error = null;
				try {
					JSONObject data = StandInAccounts.load();
					String login = data.getString("login");
					if (StandInAccounts.find(data, login) == null) {
						throw new FacebookException("No stand-in account " + login);
					}
					open(AccessToken.createFromExistingAccessToken(StandInAccounts.TOKEN_PREFIX + login, null, null, null, null), null);
				} catch (Exception e) {
					error = e;
					state = SessionState.CLOSED_LOGIN_FAILED;
				}
				if (request.callback != null) {
					request.callback.call(Session.this, state, error);
				}
			}
		});
	}

	public void open(AccessToken accessToken, StatusCallback callback) {
		token = accessToken;
		state = SessionState.OPENED;
		context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit().putString("token", token.token).commit();
		if (callback != null) {
			callback.call(this, state, null);
		}
	}

	/** No login activity is started here, so there is no result to take. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		token = null;
		state = SessionState.CLOSED;
		context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit().remove("token").commit();
	}
}
