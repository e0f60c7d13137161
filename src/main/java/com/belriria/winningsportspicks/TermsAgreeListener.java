/*
 * On click, records agreement to the terms as termsAgreedTo = true in private shared preferences,
 * then finishes the TermsOfUse activity.
 */
package com.belriria.winningsportspicks;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

class TermsAgreeListener implements View.OnClickListener
{
  final TermsOfUse terms;

  TermsAgreeListener(TermsOfUse terms)
  {
    this.terms = terms;
  }

  @Override
  public void onClick(View v)
  {
    SharedPreferences mPrefs = terms.getSharedPreferences("MyPreferencesFile", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.putBoolean("termsAgreedTo", true);
    // commit writes synchronously, so the flag is stored before finish closes the activity.
    editor.commit();

    terms.finish();
  }
}
