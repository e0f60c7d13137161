package com.valvobex.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valvobex.banners.app.ValvobexBannerObserver;
import com.valvobex.utils.ValvobexLogger;

import java.util.List;

/*
 * This class is an Agent for the Valvobex service.
 * It will take care of binding/unbinding when the screen goes on/off the context
 */
public class ValvobexAgent implements ValvobexBannerObserver, ValvobexFeedMessagesObserver, ValvobexMessagesObserver, ValvobexScreenListener {
	/**
	 * Null until onServiceConnected, and again after an unexpected disconnect; every use must
	 * check for null.
	 */
	ValvobexService.ValvobexBinder binder;
	boolean bound;
	public static Activity activity = null;
	private Context context;
	private ValvobexBannerObserver bannerObserver;
	private ValvobexFeedMessagesObserver feedMessageObserver;
	private ValvobexMessagesObserver messageObserver;
	private ValvobexScreenBroadcastReceiver receiver;
	/**
	 * Set when unbind is requested while a bind is still in progress, and consumed once the
	 * connection completes.
	 */
	boolean pendingUnbind = false;

	/* Defines callbacks for service binding, passed to bindService() */

	private ServiceConnection serviceConnection = new ServiceConnection() 
	{

		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			// Returns null for a binder from another process, which would make the register calls
			// below throw.
			binder = ValvobexService.ValvobexBinder.asValvobexBinder(service);

			binder.registerMessageObserver(ValvobexAgent.this);
			binder.registerBannerObserver(ValvobexAgent.this);
			binder.registerFeedMessageObserver(ValvobexAgent.this);

			bound = true;

			// Honours an unbind that arrived while connecting, so the service connection is not
			// leaked.
			if (pendingUnbind) // we have not finish setting up, but someone already requested unbind, we should unbind now that we know we are connected...
			{
				pendingUnbind = false;
				unbind();
			}
		}


		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) 
		{
			bound = false;
			binder = null;
		}
	};	

	/**
	 * Binding through the application context keeps the connection independent of the caller's
	 * lifetime.
	 */
	private void bind()
	{
		// A bind supersedes any unbind still waiting for a connection.
		pendingUnbind = false;
		if (!bound)
		{
			Intent service = new Intent(context, ValvobexService.class);
			context.getApplicationContext().bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void registerReceiver()
	{
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);

		receiver = new ValvobexScreenBroadcastReceiver(this);
		// Screen on/off broadcasts drive bind and unbind, so the service only runs while the
		// screen is on.
		context.registerReceiver(receiver, filter);
	}

	private void unregisterReceiver() 
	{
		// Callers must not call this twice, as unregistering an already removed receiver throws.
		if (receiver != null)
			context.unregisterReceiver(receiver);
	}

	//ValvobexMessagesObserver method
	public boolean isInChatWithUser(String appId, String userId) {
		if (messageObserver != null) {
			return messageObserver.isInChatWithUser(appId, userId);
		}
		
		return false;
	}

	@Override
	public void onBanner() {
		if (bannerObserver!=null)
			bannerObserver.onBanner();
	}

	@Override
	public void onNewFeedMessages(List newFeedMessages, List feedMessageUpdates) {
		if (feedMessageObserver != null) feedMessageObserver.onNewFeedMessages(newFeedMessages, feedMessageUpdates);
	}

	/**
	 * Screen off releases the service; screen on binds it again.
	 */
	@Override
	public void onScreenChanged(boolean on) 
	{
		if (on)
			bind();
		else
			unbind();
	}

	/*
	 * Queries the service about the chat status
	 */
	public boolean queryIsInChatWithUser(String appId, String userId) {
		if (binder!=null)
			return binder.queryIsInChatWithUser(appId, userId);
		return false;
	}

	public void registerBannerObserver(ValvobexBannerObserver obs)
	{
		bannerObserver = obs;
	}

	public void registerMessageObserver(ValvobexMessagesObserver obs) {
		messageObserver = obs;
	}

	/**
	 * Must be called before any other method, because bind and registerReceiver use context.
	 */
	public void start(Context context) {
		this.context = context;

		registerReceiver();

		bind();
	}

	/**
	 * Observers are removed before unbinding so the service stops calling back into this agent.
	 */
	public void stop() {
		if (binder != null) {
			binder.unregisterMessageObserver(this);
			binder.unregisterFeedMessageObserver(this);
			binder.unregisterBannerObserver(this);
		}
		unbind();
		unregisterReceiver();
	} 

	public void unbind()
	{
		// bound is cleared first so a repeated call does not unbind twice.
		if (bound)
		{
			bound = false;
			try {
				context.getApplicationContext().unbindService(serviceConnection);
			} catch (Throwable e) {
				ValvobexLogger.e("Trying to unbind an unbound service", e);
			}
		}
		else // we get an unbind request before finish binding... handle unbind when fully bound!
			pendingUnbind = true;
	}

	public void unregisterBannerObserver()
	{
		bannerObserver = null;
	}
	
	public void updateNow() {
		if (binder!=null)
			binder.updateNow();
	}
}
