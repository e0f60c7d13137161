// Stands in for Google Play's in-app billing service (version 3) on a device. It answers unpaid:
// billing is supported, but nobody has paid, so no purchase is owned and every purchase flow ends
// as cancelled by the user, without payment. Only a test's own calls change that: addProduct puts
// a product in the store's catalogue (its details), ownPurchase records a paid purchase, signed
// with the key given to setSigningKey (without one the signature is empty and fails verification).
// The host registers this service's binder for the billing Intent (a test or the launcher under
// Robolectric), so that ValvobexIabHelper's bindService reaches it.
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {

	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	/** sku -> details JSON */
	private static final Map<String, String> products = new LinkedHashMap<String, String>();
	/** purchase token -> purchase JSON */
	private static final Map<String, String> owned = new LinkedHashMap<String, String>();
	private static PrivateKey signingKey;
	private static int nextOrder = 1;

	/** For tests: a product the store sells. */
	public static synchronized void addProduct(String sku, String title, String price) {
		try {
			JSONObject json = new JSONObject();
			json.put("productId", sku);
			json.put("type", "inapp");
			json.put("title", title);
			json.put("price", price);
			json.put("description", title);
			products.put(sku, json.toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** For tests: the key that signs purchase data, the pair of the app's public key. */
	public static synchronized void setSigningKey(PrivateKey key) {
		signingKey = key;
	}

	/** For tests: records a paid, not yet consumed purchase; returns its token. */
	public static synchronized String ownPurchase(String packageName, String sku, String developerPayload) {
		try {
			int order = nextOrder++;
			String token = "stand-in-token-" + order;
			JSONObject json = new JSONObject();
			json.put("orderId", "stand-in-order-" + order);
			json.put("packageName", packageName);
			json.put("productId", sku);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", 0);
			json.put("developerPayload", developerPayload);
			json.put("purchaseToken", token);
			owned.put(token, json.toString());
			return token;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** For tests: forgets products, purchases and the key. */
	public static synchronized void reset() {
		products.clear();
		owned.clear();
		signingKey = null;
	}

	private static String sign(String data) {
		if (signingKey == null) {
			return "";
		}
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(signingKey);
			signature.update(data.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			return "";
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Supported for every API version and type; Google Play answers an error for versions it
		// does not support.
		return RESULT_OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		synchronized (StandInBillingService.class) {
			// The requested type is ignored: every catalogue product listed is answered.
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (products.containsKey(sku)) {
					details.add(products.get(sku));
				}
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		// Nobody pays here: the flow ends at once as cancelled.
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		synchronized (StandInBillingService.class) {
			// Every recorded purchase is listed whatever the package or type, and no continuation
			// token is ever given.
			for (String json : owned.values()) {
				try {
					skus.add(new JSONObject(json).getString("productId"));
				} catch (JSONException e) {
					continue;
				}
				data.add(json);
				signatures.add(sign(json));
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		synchronized (StandInBillingService.class) {
			return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
		}
	}
}
