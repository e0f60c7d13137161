package com.belriria.winningsportspicks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.StandInBillingService;

import com.valvobex.controller.ValvobexHelper;
import com.valvobex.service.ValvobexService;
import com.valvobex.utils.ValvobexHttpFetcher;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.StubServers;

/**
 * The host's part, for tests and the launcher: starts the replacements in stubs/, points the
 * program at them, and does the service binding that Robolectric does not do by itself.
 */
public final class Host {
	/**
	 * Shared by every test in the run: the servers are started once and kept. Later calls only
	 * re-point the SDK and register the bindings again.
	 */
	public static StubServers servers;

	private Host() {
	}

	public static StubServers start() throws Exception {
		// This wait comes before anything is re-pointed or re-bound, so a late answer lands while
		// the old setup still stands.
		awaitRequestsInFlight();
		// Only the first call starts the servers and sets the system properties. Every later call
		// reuses them.
		if (servers == null) {
			servers = StubServers.start(0);
			servers.setSystemProperties();
		}
		ValvobexHelper.setServerAddress(servers.serverAddress());
		Application app = RuntimeEnvironment.getApplication();
		// A device has an Android id; Robolectric's settings start without one.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "host" + System.nanoTime());
		// The service is created in Robolectric and its binder is registered, so a bindService for
		// ValvobexService receives it. This is done on every call because each test gets a fresh
		// application.
		ValvobexService service = Robolectric.buildService(ValvobexService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ValvobexService.class),
				service.onBind(new Intent(app, ValvobexService.class)));
		Intent billing = new Intent(StandInBillingService.BIND_ACTION).setPackage(StandInBillingService.PACKAGE);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName(StandInBillingService.PACKAGE, StandInBillingService.class.getName()), new StandInBillingService());
		return servers;
	}

	/** A request that an earlier test or install left in flight would answer into the next one: lets it end first. */
	private static void awaitRequestsInFlight() throws InterruptedException {
		// The wait is capped at 10 s. After that the caller goes on even if a fetcher thread is
		// still alive.
		long end = System.currentTimeMillis() + 10000;
		// In-flight requests are detected only by a live ValvobexHttpFetcher thread, polled every
		// 50 ms.
		while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof ValvobexHttpFetcher)) {
			Thread.sleep(50);
		}
	}

	/** Starts the host and MainMenu, and lets MainMenu's start-up requests finish. */
	public static MainMenu launch() throws Exception {
		start();
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		settle(3000);
		return menu;
	}

	/** Settles until the condition holds (checked on the main thread), for up to the given time; returns whether it held. */
	public static boolean settleUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The condition is checked before the deadline, so a condition that already holds
			// returns true even with millis 0. The deadline is only looked at between 100 ms
			// settles, so the wait can run slightly past it.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			settle(100);
		}
		return true;
	}

	/**
	 * A new install in a new process: the SDK, whose singletons outlive a test, starts over from its
	 * (cleared) preferences when the app next starts, and no Facebook session is open.
	 */
	public static void newInstall() throws InterruptedException {
		awaitRequestsInFlight();
		// Clearing the flag makes the next app start initialise the SDK again.
		com.valvobex.controller.ValvobexController.instance.initialized = false;
		com.facebook.Session.setActiveSession(null);
	}

	/**
	 * The app's owner changes one value of its app data on the server; the SDK gets it as at its
	 * next refresh (its copy is older than an hour).
	 */
	public static void appData(String key, Object value) throws Exception {
		servers.sdk.setAppData(key, value);
		// Date(0) is decades old, far past the one-hour limit, so getAppData fetches from the
		// server instead of using the stored copy.
		com.valvobex.general.ValvobexPreferences.instance.applicationData.lastUpdateTime = new java.util.Date(0);
		com.valvobex.controller.ValvobexController.instance.getAppData();
		settle(1500);
	}

	/** Lets the main thread run what the background requests posted, for up to the given time. */
	public static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Both steps are needed. idleFor runs the main looper's due tasks and advances its
			// clock by 50 ms. The sleep gives the background threads real time. For example,
			// settle(3000) is about 60 rounds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}
}
