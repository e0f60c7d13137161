/*
 * Activation button that differs from its superclass only in inflating the right ribbon layout.
 */
package com.valvobex;

import android.content.Context;
import android.util.AttributeSet;

public class ValvobexRightRibbonButton extends ValvobexActivationButton {

    public ValvobexRightRibbonButton(Context context, AttributeSet attrs) {
        super(context, attrs, "layout/valvobex_ribbon_right_button");
    }
}
