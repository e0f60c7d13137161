package com.belriria.winningsportspicks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the program (not a test): the replacements in stubs/ and the host's part (Host.start),
 * then MainMenu in Robolectric, and prints what the screen shows and the screens it opens (the
 * terms on a first run). -Dlaunch.press=<button ids> (e.g. buttonNflFootball, or several separated by
 * commas) presses those menu buttons and prints each screen they start once its feed has loaded.
 * Run: mvn -B --no-transfer-progress test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		Host.start();
		System.out.println("Stand-in servers on " + Host.servers.baseUrl() + ", odds feeds from " + Host.servers.feeds.folder);
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		Host.settle(3000);
		show(menu, null, 0);
		showStarted(menu);
		// With no property the split yields [""], which the isEmpty check skips. The same check
		// skips empty entries such as those in "a,,b".
		for (String press : System.getProperty("launch.press", "").split(",")) {
			if (!press.isEmpty()) {
				// Ids are looked up by resource name in the app's package, so the property takes
				// names like buttonNflFootball.
				menu.findViewById(menu.getResources().getIdentifier(press, "id", menu.getPackageName())).performClick();
				showStarted(menu);
			}
		}
	}

	/** Starts and prints the screens the activity has started (the terms on a first run). */
	static void showStarted(Activity activity) throws Exception {
		// This drains only this activity's queue of started intents. Screens started by the new
		// screens are not followed.
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null;) {
			// The dialog and toast count are taken before the screen is built, so show prints only
			// what this screen opened.
			Dialog dialog = ShadowDialog.getLatestDialog();
			int toasts = ShadowToast.shownToastCount();
			Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			Host.settle(1000);
			// While a progress dialog shows, this waits up to 200 × 100 ms, about 20 s, beyond the
			// first second.
			for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing(); i++) {
				Host.settle(100); // the screen's feed is loading
			}
			show(screen, dialog, toasts);
		}
	}

	/** Prints the screen's visible texts, and a dialog or toast newer than the given ones. */
	static void show(Activity activity, Dialog oldDialog, int oldToasts) {
		System.out.println("\n==== " + activity.getClass().getSimpleName() + " ====");
		print(activity.getWindow().getDecorView(), "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog != oldDialog && dialog.isShowing()) {
			System.out.println("  -- dialog --");
			print(dialog.getWindow().getDecorView(), "");
		}
		if (ShadowToast.shownToastCount() > oldToasts) {
			System.out.println("  -- toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	static void print(View view, String indent) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
			// CompoundButton is tested before Button because a CompoundButton is also a Button.
			String kind = view instanceof CompoundButton ? "[toggle " + (((CompoundButton) view).isChecked() ? "on] " : "off] ")
					: view instanceof Button ? "[button] " : "";
			// Multi-line texts are joined with " | " so each view prints on one line.
			System.out.println(indent + kind + ((TextView) view).getText().toString().trim().replaceAll("\\s*\n\\s*", " | "));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
