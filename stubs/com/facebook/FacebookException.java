// Stand-in for the Facebook SDK 3.x FacebookException: an error of the stand-in sign-in service.
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
