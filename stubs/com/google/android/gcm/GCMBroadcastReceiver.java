// Stand-in for the GCM client's GCMBroadcastReceiver: hands each push intent it receives
// (com.google.android.c2dm.intent.RECEIVE or REGISTRATION) to the app's GCMBaseIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		// Sets no broadcast result, unlike the GCM client's receiver.
		GCMBaseIntentService.runIntentInService(context, intent, getGCMIntentServiceClassName(context));
	}

	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
