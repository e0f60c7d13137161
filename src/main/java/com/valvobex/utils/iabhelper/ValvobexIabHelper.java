/*
 * The helper binds the billing service once through startSetup, and every later operation reads
 * the bound service field. As a result, calls made before the connection arrives, after a
 * disconnect or after dispose report IABHELPER_NOT_SET_UP. Purchases leave through
 * launchPurchaseFlow, which stores the request code and listener, and they return through
 * handleActivityResult, to which the host activity must pass its results. Inventory queries and
 * consumption run their blocking service calls on new threads and post the listener call through
 * the main-looper handler. Purchase data from the service is reported or added to an inventory
 * only after it passes verify.
 */
package com.valvobex.utils.iabhelper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.valvobex.utils.ValvobexLogger;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3): binds it, queries owned purchases and
 * product details, starts purchase flows and consumes purchases. A purchase counts only when its
 * data carries a valid signature made with the key pair of the app's public key.
 * 
 * Listeners are called on the main thread. One asynchronous operation runs at a time.
 */
public class ValvobexIabHelper {

	// Response codes of the billing service
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// This helper's own result codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_NOT_SET_UP = -1007;

	/**
	 * This is the billing API version passed to every service call; startSetup asks
	 * isBillingSupported whether the service accepts it for in-app items.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final String BILLING_PACKAGE = "com.android.vending";

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(ValvobexIabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(ValvobexIabResult result, ValvobexInventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(ValvobexIabResult result, ValvobexPurchase purchase);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(ValvobexPurchase purchase, ValvobexIabResult result);
	}

	/**
	 * The two lists are parallel: results.get(i) is the outcome of consuming purchases.get(i).
	 */
	public interface OnConsumeMultiFinishedListener {
		public void onConsumeMultiFinished(List purchases, List results);
	}

	Context context;
	String publicKey;
	boolean debugLogging;
	/**
	 * This is null until onServiceConnected, and null again after onServiceDisconnected or
	 * dispose. The operations copy it to a local first, so a disconnect during a call does not
	 * null it under them.
	 */
	IInAppBillingService service;
	ServiceConnection connection;
	/**
	 * The handler is bound to the main looper, so listener calls from the worker threads run on
	 * the main thread whichever thread built the helper.
	 */
	Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * The field is volatile because worker threads clear it while the main thread reads it through
	 * isAsyncOperationInProgress.
	 */
	volatile boolean asyncInProgress;

	/**
	 * These two fields are set only while a purchase flow is open. handleActivityResult matches
	 * the returned request code against purchaseRequestCode and clears purchaseListener, so each
	 * flow's result is delivered once.
	 */
	int purchaseRequestCode;
	OnIabPurchaseFinishedListener purchaseListener;

	public ValvobexIabHelper(Context context, String base64PublicKey) {
		// Only the application context is held, so the helper keeps no activity alive, and the
		// same context serves both bindService and unbindService.
		this.context = context.getApplicationContext();
		this.publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	final void logDebug(String message) {
		if (debugLogging) {
			ValvobexLogger.d("IAB: " + message);
		}
	}

	/**
	 * Binds the billing service and checks that it supports in-app products.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The setup listener is called from onServiceConnected, which runs on the main thread
		// after bindService returns. When binding succeeds, setup therefore always reports later,
		// not during this call.
		connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				if (service == null) {
					listener.onIabSetupFinished(new ValvobexIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable"));
					return;
				}
				try {
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					logDebug("billing supported: " + response);
					// Any nonzero response from isBillingSupported, such as 3, becomes the setup
					// result unchanged, so isFailure() is true for it.
					listener.onIabSetupFinished(new ValvobexIabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful" : "In-app billing not supported"));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new ValvobexIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup"));
				}
			}

			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};

		Intent intent = new Intent(BIND_ACTION);
		// Restricting the intent to the Play Store package means only that package's service can
		// answer the bind action.
		intent.setPackage(BILLING_PACKAGE);
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			// When bindService returns false there is nothing to unbind, so connection is cleared
			// and dispose skips unbindService.
			connection = null;
			listener.onIabSetupFinished(new ValvobexIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device"));
		}
	}

	/**
	 * Clearing service makes later operations return IABHELPER_NOT_SET_UP. Clearing
	 * purchaseListener makes handleActivityResult return false for a flow that is still open.
	 */
	public void dispose() {
		if (connection != null) {
			context.unbindService(connection);
		}
		connection = null;
		service = null;
		purchaseListener = null;
	}

	public boolean isAsyncOperationInProgress() {
		return asyncInProgress;
	}

	/**
	 * Starts buying sku. A failure to start is reported at once; otherwise the billing service's
	 * screen is shown and its answer arrives through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String developerPayload) {
		if (service == null) {
			listener.onIabPurchaseFinished(new ValvobexIabResult(IABHELPER_NOT_SET_UP, "Billing is not set up"), null);
			return;
		}
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP,
					developerPayload);
			// A nonzero RESPONSE_CODE means no buy intent was given. The listener then receives
			// that same code with a null purchase, and no flow is stored.
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				logDebug("buy intent for " + sku + " refused: " + response);
				listener.onIabPurchaseFinished(new ValvobexIabResult(response, "Unable to buy item"), null);
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// These are stored before the intent sender starts, so handleActivityResult can pair
			// the returned request code with this listener. Both catch blocks clear the listener
			// again when starting fails.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			purchaseListener = null;
			listener.onIabPurchaseFinished(new ValvobexIabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
		} catch (RemoteException e) {
			purchaseListener = null;
			listener.onIabPurchaseFinished(new ValvobexIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while buying"), null);
		}
	}

	/**
	 * Takes the billing service's answer to a purchase flow. Returns false for any other request.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for another request code, or one that arrives when no flow is pending, is left
		// to the caller's own handling.
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// The listener is cleared before any listener call, so a second result with the same code
		// is ignored.
		purchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new ValvobexIabResult(IABHELPER_BAD_RESPONSE, "No data in purchase result"), null);
			return true;
		}

		// A missing RESPONSE_CODE extra counts as 0 (OK).
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// There are four outcomes. RESULT_OK with code 0 also needs both extras and a passing
		// verify. RESULT_OK with another code passes that code on. RESULT_CANCELED maps to -1005,
		// and any other result code maps to -1006.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (purchaseData == null || signature == null) {
				listener.onIabPurchaseFinished(new ValvobexIabResult(IABHELPER_BAD_RESPONSE, "Purchase data missing"), null);
			} else if (!verify(purchaseData, signature)) {
				listener.onIabPurchaseFinished(new ValvobexIabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed"), null);
			} else {
				try {
					// The ValvobexPurchase constructor parses the JSON; if parsing throws, the
					// catch reports IABHELPER_BAD_RESPONSE with a null purchase instead.
					listener.onIabPurchaseFinished(new ValvobexIabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
							new ValvobexPurchase(purchaseData, signature));
				} catch (JSONException e) {
					listener.onIabPurchaseFinished(new ValvobexIabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data"), null);
				}
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new ValvobexIabResult(response, "Problem purchasing item"), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new ValvobexIabResult(IABHELPER_USER_CANCELLED, "User cancelled"), null);
		} else {
			listener.onIabPurchaseFinished(new ValvobexIabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Unknown purchase response"), null);
		}
		return true;
	}

	/**
	 * Finds the owned purchases and, if querySkuDetails, the details of the owned and the given
	 * products, on a background thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List moreSkus, final QueryInventoryFinishedListener listener) {
		// The flag is set on the calling thread and cleared on the worker before the listener is
		// posted, so it is already false when the listener runs.
		asyncInProgress = true;
		new Thread(new Runnable() {
			public void run() {
				final ValvobexInventory inventory = new ValvobexInventory();
				final ValvobexIabResult result = queryInventory(inventory, querySkuDetails, moreSkus);
				asyncInProgress = false;
				mainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	/**
	 * This runs synchronously and blocks on service calls; queryInventoryAsync calls it on its
	 * worker thread. It writes into the passed inventory, which may already hold purchases when a
	 * product-details error code is returned.
	 */
	final ValvobexIabResult queryInventory(ValvobexInventory inventory, boolean querySkuDetails, List moreSkus) {
		IInAppBillingService s = service;
		if (s == null) {
			return new ValvobexIabResult(IABHELPER_NOT_SET_UP, "Billing is not set up");
		}
		try {
			String continuationToken = null;
			// The service returns owned purchases in pages. The first call passes a null token,
			// each page's INAPP_CONTINUATION_TOKEN fetches the next page, and a null or empty
			// token ends the loop.
			do {
				Bundle owned = s.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
				int response = owned.getInt("RESPONSE_CODE");
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new ValvobexIabResult(response, "Error querying owned items");
				}
				ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The data and signature lists are read in parallel by index. An entry that fails
				// verify is logged and left out, so the inventory holds verified purchases only.
				for (int i = 0; i < dataList.size(); i++) {
					if (verify(dataList.get(i), signatureList.get(i))) {
						inventory.addPurchase(new ValvobexPurchase(dataList.get(i), signatureList.get(i)));
					} else {
						ValvobexLogger.w("Purchase with an invalid signature ignored: " + dataList.get(i));
					}
				}
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continuationToken != null && continuationToken.length() > 0);

			if (querySkuDetails) {
				// The products asked about are the owned skus plus moreSkus, without duplicates.
				// For example, owned [a] with moreSkus [a, b] gives [a, b]. With no products at
				// all, no details call is made.
				ArrayList<String> skus = new ArrayList<String>(inventory.purchases.keySet());
				if (moreSkus != null) {
					for (Object sku : moreSkus) {
						if (!skus.contains(sku)) {
							skus.add((String) sku);
						}
					}
				}
				if (skus.size() > 0) {
					Bundle query = new Bundle();
					query.putStringArrayList("ITEM_ID_LIST", skus);
					Bundle details = s.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
					int response = details.getInt("RESPONSE_CODE");
					if (response != BILLING_RESPONSE_RESULT_OK) {
						return new ValvobexIabResult(response, "Error querying product details");
					}
					// Each details JSON is stored under its productId. A parse error ends the
					// whole query as IABHELPER_BAD_RESPONSE.
					for (String json : details.getStringArrayList("DETAILS_LIST")) {
						inventory.addSkuDetails(new ValvobexSkuDetails(json));
					}
				}
			}
			return new ValvobexIabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed");
		} catch (RemoteException e) {
			return new ValvobexIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory");
		} catch (JSONException e) {
			return new ValvobexIabResult(IABHELPER_BAD_RESPONSE, "Bad JSON while refreshing inventory");
		}
	}

	public void consumeAsync(final ValvobexPurchase purchase, final OnConsumeFinishedListener listener) {
		asyncInProgress = true;
		new Thread(new Runnable() {
			public void run() {
				final ValvobexIabResult result = consume(purchase);
				asyncInProgress = false;
				mainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * The purchases are consumed one after another on a single worker thread. A failure does not
	 * stop the rest, because consume returns a result instead of throwing.
	 */
	public void consumeAsync(final List purchases, final OnConsumeMultiFinishedListener listener) {
		asyncInProgress = true;
		new Thread(new Runnable() {
			public void run() {
				final List results = new ArrayList();
				for (Object purchase : purchases) {
					results.add(consume((ValvobexPurchase) purchase));
				}
				asyncInProgress = false;
				mainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}).start();
	}

	/**
	 * The purchase is consumed by its token. The service's response code becomes the result
	 * directly, so success means exactly code 0.
	 */
	final ValvobexIabResult consume(ValvobexPurchase purchase) {
		IInAppBillingService s = service;
		if (s == null) {
			return new ValvobexIabResult(IABHELPER_NOT_SET_UP, "Billing is not set up");
		}
		try {
			int response = s.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
			logDebug("consumed " + purchase.getSku() + ": " + response);
			return new ValvobexIabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Consumed " + purchase.getSku()
					: "Error consuming " + purchase.getSku());
		} catch (RemoteException e) {
			return new ValvobexIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
		}
	}

	/**
	 * True when signature is a valid SHA1withRSA signature of data under the app's public key
	 * (base64 X.509). Without a usable key nothing verifies.
	 */
	final boolean verify(String data, String signature) {
		// A missing or empty signature is refused before any key work is done.
		if (publicKey == null || publicKey.length() == 0 || signature == null || signature.length() == 0) {
			return false;
		}
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			// The key is decoded and parsed on every call. Malformed base64 or a bad key throws,
			// is logged, and yields false through the catch.
			PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the JSON text, so the data must reach
			// this method unchanged from the service.
			verifier.update(data.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			ValvobexLogger.e("Cannot verify purchase signature", e);
			return false;
		}
	}
}
