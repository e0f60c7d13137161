package com.belriria.winningsportspicks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.valvobex.Valvobex;

/**
 * Launcher activity: one button per sport screen and the FAQ. The sidebar's custom items reach
 * openTermsOfUse, showThankYouDialog and openMarketPage through MainMenuEventHandler.
 */
public class MainMenu extends Activity implements View.OnClickListener {
	/**
	 * Built with the activity before onCreate runs. It is initialised in onCreate after
	 * setContentView.
	 */
	Valvobex valvobex = new Valvobex( this );
	/**
	 * Assigned in onCreate. showThankYouDialog builds its dialog from it, so that method must run
	 * after onCreate.
	 */
	Context context;

	// opens the terms of use screen
	final void openTermsOfUse() {
		startActivity(new Intent(this, TermsOfUse.class));
	}

	// shows the thank you dialog with its donate and close buttons
	final void showThankYouDialog() {
		Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog_thankyou);
		dialog.setTitle("Thank You!");

		TextView thankYouText = (TextView) dialog.findViewById(R.id.thankYouText);
		thankYouText.setText(Html.fromHtml(getResources().getString(R.string.thankYou)));
		thankYouText.setTextColor(Color.parseColor("#000000"));

		Button donateButton = (Button) dialog.findViewById(R.id.buttonDonate);
		donateButton.setOnClickListener(new DonateClickListener(this, dialog));
		Button closeButton = (Button) dialog.findViewById(R.id.buttonCloseThankYou);
		closeButton.setOnClickListener(new MainMenuDismissListener(this, dialog));
		dialog.show();
	}

	// opens the store page of this app
	final void openMarketPage() {
		// startActivity throws ActivityNotFoundException when no installed app handles market:
		// URIs.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
		startActivity(intent);
	}

	// starts the screen of the clicked menu button
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.buttonNflFootball) {
			startActivity(new Intent(this, NFLFootball.class));
		} else if (id == R.id.buttonNcaaFootball) {
			startActivity(new Intent(this, NCAAFootball.class));
		} else if (id == R.id.buttonNcaaBasketball) {
			startActivity(new Intent(this, NCAABasketball.class));
		} else if (id == R.id.buttonNbaBasketball) {
			startActivity(new Intent(this, NBABasketball.class));
		} else if (id == R.id.buttonMajorLeagueBaseball) {
			startActivity(new Intent(this, MajorLeagueBaseball.class));
		} else if (id == R.id.buttonNhlHockey) {
			startActivity(new Intent(this, NHLHockey.class));
		} else if (id == R.id.buttonSoccer) {
			startActivity(new Intent(this, Soccer.class));
		} else if (id == R.id.buttonFaq) {
			startActivity(new Intent(this, FAQ.class));
		}
	}

	@Override
	public void onBackPressed(){
		// Valvobex gets the back key first, and the activity closes only when Valvobex does not
		// consume it.
		if ( !valvobex.onBackPressed() )
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);

		// the handler must be set before init so that the sidebar's custom items reach it
		valvobex.setEventHandler(new MainMenuEventHandler(this));
		valvobex.init();
		Valvobex.setGoogleAppPublicKey("YOUR_GOOGLE_APP_PUBLIC_KEY");

		this.context = this;

		int[] buttonIds = { R.id.buttonNflFootball, R.id.buttonNcaaFootball, R.id.buttonNcaaBasketball,
				R.id.buttonNbaBasketball, R.id.buttonMajorLeagueBaseball, R.id.buttonNhlHockey,
				R.id.buttonSoccer, R.id.buttonFaq };
		// Every id listed must exist in activity_main_menu, or the cast-and-call throws in
		// onCreate.
		for (int buttonId : buttonIds) {
			((Button) findViewById(buttonId)).setOnClickListener(this);
		}

		// the terms are shown until the user agrees to them (TermsAgreeListener stores the flag)
		SharedPreferences mPrefs = getSharedPreferences("MyPreferencesFile", Context.MODE_PRIVATE);
		// The file name and key must match what TermsAgreeListener writes. With no stored flag,
		// the default false shows the terms.
		if (!mPrefs.getBoolean("termsAgreedTo", false)) {
			openTermsOfUse();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything gives an empty options menu.
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		valvobex.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		valvobex.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
