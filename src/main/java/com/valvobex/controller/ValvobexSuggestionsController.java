package com.valvobex.controller;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.twitter.ValvobexTwitterAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Collects user suggestions from the server, adds Facebook and Twitter app users, and notifies
 * observers.
 */
public class ValvobexSuggestionsController {
	public static ValvobexSuggestionsController instance = new ValvobexSuggestionsController();
	
	/** The users suggestions */
	public List users = new ArrayList();
	
	/** The components to notify when new suggestions arrive. */
	private List controllerObservers = new ArrayList();
	
	/** Adds the passed observer to the notified list when new suggestions arrive. */
	public static void registerObserver(ValvobexSuggestionsControllerObserver observer) {
		instance.controllerObservers.add(observer);
	}

	/** Removes the passed observer from the notified list. */
	public static void unregisterObserver(ValvobexSuggestionsControllerObserver observer) {
		instance.controllerObservers.remove(observer);
	}
	
	/** Notifies all observers that new suggestions has arrived */
	public static void notifySuggestionsObservers() {
		// Observers are called in registration order.
		for (Iterator iter=instance.controllerObservers.iterator(); iter.hasNext(); ) {
			((ValvobexSuggestionsControllerObserver)iter.next()).gotSuggestions();
		}
	}
		
	/** Requests user suggestions from the server and merges them with the
	 * Facebook and Twitter app users. */
	public void doGetSuggestions(boolean force) {
		// Without a signed-in, non-anonymous user nothing is requested and observers are not
		// notified.
		if (ValvobexPreferences.instance.user == null) return;
		if (ValvobexPreferences.instance.user.isAnonymous()) return;
		
		ValvobexProtocolWrapper pw = new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotUsers(List users) {
				synchronized(ValvobexSuggestionsController.this) {
					// Duplicate removal relies on ValvobexUser equality, and server users keep
					// their order ahead of the added ones.
					Set newUsers = new HashSet(users);
					// The list received from the server becomes this list and is appended to in
					// place.
					ValvobexSuggestionsController.this.users = users;
					for (Iterator iter=ValvobexFacebookAgent.instance.getAppUsers().iterator(); iter.hasNext(); ) {
						ValvobexUser user = (ValvobexUser)iter.next();
						if (!newUsers.contains(user)) {
							newUsers.add(user);
							ValvobexSuggestionsController.this.users.add(user);
						}		
					}
					for (Iterator iter=ValvobexTwitterAgent.instance.appUsers.iterator(); iter.hasNext(); ) {
						ValvobexUser user = (ValvobexUser)iter.next();
						if (!newUsers.contains(user)) {
							newUsers.add(user);
							ValvobexSuggestionsController.this.users.add(user);
						}
					}
				}
				
				// Observers are notified outside the lock.
				notifySuggestionsObservers();
			}
		});
		pw.getSuggestions(force);
	}
	
}
