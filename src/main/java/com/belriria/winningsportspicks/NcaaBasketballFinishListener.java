/*
 * Click handler that calls finish on the NCAABasketball activity it was given, closing that
 * screen.
 */
package com.belriria.winningsportspicks;

import android.view.View;

class NcaaBasketballFinishListener implements View.OnClickListener {
    final NCAABasketball activity;

    NcaaBasketballFinishListener(NCAABasketball activity) {
        this.activity = activity;
    }

    public void onClick(View v){
        activity.finish();
    }
}
