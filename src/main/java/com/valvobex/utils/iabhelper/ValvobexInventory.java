package com.valvobex.utils.iabhelper;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the details of the asked products and the owned purchases, by
 * product id.
 */
public class ValvobexInventory {
	Map<String, ValvobexSkuDetails> skuDetails = new HashMap<String, ValvobexSkuDetails>();
	Map<String, ValvobexPurchase> purchases = new HashMap<String, ValvobexPurchase>();

	public ValvobexSkuDetails getSkuDetails(String sku) {
		// Null when the query found no details for this product id.
		return skuDetails.get(sku);
	}

	public ValvobexPurchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addSkuDetails(ValvobexSkuDetails details) {
		// Keyed by product id, so a second entry with the same id replaces the first.
		skuDetails.put(details.getSku(), details);
	}

	void addPurchase(ValvobexPurchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
