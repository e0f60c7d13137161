/*
 * Click handler that calls finish on the NFLFootball activity it was given, closing that screen.
 */
package com.belriria.winningsportspicks;

import android.view.View;

class NflBackClickListener implements View.OnClickListener {
    final NFLFootball activity;

    NflBackClickListener(NFLFootball activity) {
        this.activity = activity;
    }

    public void onClick(View v){
        activity.finish();
    }
}
