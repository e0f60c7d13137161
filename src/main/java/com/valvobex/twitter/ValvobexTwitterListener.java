/*
 * Callback base whose no-op gotFriends is overridden to receive each page.
 */
package com.valvobex.twitter;

import java.util.List;

public class ValvobexTwitterListener {
	
	public void gotFriends(int nextCursor, List friendIds) {
	}

}
