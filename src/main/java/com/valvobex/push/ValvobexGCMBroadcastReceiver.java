package com.valvobex.push;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Points the GCM receiver at ValvobexGCMIntentService instead of the default service name.
 */
public class ValvobexGCMBroadcastReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return "com.valvobex.push.ValvobexGCMIntentService";
    }
}
