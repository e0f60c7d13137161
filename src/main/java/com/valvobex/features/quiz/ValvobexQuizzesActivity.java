/*
 * Shows a list of quizzes and lets the user play an unlocked one, or, for a locked one, unlock it
 * or all quizzes with coins, or open the coin store. onCreate wires the list view to an adapter
 * and asks a protocol wrapper for the quizzes. The callback stores the list and the all-quizzes
 * price, then refreshes the rows on the UI thread. Each unlock request has its own completion
 * callback, which clears lock flags in the shared list and notifies the adapter. The progress bar
 * is turned on around each request and off in its callback.
 */
package com.valvobex.features.quiz;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexQuiz;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

import java.util.Iterator;
import java.util.List;

/**
 * Lists the quizzes. An unlocked quiz can be played; a locked one can be unlocked with coins,
 * either alone or together with all other quizzes, or the user can go to the store to buy coins.
 */
public class ValvobexQuizzesActivity extends ValvobexFeatureActivity 
{
	
	/**
	 * The same list object is handed to the adapter in gotQuizzes, and it stays null until that
	 * callback runs. The unlock callbacks change its entries in place.
	 */
	protected List quizzes;
	/**
	 * The coin price for unlocking every quiz, taken from the quiz-list response. It stays 0 when
	 * the response gives none, and the dialog both shows it and compares it against the user's
	 * coins.
	 */
	protected int unlockAllQuizzesCoins;
	ValvobexQuizzesAdapter adapter;
	
	public ValvobexQuizzesActivity()
	{
		super();
		this.unlockAllQuizzesCoins=0;
	}
	
	/**
	 * notifyDataSetChanged must run on the UI thread, so this posts there and can be called from
	 * any thread. It also hides the progress bar shown while the list was loading.
	 */
	final void updateList()
	{
		runOnUiThread(new Runnable()
		{
			public void run() 
			{
				adapter.notifyDataSetChanged();
				ValvobexDisplayUtils.setProgressBar(ValvobexQuizzesActivity.this, false);
			}
		});
	}
	
	/**
	 * Show a dialog offering to unlock the given quiz or all quizzes with coins, or to buy more coins
	 */
	protected void displayUnlockDialog(final ValvobexQuiz quiz)
	{
		// A translucent dialog with no title; the dim settings below darken the activity behind it
		// by 60 percent.
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes(); 
		layoutParams.dimAmount=0.6f;
		dialog.getWindow().setAttributes(layoutParams);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setContentView(ValvobexResources.getResourceId("layout/valvobex_quizzes_unlock"));
		
		// set button for unlocking the quiz
		ValvobexPurchaseHintsButton button = (ValvobexPurchaseHintsButton)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizUnlock"));
		button.setText(this.getString(ValvobexResources.getResourceId("string/valvobex_text_this_quiz")));
		button.setPrice(String.format(getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_coins_cost")), quiz.coins));
		// The button is disabled only when a user is known and has fewer coins than the price: 40
		// coins against a 50-coin quiz disables it. With no user, the button stays enabled.
		if(ValvobexPreferences.instance.user!=null && ValvobexPreferences.instance.user.coins<quiz.coins)
			button.setEnabled(false);
		
		button.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// This sends the request and then shows the progress bar; unlockQuiz's onDone
				// hides the bar again and marks the quiz unlocked.
				unlockQuiz(quiz);
				ValvobexDisplayUtils.setProgressBar(ValvobexQuizzesActivity.this, true);
				dialog.dismiss();
			}
		});
		
		// set button for unlocking all quizzes
		ValvobexPurchaseHintsButton ub = (ValvobexPurchaseHintsButton)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizUnlockAll"));
		ub.setText(this.getString(ValvobexResources.getResourceId("string/valvobex_text_all_quizzes")));
		ub.setPrice(String.format(getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_coins_cost")), unlockAllQuizzesCoins));
		if(ValvobexPreferences.instance.user!=null && ValvobexPreferences.instance.user.coins<this.unlockAllQuizzesCoins)
			ub.setEnabled(false);
		ub.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{					
				unlockAllQuizzes();
				ValvobexDisplayUtils.setProgressBar(ValvobexQuizzesActivity.this, true);
				dialog.dismiss();
			}
		});
		
		// purchase coins button
		ValvobexPurchaseHintsButton pb = (ValvobexPurchaseHintsButton)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizStore"));
		pb.setText(this.getString(ValvobexResources.getResourceId("string/valvobex_text_purchase_coins")));
		pb.setPrice("");
		pb.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{					
				// The dialog is dismissed before the store opens so that it is not left showing
				// over the store screen.
				dialog.dismiss();
				
				// open the coin store
				Intent intent = new Intent(ValvobexQuizzesActivity.this, ValvobexQuizStoreActivity.class);
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});

		dialog.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_quizzes"));
		
    	initTitleBar().setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_choose_quiz")));

    	// initialize views and adapter
		ListView list = (ListView)findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		adapter = new ValvobexQuizzesAdapter(this);
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{

			public void onItemClick(AdapterView parent, View view, int position, long id) 
			{
				// The row position indexes the shared list directly, which is the same object the
				// adapter draws, so the tapped row and the quiz match.
				final ValvobexQuiz quiz = (ValvobexQuiz)quizzes.get(position);
				if(quiz.isLocked==false)
				{
					Intent quizIntent = new Intent(ValvobexQuizzesActivity.this, ValvobexQuizActivity.class);
					quizIntent.putExtra("quizId", quiz.id);
					ValvobexQuizzesActivity.this.startActivityForResult(quizIntent, VALVOBEX_GENERAL_REQUEST_CODE);
					return;
				}
				displayUnlockDialog(quiz);
			}
		});
		
		// fetch quiz list
		ValvobexDisplayUtils.setProgressBar(this, true);
		ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener()
		{
        	public void gotQuizzes(final List quizzes, Integer allQuizzesCoins)
        	{
        		// A null price leaves the previous value in place, which is 0 on the first load.
        		if(allQuizzesCoins!=null)
        			unlockAllQuizzesCoins=allQuizzesCoins;
        		
        		// The activity list and the adapter share the same list object, so unlocking
        		// entries in one shows in the other. The list view reads them on the UI thread, so
        		// they are set there.
        		runOnUiThread(new Runnable()
        		{
        			public void run() 
        			{
        				ValvobexQuizzesActivity.this.quizzes = quizzes;
        				adapter.setItems(quizzes);
        				// This already runs on the UI thread, so updateList's own runOnUiThread
        				// runs its body at once, redrawing the rows and hiding the progress bar.
        				updateList();
        			}
        		});
        	}
		});
		wrapper.getQuizzes();
	}

    /**
     * Unlock all quizzes for 'unlockAllQuizzesCoins' coins.
     */
    protected void unlockAllQuizzes()
    {
		// Lock flags are cleared only inside onDone, so the list changes only after the wrapper
		// reports completion.
		ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener()
		{
			public void onDone()
			{
				runOnUiThread(new Runnable()
				{
					public void run() 
					{
						ValvobexDisplayUtils.setProgressBar(ValvobexQuizzesActivity.this, false);
						// This changes the shared list in place; the adapter holds the same
						// object, so notifying it redraws every row as playable.
						for(Iterator it = quizzes.iterator(); it.hasNext();)
							((ValvobexQuiz)it.next()).isLocked = false;

						adapter.notifyDataSetChanged();
					}
				});
			}
		});

		// This sends the price stored from the quiz-list response, the same value shown on the
		// unlock-all button.
		wrapper.unlockAllQuizzes(unlockAllQuizzesCoins);
	}

    /**
     * Unlock a single quiz for 'quiz.coins' coins.
     */
	protected void unlockQuiz(final ValvobexQuiz quiz)
	{
		ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener()
		{
			public void onDone()
			{
				runOnUiThread(new Runnable()
				{
					public void run() 
					{
						ValvobexDisplayUtils.setProgressBar(ValvobexQuizzesActivity.this, false);
						// quiz is the object taken from the shared list, so flipping its flag
						// changes the row the adapter draws.
						quiz.isLocked = false;
						adapter.notifyDataSetChanged();
					}
				});
			}
		});

		// The request carries the quiz's own coin price together with its id.
		wrapper.unlockQuiz(quiz.coins, quiz.id);
	}
}
