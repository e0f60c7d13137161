// Stand-in for the Facebook SDK 3.x SessionLoginBehavior (the stand-in login has one way only).
package com.facebook;

public enum SessionLoginBehavior {
	/**
	 * The SDK's other behaviours are absent here.
	 */
	SSO_WITH_FALLBACK
}
