/*
 * The constructor parses the billing service's purchase JSON once into fields. The raw JSON is
 * kept for toString, and the signature is kept for getSignature.
 */
package com.valvobex.utils.iabhelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON and the signature over it.
 */
public class ValvobexPurchase {
	String json;
	String signature;
	String packageName;
	String sku;
	long purchaseTime;
	int purchaseState;
	String developerPayload;
	String token;

	public ValvobexPurchase(String json, String signature) throws JSONException {
		this.json = json;
		this.signature = signature;
		// optString, optLong and optInt give an empty string or 0 for absent keys instead of
		// throwing, so only text that does not parse as a JSON object makes the constructor throw.
		JSONObject o = new JSONObject(json);
		packageName = o.optString("packageName");
		sku = o.optString("productId");
		purchaseTime = o.optLong("purchaseTime");
		purchaseState = o.optInt("purchaseState");
		developerPayload = o.optString("developerPayload");
		token = o.optString("purchaseToken");
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "Purchase: " + json;
	}
}
