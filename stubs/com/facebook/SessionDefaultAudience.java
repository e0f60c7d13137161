// Stand-in for the Facebook SDK 3.x SessionDefaultAudience (the stand-in ignores the audience).
package com.facebook;

public enum SessionDefaultAudience {
	/**
	 * The SDK's other audiences are absent here.
	 */
	FRIENDS
}
