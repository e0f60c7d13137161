// Stand-in for the Facebook SDK 3.x HttpMethod.
package com.facebook;

public enum HttpMethod {
	/**
	 * DELETE, which the SDK has, is absent here.
	 */
	GET, POST
}
