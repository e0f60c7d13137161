/*
 * Hosts a ValvobexPanel inside the menu layout and listens to ValvobexController so it can close
 * itself when the loaded user turns out to be anonymous. The observer is registered in onCreate
 * and removed in onDestroy, and the other observer callbacks are left empty.
 */
package com.valvobex.features.profile;

import android.os.Bundle;
import android.view.ViewGroup;

import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.panel.ValvobexPanel;

public class ValvobexMyProfileActivity extends ValvobexFeatureActivity implements ValvobexControllerObserver {

	@Override
	public void closeButtonClicked() {
		
	}

	@Override
	public void gotApplicationData() {
		
	}

	@Override
	public void userCreated() {
		
	}

	@Override
	public void gotUserData(boolean validated) {
		// The null check skips the anonymous test when no user is stored yet.
		if (ValvobexPreferences.instance.user != null && ValvobexPreferences.instance.user.isAnonymous()) {
			finish();
		}
	}

	@Override
	public void userScoreCoinsUpdated() {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(ValvobexResources.getResourceId("layout/valvobex_menu"));
		((ViewGroup)findViewById(ValvobexResources.getResourceId("id/valvobexLayout")))
		.addView( new ValvobexPanel(this, null, false, true));
		
		ValvobexController.registerObserver(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ValvobexController.unregisterObserver(this);
	}
}
