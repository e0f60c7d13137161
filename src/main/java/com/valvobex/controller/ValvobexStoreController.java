package com.valvobex.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.valvobex.api.ValvobexApplicationData.ValvobexFeature;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.iabhelper.ValvobexIabHelper;
import com.valvobex.utils.iabhelper.ValvobexIabResult;
import com.valvobex.utils.iabhelper.ValvobexInventory;
import com.valvobex.utils.iabhelper.ValvobexPurchase;
import com.valvobex.utils.iabhelper.ValvobexSkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Bridges in-app billing and the server: product keys map to store SKUs through the application
 * data, SKUs map to coin amounts, and coins are credited only after the server acknowledges a
 * purchase.
 */
public class ValvobexStoreController implements ValvobexControllerObserver {
	/**
	 * Milliseconds, since it is passed to Handler.postDelayed; store data is re-queried every 3
	 * seconds until product details exist.
	 */
	public static final int STORE_DATA_CHECK_INTERVAL = 3000;

	// Product keys, mapped to store SKUs through the application data.
	public static final String PRODUCT_KEY_COINS_100 = "valvobex.coins.100";
	public static final String PRODUCT_KEY_COINS_200 = "valvobex.coins.200";
	public static final String PRODUCT_KEY_COINS_500 = "valvobex.coins.500";
	public static final String PRODUCT_KEY_COINS_1000 = "valvobex.coins.1000";

	Activity activity;
	private String appPublicKey;

	// Instance of this component:
	public static ValvobexStoreController instance = new ValvobexStoreController();

	// Whether this class was initialized:
	public boolean initialized = false;

	boolean preferencesNeedUpdate = false;

	ValvobexIabHelper iabHelper;

	HashMap sku2detailsMap = new HashMap();
	/**
	 * Maps SKU to product key and is filled by loadSku2KeyMapping; skuToCoins returns 0 for any
	 * SKU missing here.
	 */
	private HashMap sku2KeyMap = new HashMap();
	/**
	 * Owned purchases found by the latest inventory query; the server callback and consumeAsync
	 * read this list when they run, not a snapshot.
	 */
	List pendingPurchases = new ArrayList();
	Handler handler = new Handler();
	
	// The values of the user, for which the user is buying the product:
	int currentQuizId;
	int currentQuestionId;
	
	ValvobexStoreControllerOnBuyFinishListener currentOnBuyFinishListener;

	// Request code for the purchase flow
	private static final int RC_REQUEST = 10001;

	ValvobexIabHelper.OnConsumeMultiFinishedListener iabConsumeMultiFinishedListener =
		new ValvobexIabHelper.OnConsumeMultiFinishedListener() {
		public void onConsumeMultiFinished(List purchases, List results) {
			if (purchases == null) {
				return;
			}

			// results is read by the same index as purchases, so both lists must have equal size.
			for (int i = 0; i < purchases.size(); i++) {
				ValvobexPurchase purchase = (ValvobexPurchase) purchases.get(i);
				ValvobexIabResult result = (ValvobexIabResult) results.get(i);
				consumeProduct(purchase,result);
			}
		}
	};
	
	ValvobexIabHelper.OnConsumeFinishedListener iabConsumeFinishedListener = new ValvobexIabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(ValvobexPurchase purchase, ValvobexIabResult result) {
			consumeProduct(purchase,result);
		}
	};

	/**
	 * Only failures need handling; coins were already credited before the consume was started.
	 */
	final void consumeProduct(ValvobexPurchase purchase, ValvobexIabResult result) {
		if (!result.isSuccess()) {
			ValvobexLogger.e("Error while consuming: " + purchase + "; result: " + result);
		}
	}
		
	ValvobexIabHelper.OnIabPurchaseFinishedListener iabPurchaseFinishedListener =
		new ValvobexIabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(ValvobexIabResult result, final ValvobexPurchase purchase) {
			if (result.isFailure()) {
				ValvobexLogger.e("Error purchasing: " + result);
			}
			else if (!verifyDeveloperPayload(purchase)) {
				ValvobexLogger.e("Error purchasing. Authenticity verification failed.");
			}
			else {
				int amount = skuToCoins(purchase.getSku());
				// Unknown SKUs yield 0 and were logged by skuToCoins, so no coins are reported or
				// credited.
				if (amount == 0) {
					//already handled in skuToCoins
				} else {
					ValvobexSkuDetails details = (ValvobexSkuDetails) sku2detailsMap.get(purchase.getSku());
					if (details == null) {
						ValvobexLogger.e("Purchase '" + purchase + "' details are unknown !!");
					} else {
						ValvobexProtocolWrapper pw = new ValvobexProtocolWrapper(new ValvobexEventListener() {
							public void onDone() {
								// Coins are added only once the server reports done; a purchase
								// left unconsumed is found again as pending by the next inventory
								// query.
								ValvobexPreferences.instance.user.coins += skuToCoins(purchase.getSku());
								ValvobexPreferences.instance.write();
								if (currentOnBuyFinishListener != null) {
									currentOnBuyFinishListener.onBuyFinish();
								}
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Consuming happens after crediting, and the helper is
										// called from the UI thread.
										iabHelper.consumeAsync(purchase, iabConsumeFinishedListener);
										
									}
								});
							}
						});
						pw.buyCoins(amount, currentQuizId, currentQuestionId, details.getPrice());
						// Reset to -1 so a later purchase is not attributed to this quiz or
						// question.
						currentQuizId = -1;
						currentQuestionId = -1;
					}
				}
			}
		}
	};
		
	/**
	 * Builds "<AppId>.<UserId>.<SKU>", the structure verifyDeveloperPayload parses.
	 */
	private String craetePayload(String productStr) {
		return ValvobexPreferences.appId + "." + ValvobexPreferences.instance.user.userId + "." + productStr;	
	}

	// Returns the product title without its trailing "(...)" part, or null if no details are given.
	public static String getProductTitle(ValvobexSkuDetails details) {
		if (details == null) return null;

		String title = details.getTitle();
		// Everything from the last "(" before the last ")" is dropped, e.g. "100 Coins (Quiz App)"
		// becomes "100 Coins"; a title without parentheses is returned unchanged.
		int closeIndex = title.lastIndexOf(")");
		if (closeIndex != -1) {
			int openIndex = title.lastIndexOf("(", closeIndex);
			if (openIndex != -1) {
				title = title.substring(0, openIndex).trim();
			}
		}
		return title;
	}

	/**
	*	Initialize the store component. This will also perform the initial communications with the
	*	server in order to initialize this component.
	*	@param	forceReinitialization	Whether to re-initialize the component in case it was already
	*	initialized (for example due to a previous call to init().
	*/
	public static void init(Activity activity, boolean forceReinitialization) {
		// The activity is replaced even when initialization is skipped, so callbacks use the
		// latest one.
		instance.activity = activity;
		
		// Initialize the component only if it wasn't initialized yet, or the caller wishes 
		// to reinitialize the component:
		if (instance.initialized && !forceReinitialization) {
			return;
		}
		
		instance.internalInit();
	}
	
	private void internalInit() {
		// Seeds details saved in preferences so getProductByKey works before the store answers.
		for (Iterator iter=ValvobexPreferences.instance.productDetails.iterator(); iter.hasNext(); ) {
			ValvobexSkuDetails sd = (ValvobexSkuDetails)iter.next();
			sku2detailsMap.put(sd.getSku(), sd);
		}
		// Seeding from preferences is not a change that needs writing back.
		preferencesNeedUpdate = false;
		
		if (appPublicKey == null || appPublicKey.equals("")) {
			ValvobexLogger.e("In-App Billing won't work as expected without the App Public Key !!");
		}
		
		// Create the iab helper:
		iabHelper = new ValvobexIabHelper(activity, appPublicKey);
		iabHelper.enableDebugLogging(ValvobexController.getDebugMode());
		
		// Start setup. This is asynchronous and the specified listener will be called once
		// setup completes.
		iabHelper.startSetup(new ValvobexIabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(ValvobexIabResult result) {
				if (!result.isSuccess()) {
					ValvobexLogger.e("Problem setting up in-app billing: " + result);
					return;
				}
				// Save initialization state:
				initialized = true;
				ValvobexController.registerObserver(instance);
				// Set the store data:
				getStoreInformation();
				// Polling starts only when no product details were ever saved.
				if (shouldPerformStoreActivities() && ValvobexPreferences.instance.productDetails.size() == 0) {
					handler.postDelayed(storeDataChecker, STORE_DATA_CHECK_INTERVAL);
				}
			}
		});
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	private ValvobexIabHelper.QueryInventoryFinishedListener iabGotInventoryListener = new ValvobexIabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(ValvobexIabResult result, ValvobexInventory inventory) {
			// Is it a failure?
			if (result.isFailure()) {
				ValvobexLogger.e("Failed to query inventory: " + result);
				return;
			}
			// Every query rebuilds the pending list from scratch.
			pendingPurchases.clear();
				preferencesNeedUpdate = false;
				handleProduct(inventory, PRODUCT_KEY_COINS_100);
				handleProduct(inventory, PRODUCT_KEY_COINS_200);
				handleProduct(inventory, PRODUCT_KEY_COINS_500);
				handleProduct(inventory, PRODUCT_KEY_COINS_1000);
				if (preferencesNeedUpdate) {
					// Saved only when the store returned details for at least one product.
					ValvobexPreferences.instance.productDetails = new ArrayList(sku2detailsMap.values());
					ValvobexPreferences.instance.write();
				}
				if (!pendingPurchases.isEmpty()) {
					// All pending purchases go to the server in one call, e.g. 100 and 500 coins
					// report 600.
					int amount = 0;
					for (Iterator iter=pendingPurchases.iterator(); iter.hasNext(); ) {
						ValvobexPurchase purchase = (ValvobexPurchase)iter.next();
						amount += skuToCoins(purchase.getSku());
					}
					
					// The price sent is that of the first pending purchase only.
					ValvobexSkuDetails details = (ValvobexSkuDetails) sku2detailsMap.get(((ValvobexPurchase)pendingPurchases.get(0)).getSku());
					
					//Prepare to notify the server:
					ValvobexProtocolWrapper pw = new ValvobexProtocolWrapper(new ValvobexEventListener() {
						public void onDone() {
							int amount = 0;
								for (Iterator iter=pendingPurchases.iterator(); iter.hasNext(); ) {
									ValvobexPurchase p = (ValvobexPurchase)iter.next();
									amount += skuToCoins(p.getSku());
								}
								ValvobexPreferences.instance.user.coins += amount;
								ValvobexPreferences.instance.write();
							
							// Consume the pending purchase:
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									iabHelper.consumeAsync(pendingPurchases, iabConsumeMultiFinishedListener);
									
								}
							});
						}
					});
					// -1 for quiz and question: these purchases are not tied to a quiz.
					pw.buyCoins(amount, -1, -1, details.getPrice());
				}
		}
	};
	
	@Override
	public void gotUserData(boolean isFillingProfile) {}

	@Override
	public void closeButtonClicked() {}

	@Override
	public void userCreated() {}

	@Override
	public void userScoreCoinsUpdated() {}
	
	@Override
	public void gotApplicationData() {
		// A zero delay runs the check on the handler's next pass instead of inside this callback.
		handler.postDelayed(storeDataChecker, 0);
	}
	
	/** Keeps requesting the store data until product details are available */
	Runnable storeDataChecker = new Runnable() {
		@Override
		public void run() {
			if (shouldPerformStoreActivities()) {
				if (ValvobexPreferences.instance.productDetails.size() <= 0) {
					// Avoids starting a second query while another billing operation is running.
					if (!iabHelper.isAsyncOperationInProgress()) {
						getStoreInformation();
					}
					// Rescheduling stops once product details exist or store activities are not
					// needed.
					handler.postDelayed(this, STORE_DATA_CHECK_INTERVAL);
				}
			}
		}
	};

	final void getStoreInformation() {
		loadSku2KeyMapping();

		//specifying which items to ask info about
		ArrayList skus = new ArrayList(sku2KeyMap.keySet());
		iabHelper.queryInventoryAsync(true, skus, iabGotInventoryListener);
	}

	final void handleProduct(ValvobexInventory inventory, String productKey) {
		if (ValvobexPreferences.instance.applicationData.productIds == null) return;
		
		// sku is null when this product key is not configured.
		String sku = (String) ValvobexPreferences.instance.applicationData.productIds.get(productKey);
		ValvobexSkuDetails details = inventory.getSkuDetails(sku);
		if (details != null) {
			sku2detailsMap.put(sku, details);
			preferencesNeedUpdate = true;
		}
		ValvobexPurchase purchase = inventory.getPurchase(sku);
		// Purchases whose payload fails verification are neither credited nor consumed.
		if (purchase != null && verifyDeveloperPayload(purchase)) {
			ValvobexLogger.d("Still have product "+purchase+". Need to consume it");
			pendingPurchases.add(purchase);
		}
	}

	private void loadSku2KeyMapping() {
		if (ValvobexPreferences.instance.applicationData.productIds == null) return;

		//this uses PRODUCT_KEY_COINS static strings
		String[] keys = { PRODUCT_KEY_COINS_100, PRODUCT_KEY_COINS_200, PRODUCT_KEY_COINS_500, PRODUCT_KEY_COINS_1000 };
		for (int i=0; i<keys.length; i++) {
			String sku = (String) ValvobexPreferences.instance.applicationData.productIds.get(keys[i]);
			// Empty SKUs are skipped; entries are only added, never removed.
			if (sku != null && !sku.equals("")) {
				sku2KeyMap.put(sku, keys[i]);
			}
		}
	}
		
	/** Check if we need to perform store related actions */
	final boolean shouldPerformStoreActivities() {
		// Before any server data arrives the store is assumed needed; afterwards only when the
		// "quiz" feature is enabled.
		if (ValvobexPreferences.instance.everGotValvobexData) {
			for (Iterator iter=ValvobexPreferences.instance.applicationData.enabledFeatures.iterator(); iter.hasNext(); ) {
				ValvobexFeature sf = (ValvobexFeature)iter.next();
				if (sf.id.equals("quiz")) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns 0 for an unknown SKU or key, which callers treat as nothing to credit.
	 */
	final int skuToCoins(String sku) {
		String key = (String) sku2KeyMap.get(sku);
		if (key == null || key.equals("")) {
			ValvobexLogger.e("Unknown Product SKU: " + sku);
			return 0;
		}

		int amount = 0;
		if (key.equals(PRODUCT_KEY_COINS_100)) {
			amount = 100;
		}
		else if (key.equals(PRODUCT_KEY_COINS_200)) {
			amount = 200;
		}
		else if (key.equals(PRODUCT_KEY_COINS_500)) {
			amount = 500;
		}
		else if (key.equals(PRODUCT_KEY_COINS_1000)) {
			amount = 1000;
		}
		else {
			ValvobexLogger.e("Unknown Product Key "+key+" for SKU "+sku);
		}
		return amount;
	}
	
	/**
	* Verifies the developer payload of a purchase.
	* @param p The purchase to verify
	*/
	final boolean verifyDeveloperPayload(ValvobexPurchase p) {
		boolean valid = false;
		String payload = p.getDeveloperPayload();
		// Structure: <AppId>.<UserId>.<SKU>
		String[] parts = payload.split("\\.");
		if (parts.length < 3) {
			ValvobexLogger.e("Illegal purchase payload structure: '" + payload + "'");
		} else if (!ValvobexPreferences.appId.equals(parts[0])){
			ValvobexLogger.e("Payload '" + payload + "' does not belong to this app '" + ValvobexPreferences.appId + "' !!");
		} else {
			String payloadSKU = payload.substring(payload.indexOf(parts[2]));
			if (!p.getSku().equals(payloadSKU)) {
				ValvobexLogger.e("Payload '" + payload + "' does not belong to this product '" + p.getSku() + "' !!");
			} else {
				valid = true;
			}
		}
		return valid;
	}
		
	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	protected void finalize() {
		iabHelper.dispose();
	}

	/**
	 * Start the buy flow. Pass the product key that the user wishes to buy. Note the user's details
	 * during buying - in case these were provided. 
	 * @param quizId - use a positive number (including zero) if the user bought following a quiz,
	 * -1 to indicate this purchase wasn't made due to a quiz.
	 * @param questionId - use a positive number (including zero) if the user bought following a quiz,
	 * -1 to indicate this purchase wasn't made due to a quiz.  
	 */
	public void buyProduct(Activity activity, String productKey, int quizId, int questionId, ValvobexStoreControllerOnBuyFinishListener listener) {
			String productSku = (String) ValvobexPreferences.instance.applicationData.productIds.get(productKey);
			if (productSku == null || productSku.equals("")) {
				ValvobexLogger.e("No product Sku was defined for key " + productKey);
				return;
			}

			// Only one purchase context is held; a new purchase overwrites the previous one's ids
			// and listener.
			currentQuizId = quizId;
			currentQuestionId = questionId;
			currentOnBuyFinishListener = listener; 
			String payload = craetePayload(productSku);
			iabHelper.launchPurchaseFlow(activity, productSku, RC_REQUEST, iabPurchaseFinishedListener, payload);
	}

	public void buyProduct(Activity activity, String productKey, ValvobexStoreControllerOnBuyFinishListener listener) {
		// -1 marks a purchase not made from a quiz.
		buyProduct(activity, productKey, -1, -1, listener);
	}

	public void setAppPublicKey(String appPublicKey) {
		this.appPublicKey = appPublicKey;
	}
	
	public boolean isStoreReady() {
		// Ready requires both a public key and a successful billing setup.
		if (appPublicKey == null || appPublicKey.length() == 0) {
			return false;
		}
		return initialized;
	}

	// Returns the sku details of the product, as it was defined in the
	// application data.
	// Returns null if no such product was defined in the application data.
	public ValvobexSkuDetails getProductByKey(String key) {
		if (ValvobexPreferences.instance.applicationData.productIds == null) return null;
		
		String productSku = (String) ValvobexPreferences.instance.applicationData.productIds.get(key);
		if (productSku == null || productSku.equals("")) {
			return null;
		}
		ValvobexSkuDetails d = (ValvobexSkuDetails) sku2detailsMap.get(productSku);
		return d;
	}

	/**
	 * Handle activity result according to the specified parameters.
	 * The purchasing activity should call this and fill the parameters.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns whether the billing helper consumed this activity result.
		return iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public interface ValvobexStoreControllerOnBuyFinishListener {

		public void onBuyFinish();
		
	}

}
