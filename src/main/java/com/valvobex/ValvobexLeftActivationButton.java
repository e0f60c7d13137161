package com.valvobex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.valvobex.general.ValvobexResources;

/**
 * This class is responsible for the display of the activation button of the left sliding menu
 */
public class ValvobexLeftActivationButton extends ValvobexActivationButton {

    /**
     * Uses the shared activation layout, changing only which dash is shown.
     */
    public ValvobexLeftActivationButton(Context context, AttributeSet attrs) {
        super(context, attrs, "layout/valvobex_activation_button");

        // The left button shows the right dash and hides the left one; the right button does the
        // reverse.
        View dash = findViewById(ValvobexResources.getResourceId("id/valvobexRightDash"));
        dash.setVisibility(View.VISIBLE);
        dash = findViewById(ValvobexResources.getResourceId("id/valvobexLeftDash"));
        dash.setVisibility(View.GONE);
    }
}
