/*
 * Activation button using the shared activation layout with the left dash shown and the right dash
 * hidden, the mirror of the left variant; the superclass inflates the named layout before these
 * lookups run.
 */
package com.valvobex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.valvobex.general.ValvobexResources;

public class ValvobexRightActivationButton extends ValvobexActivationButton {

    public ValvobexRightActivationButton(Context context, AttributeSet attrs) {
        super(context, attrs, "layout/valvobex_activation_button");

        View dash = findViewById(ValvobexResources.getResourceId("id/valvobexRightDash"));
        dash.setVisibility(View.GONE);
        dash = findViewById(ValvobexResources.getResourceId("id/valvobexLeftDash"));
        dash.setVisibility(View.VISIBLE);
    }
}
