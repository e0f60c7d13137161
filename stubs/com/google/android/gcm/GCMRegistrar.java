// Stand-in for the GCM client's GCMRegistrar: the stand-in push service gives no registration
// id. A registration is answered, as the platform answers when the service can't be reached,
// with a REGISTRATION broadcast to the app carrying the error SERVICE_NOT_AVAILABLE.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {
	private GCMRegistrar() {
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.addCategory(context.getPackageName());
		intent.setPackage(context.getPackageName());
		intent.putExtra("error", "SERVICE_NOT_AVAILABLE");
		context.sendBroadcast(intent);
	}
}
