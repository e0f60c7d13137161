package com.valvobex.features.profile;

/**
 * Result of a sign up, login or connect: onSuccess gets the server's answer (for example the user
 * id), onError the error message, which may be null.
 */
public interface ValvobexSignUpListener {

	public void onSuccess(String response);

	/**
	 * errorMessage may be null, so check it before showing it to the user.
	 */
	public void onError(String errorMessage);
}
