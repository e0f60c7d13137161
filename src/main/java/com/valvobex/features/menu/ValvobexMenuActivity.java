/*
 * Shows a menu screen by inflating its layout and placing one panel view, built with this activity
 * as its context, inside the layout's container.
 */
package com.valvobex.features.menu;

import android.os.Bundle;
import android.view.ViewGroup;

import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.panel.ValvobexPanel;

public class ValvobexMenuActivity extends ValvobexFeatureActivity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_menu"));			
		
		// The container lookup only works after setContentView has inflated the layout; the panel
		// is added as its last child.
		ViewGroup layout = (ViewGroup) findViewById(ValvobexResources.getResourceId("id/valvobexLayout"));
		ValvobexPanel panel = new ValvobexPanel(this, null, false, false);
		layout.addView(panel);
	}
}
