/*
 * Click handler that calls finish on the NCAAFootball activity it was given, closing that screen.
 */
package com.belriria.winningsportspicks;

import android.view.View;

class NcaaBackClickListener implements View.OnClickListener {
    final NCAAFootball activity;

    NcaaBackClickListener(NCAAFootball activity) {
        this.activity = activity;
    }

    public void onClick(View v){
        activity.finish();
    }
}
