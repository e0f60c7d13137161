/*
 * Screen for proposing a new question with four answers for one quiz. onCreate reads the quiz id
 * from the launching intent and closes at once when the id is missing or 0. The done button
 * collects the five text fields and sends them through a protocol wrapper. When the wrapper
 * reports completion, a thank-you dialog is shown on the UI thread, and its OK button closes the
 * screen.
 */
package com.valvobex.features.quiz;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

public class ValvobexSuggestQuestionActivity extends ValvobexFeatureActivity 
{
	
	/**
	 * The quiz the question is for; 0 is treated as absent.
	 */
	int quizId;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_suggest_question"));
		
		// getInt falls back to 0 when the key is missing, so a missing id and an id of 0 both end
		// in finish.
		quizId = this.getIntent().getExtras().getInt("quizId", 0);
		if(quizId==0)
		{
			finish();
			return;
		}
		
		findViewById(ValvobexResources.getResourceId("id/valvobexDone")).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{	
				// The field texts are read at click time and sent as they are, empty answers
				// included.
				final String question = ((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexText1"))).getText().toString();
				final String answer1 = ((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexText2"))).getText().toString();
				final String answer2 = ((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexText3"))).getText().toString();
				final String answer3 = ((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexText4"))).getText().toString();
				final String answer4 = ((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexText5"))).getText().toString();

				ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener()
				{
					public void onDone()
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								// This is posted to the UI thread because it creates a dialog. It
								// passes null for one button label and gives the OK button a
								// listener that finishes the activity.
								ValvobexDisplayUtils.displayYesNoDialog(ValvobexSuggestQuestionActivity.this, ValvobexSuggestQuestionActivity.this.getString(ValvobexResources.getResourceId("string/valvobex_text_thank_you")), 
										ValvobexSuggestQuestionActivity.this.getString(ValvobexResources.getResourceId("string/valvobex_text_thank_you_for_sending_this_question")), null, ValvobexSuggestQuestionActivity.this.getString(ValvobexResources.getResourceId("string/valvobex_text_ok")), new DialogInterface.OnClickListener() 
								{									
									public void onClick(DialogInterface dialog, int which) 
									{
										finish();
									}
								});
							}
						});						
					}
				});
				wrapper.suggestQuizQuestion(quizId, question, answer1, answer2, answer3, answer4);
			}
		});

	}

}
