/*
 * Handles GCM callbacks for the app. A message of type "1" or "2" briefly starts a ValvobexAgent
 * bound to ValvobexService to ask whether a chat with the sender is open. It also triggers an
 * immediate service update, and it drops the notification when that chat is open. Other messages
 * become a status-bar notification built from the appName and message extras. A new registration
 * token goes to ValvobexProtocolWrapper; errors and unregistration are only logged.
 */
package com.valvobex.push;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.general.ValvobexResources;
import com.valvobex.service.ValvobexAgent;
import com.valvobex.utils.ValvobexLogger;

public class ValvobexGCMIntentService extends GCMBaseIntentService {
	
	public ValvobexGCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onError(Context context, String error) {
		ValvobexLogger.d("GCM Error: " + error);
	}

	@Override
	protected void onMessage(Context contex, Intent intent) {
		ValvobexLogger.d("GCM Message: " + intent.getExtras());
		String messageType = intent.getStringExtra("messageType");		
		String fromAppId = intent.getStringExtra("fromAppId");
		String fromUserId = intent.getStringExtra("fromUserId");

		// A missing or different type skips the chat check and goes straight to the notification.
		if (messageType != null && (messageType.equals("1") || messageType.equals("2"))) {
			// We have to check if we are in chat with the fromUserId of this message
			ValvobexAgent agent = new ValvobexAgent();
			agent.start(this);
			try {
				// Gives the bind a moment to connect. If the binder is still null afterwards,
				// queryIsInChatWithUser returns false and the notification is shown.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			boolean show = true;
			if (agent.queryIsInChatWithUser(fromAppId, fromUserId))		
				show = false;			
			agent.updateNow();
			// stop unregisters the agent's observers, unbinds and removes its screen receiver. If
			// the connection has not been made yet, the unbind waits for it.
			agent.stop();

			ValvobexLogger.d("Message from: " + fromAppId + ", " + fromUserId + ", " + messageType);

			if (!show)
				return;
		}

		Context context = getApplicationContext();
		String pkgName = getPackageName();
		int icon = getResources().getIdentifier("drawable/valvobex_push_notification_icon", null, pkgName);
		// getIdentifier returns 0 when the app defines no such drawable. Resource IDs are then
		// initialized so the bundled default icon can be used.
		if (icon == 0) {
			ValvobexResources.instance.initResourceIds(context);
			icon = ValvobexResources.getResourceId("drawable/valvobex_default_push_notification_icon");
		}

		String appName = intent.getStringExtra("appName");
		String message = intent.getStringExtra("message");

		CharSequence tickerText = "New message from " + appName;
		long when = System.currentTimeMillis();


		// Tapping opens the app's launch activity, and FLAG_AUTO_CANCEL below then removes the
		// notification.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(pkgName), 0);
		Notification notification = new Notification(icon, tickerText, when);

		// Sound, lights and vibration
		notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
		// Vibration is added only when the VIBRATE permission is granted to this app or its
		// caller.
		if (checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED)
			notification.defaults |= Notification.DEFAULT_VIBRATE;

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context, appName, message, contentIntent);
		NotificationManager nb = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		// A fixed ID means each new message replaces the previous notification instead of
		// stacking.
		nb.notify(2141414, notification);		
	}

	@Override
	protected void onRegistered(Context context, String deviceToken) {
		// Register the device token with the server
		ValvobexLogger.d("GCM Registered: " + deviceToken);
		ValvobexProtocolWrapper protocol = new ValvobexProtocolWrapper(null);
		protocol.setDeviceToken(deviceToken);
	}

	@Override
	protected void onUnregistered(Context context, String deviceToken) {
		ValvobexLogger.d("GCM Unregistered: " + deviceToken);

	}

}
