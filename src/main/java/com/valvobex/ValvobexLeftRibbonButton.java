package com.valvobex;

import android.content.Context;
import android.util.AttributeSet;

/**
 * This class is responsible for drawing the left ribbon button.
 */
public class ValvobexLeftRibbonButton extends ValvobexActivationButton {

    /**
     * Only the layout differs from the base activation button.
     */
    public ValvobexLeftRibbonButton(Context context, AttributeSet attrs) {
        super(context, attrs, "layout/valvobex_ribbon_left_button");
    }
}
