/*
 * Quiz entry screen that shows the stored user's rounded score and coin count and links to the
 * coin store, the scores and the quiz list. It also toggles the quiz mute preference. The counts
 * are drawn in onCreate, redrawn in onResume after returning from other screens, and redrawn when
 * the controller reports a score or coin change. It registers as a controller observer in onCreate
 * and unregisters in onDestroy, so callbacks stop once the activity is gone. In debug mode it
 * warns when the store or two of the coin products are unavailable.
 */
package com.valvobex.features.quiz;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.controller.ValvobexStoreController;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.scores.ValvobexScoresActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

public class ValvobexQuizIntroActivity extends ValvobexFeatureActivity implements ValvobexControllerObserver
{
	final void setSoundsView()
	{
		// The icon reflects the mute flag as currently held in memory, so calling this after a
		// toggle redraws it.
		String resName = ValvobexPreferences.instance.userInfo.playQuizOnMute ? "drawable/valvobex_soundsoff" : "drawable/valvobex_soundson";
		ImageView image = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexSoundImage"));
		image.setImageResource(ValvobexResources.getResourceId(resName));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(ValvobexResources.getResourceId("layout/valvobex_quiz_intro"));
		
		initTitleBar().setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_play_quiz")));
		
		TextView text1 = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexText1"));
		// The score is rounded to a whole number for display, and the "" prefix keeps setText from
		// reading an int as a resource id.
		text1.setText("" + Math.round(ValvobexPreferences.instance.user.score));
		
		TextView text2 = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexText2"));
		text2.setText("" + ValvobexPreferences.instance.user.coins);
		
		TextView text4 = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexText4"));
		text4.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
	            Intent intent = new Intent(ValvobexQuizIntroActivity.this, ValvobexQuizStoreActivity.class);
	            startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
		
		TextView text5 = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexText5"));
		text5.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
	            Intent intent = new Intent(ValvobexQuizIntroActivity.this, ValvobexScoresActivity.class);
	            startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
		
		setSoundsView();
		
		LinearLayout soundsLayout = (LinearLayout)findViewById(ValvobexResources.getResourceId("id/valvobexText6"));
		soundsLayout.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The toggle is written to preferences before the icon is redrawn, so the saved
				// value and the icon stay in step.
				ValvobexPreferences.instance.userInfo.playQuizOnMute = !ValvobexPreferences.instance.userInfo.playQuizOnMute;
				ValvobexPreferences.instance.write();
				
				setSoundsView();
			}
		});
		
		View moreButton = findViewById(ValvobexResources.getResourceId("id/valvobexMore"));
		moreButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
	            Intent intent = new Intent(ValvobexQuizIntroActivity.this, ValvobexQuizzesActivity.class);
	            startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
		
		// Only in debug mode, and only the 100 and 500 coin products are checked, even though the
		// store screen offers four.
		if (ValvobexController.getDebugMode() == true &&
				(ValvobexStoreController.instance.isStoreReady() == false ||
				ValvobexStoreController.instance.getProductByKey("valvobex.coins.100") == null ||
				ValvobexStoreController.instance.getProductByKey("valvobex.coins.500") == null))
		{
			ValvobexDisplayUtils.displayYesNoDialog(this, 
					getString(ValvobexResources.getResourceId("string/valvobex_text_quizzes_not_ready_title")),
					getString(ValvobexResources.getResourceId("string/valvobex_text_quizzes_not_ready_message")),
					null,
					getString(ValvobexResources.getResourceId("string/valvobex_text_ok")), new DialogInterface.OnClickListener() 
					{
						// The OK button's listener does nothing beyond whatever the dialog itself
						// does on a click.
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
						}
					});
		}
		
		// Registered last, after every view the callbacks touch has been set up.
		ValvobexController.registerObserver(this);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		ValvobexController.unregisterObserver(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Redrawn on resume so purchases made in the store screen show up without waiting for a
		// callback.
		TextView text1 = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexText1"));
		text1.setText("" + Math.round(ValvobexPreferences.instance.user.score));
		
		TextView text2 = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexText2"));
		text2.setText("" + ValvobexPreferences.instance.user.coins);
	}

	@Override
	public void gotApplicationData() {
	}

	@Override
	public void gotUserData(boolean success) {
	}

	@Override
	public void userCreated() {
		
	}

	@Override
	public void userScoreCoinsUpdated() 
	{
		// The observer callback may arrive off the main thread, so the view updates are posted to
		// the UI thread.
		runOnUiThread(new Runnable() 
		{
           public void run() 
           {
           		TextView text1 = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexText1"));
           		text1.setText("" + Math.round(ValvobexPreferences.instance.user.score));
           		
           		TextView text2 = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexText2"));
           		text2.setText("" + ValvobexPreferences.instance.user.coins);
           }
		});
	}

	@Override
	public void closeButtonClicked() 
	{
	}
}
