/*
 * Coin store screen that fills four purchase rows, each bound to a fixed product key.
 * setPurchaseItem looks up the product through the shared store controller and hides the row when
 * details are missing or the store is not ready. Otherwise it fills in the title and price and
 * starts a purchase on click. The activity is its own buy-finish listener and closes itself once a
 * purchase finishes.
 */
package com.valvobex.features.quiz;

import android.os.Bundle;
import android.view.View;

import com.valvobex.controller.ValvobexStoreController;
import com.valvobex.controller.ValvobexStoreController.ValvobexStoreControllerOnBuyFinishListener;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.iabhelper.ValvobexSkuDetails;

public class ValvobexQuizStoreActivity extends ValvobexFeatureActivity implements ValvobexStoreControllerOnBuyFinishListener 
{
	/**
	 * Store readiness and product details are read once here in onCreate, so a store that becomes
	 * ready later does not reveal hidden rows until the screen is recreated.
	 */
	private void setPurchaseItem(String layoutId, final String productKey)
	{
		ValvobexQuizStoreItem item = (ValvobexQuizStoreItem)findViewById(ValvobexResources.getResourceId(layoutId));
		final ValvobexSkuDetails productDetails = ValvobexStoreController.instance.getProductByKey(productKey);
		
		if(productDetails == null||!ValvobexStoreController.instance.isStoreReady()) 
		{
			ValvobexLogger.w("Don't have In-App Billing details yet for " + productKey + " or Store not ready !!");
			item.setVisibility(View.GONE);
		}
		else
		{
			item.setText(ValvobexStoreController.getProductTitle(productDetails));
			item.setPrice(productDetails.getPrice());
			item.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// The activity is passed both as the host for the purchase flow and as the
					// listener whose onBuyFinish will close it.
					ValvobexStoreController.instance.buyProduct(ValvobexQuizStoreActivity.this, productKey, ValvobexQuizStoreActivity.this);
					// The click event is logged after the purchase call returns, whatever the
					// purchase outcome.
					ValvobexEventLogger.instance.addEvent("quiz", "store-product-clicked", productKey);
				}
			});
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_quiz_store"));
		
		ValvobexEventLogger.instance.addFeatureViewedEvent("quiz-store");
		
		initTitleBar().setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_store")));

		// Each row's layout id is paired with one product key; a key the store does not know
		// simply leaves that row hidden.
		setPurchaseItem("id/valvobexQuizStoreItem1", "valvobex.coins.100");
		setPurchaseItem("id/valvobexQuizStoreItem2", "valvobex.coins.200");
		setPurchaseItem("id/valvobexQuizStoreItem3", "valvobex.coins.500");
		setPurchaseItem("id/valvobexQuizStoreItem4", "valvobex.coins.1000");
	}

	@Override
	public void onBuyFinish() 
	{
		// Closing returns to the caller; when that is the quiz intro, its onResume redraws the
		// coin count.
		finish();
	}
}
