package com.valvobex.utils.iabhelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service gives them (its JSON, kept as given so it can be
 * stored and read back).
 */
public class ValvobexSkuDetails {
	String json;
	String sku;
	String type;
	String price;
	String title;

	public ValvobexSkuDetails(String json) throws JSONException {
		// getJson returns this text unchanged, so this constructor can parse it again later.
		this.json = json;
		// Missing fields become empty strings, not null; only JSON that does not parse throws.
		JSONObject o = new JSONObject(json);
		sku = o.optString("productId");
		type = o.optString("type");
		price = o.optString("price");
		title = o.optString("title");
	}

	public String getSku() {
		return sku;
	}

	public String getType() {
		return type;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public String getJson() {
		return json;
	}

	@Override
	public String toString() {
		return "SkuDetails: " + json;
	}
}
