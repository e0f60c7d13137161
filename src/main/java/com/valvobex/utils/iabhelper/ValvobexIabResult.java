package com.valvobex.utils.iabhelper;

/**
 * The outcome of a billing operation: the billing service's response code (0 is success), or one
 * of ValvobexIabHelper's own negative codes, and a message.
 */
public class ValvobexIabResult {
	int response;
	String message;

	public ValvobexIabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Only the billing service's OK code counts as success; every other code, including the
	 * helper's negative codes, is a failure.
	 */
	public boolean isSuccess() {
		return response == ValvobexIabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
