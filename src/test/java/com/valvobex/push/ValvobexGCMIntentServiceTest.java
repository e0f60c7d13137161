/*
 * Tests the push service by broadcasting the Intent a GCM chat message arrives with, then running
 * the ValvobexGCMIntentService that the app's receiver starts, and reading what
 * NotificationManager holds. push clears the started services first, so getNextStartedService
 * returns the one this broadcast started; it then builds and starts the service and keeps running
 * the main looper until the service stops itself. One test checks the notification's title and
 * text; the other opens a chat with one sender and checks that only pushes from other users
 * notify.
 */
package com.valvobex.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belriria.winningsportspicks.Host;
import com.belriria.winningsportspicks.MainMenu;
import com.valvobex.OtherClient;
import com.valvobex.Valvobex;
import com.valvobex.features.inbox.ValvobexChatActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.utils.ValvobexUserRepository;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ValvobexGCMIntentServiceTest {
	private Application app;
	private NotificationManager notifications;

	@Before
	public void host() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void aChatMessageShowsANotificationWithItsText() throws Exception {
		push("42", "Take the Lakers tonight");
		// One push gives exactly one notification, with the app name as title and the message as
		// text.
		assertEquals(1, shadowOf(notifications).size());
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Winning Sports Picks", shadowOf(n).getContentTitle().toString());
		assertEquals("Take the Lakers tonight", shadowOf(n).getContentText().toString());
	}

	@Test
	public void noNotificationComesFromTheUserWhoseChatIsOpen() throws Exception {
		MainMenu menu = Host.launch();
		String me = ValvobexPreferences.instance.userInfo.userId;
		// The sender is created directly on the server; its message reaches this device only
		// through the SDK service's polling.
		String friend = OtherClient.call("createUser").getString("userId");
		OtherClient.call("sendMessage", "senderAppId", ValvobexPreferences.appId, "senderUserId", friend, "userId", me, "message", "hi");
		// the service's poll brings the message and its sender
		for (int i = 0; i < 30 && ValvobexUserRepository.instance.getUser(ValvobexPreferences.appId, friend) == null; i++) {
			// At most 30 rounds; each moves the main looper clock on by one second and sleeps 100
			// ms so background threads can run. The loop ends early once the repository knows the
			// sender.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(100);
		}
		// openChat only records the intent; the chat activity is built from it, so a chat with
		// friend is open when the pushes arrive.
		Valvobex.openChat(menu, friend);
		Host.settle(200);
		Intent chat = shadowOf(menu).getNextStartedActivity();
		Robolectric.buildActivity(ValvobexChatActivity.class, chat).setup();
		Host.settle(1000);

		push(friend, "are you there?");
		// A push from the user whose chat is open gives no notification.
		assertEquals(0, shadowOf(notifications).size());
		push(OtherClient.call("createUser").getString("userId"), "new here");
		// A push from a new user still notifies, so only the open chat's partner is muted.
		assertEquals(1, shadowOf(notifications).size());
	}

	/** What the push service sends for a chat message: it reaches the app's GCM receiver, which starts the push service. */
	private void push(String fromUserId, String text) throws Exception {
		shadowOf(app).clearStartedServices();
		// setPackage limits the broadcast to this app's receivers; the extras are what the
		// receiver and service read for a chat message.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("messageType", "1").putExtra("fromAppId", ValvobexPreferences.appId).putExtra("fromUserId", fromUserId)
				.putExtra("appName", "Winning Sports Picks").putExtra("message", text));
		// Runs the receiver, which starts the push service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// Fails here if the receiver started some other service.
		assertEquals(ValvobexGCMIntentService.class.getName(), started.getComponent().getClassName());
		// Flags 0 and start id 1 for the single start.
		ServiceController<ValvobexGCMIntentService> service = Robolectric.buildService(ValvobexGCMIntentService.class, started).create()
				.startCommand(0, 1);
		// The service works on its own thread; the main thread runs meanwhile (its binding to the SDK service).
		for (int i = 0; i < 600 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// One last run handles anything the service posted just before it stopped.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
