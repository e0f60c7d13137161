// Stand-in for the Kiip SDK's Kiip: the stand-in rewards service. Sessions start and end and
// moments are saved; every answer comes on the main thread with no reward (a null Poptart).
package me.kiip.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Kiip {
	private static Kiip instance;

	private boolean inSession;
	private final List<String> moments = new ArrayList<String>();

	public interface Callback {
		void onFinished(Kiip kiip, Poptart poptart);

		void onFailed(Kiip kiip, Exception exception);
	}

	private Kiip() {
	}

	public static Kiip init(Application application, String appKey, String appSecret) {
		return new Kiip();
	}

	public static Kiip getInstance() {
		return instance;
	}

	public static void setInstance(Kiip kiip) {
		instance = kiip;
	}

	public void startSession(Callback callback) {
		inSession = true;
		answer(callback);
	}

	public void endSession(Callback callback) {
		inSession = false;
		answer(callback);
	}

	public void saveMoment(String momentId, Callback callback) {
		moments.add(momentId);
		answer(callback);
	}

	private void answer(final Callback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (callback != null) {
					callback.onFinished(Kiip.this, null);
				}
			}
		});
	}
}
