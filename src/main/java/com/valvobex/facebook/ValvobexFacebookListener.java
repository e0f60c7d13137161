/*
 * Callback base for Facebook results; all four methods are empty defaults, so subclasses override
 * only those they need.
 */
package com.valvobex.facebook;

import java.util.List;

public abstract class ValvobexFacebookListener {

	public void gotFriends(List friends) {}
	public void onDetails(long id, String firstName, String lastName, String gender, String location, String userPhotoUrl) {}
	public void onError() {}
	public void onConnected() {}
	
}
