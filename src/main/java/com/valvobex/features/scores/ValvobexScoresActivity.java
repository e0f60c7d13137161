/*
 * Shows a scores list with three interval tabs: today, this week and all time. onCreate reads the
 * level and type extras, logs which feature was viewed, registers as a controller observer and
 * binds the adapter. It then selects the today tab, which sends the first request. Each tab change
 * empties the list, shows progress and requests scores for that interval. Answers are applied on
 * the UI thread only when they match the latest requested interval. gotUserData re-requests the
 * interval last shown, and the observer is unregistered in onDestroy.
 */
package com.valvobex.features.scores;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

import java.util.List;

/**
 * Valvobex Scores activity 
 *
 */
@SuppressWarnings("unchecked")
public class ValvobexScoresActivity extends ValvobexFeatureActivity implements ValvobexControllerObserver {
	/**
	 * Interval whose scores are currently displayed; it changes only when an answer is accepted
	 * and is what gotUserData refreshes. It is 0 until the first accepted answer.
	 */
	protected int lastIntervalType;
	/**
	 * The interval of the latest request; an answer for any other interval is dropped.
	 */
	private int requestedIntervalType;
	private ListView listView;
	/**
	 * Passed unchanged with every scores request; getStringExtra gives null when the extra is
	 * absent.
	 */
	private String level;
	private View selectedTab;
	private View thisWeekButton;
	private View todayButton;
	private View allTimesButton;
	ValvobexScoresAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ValvobexResources.getResourceId("layout/valvobex_scores"));

        level = getIntent().getStringExtra("level");
        int type = getIntent().getIntExtra("type", 0);
		// Type 0, which is also the default when the extra is missing, means leaderboard; any
		// other value means high scores.
		if (type == 0) {
			initTitleBar("leaderboard", "Leaderboard");
			ValvobexEventLogger.instance.addFeatureViewedEvent("leaderboard");
		} else {
			initTitleBar("high-scores", "High Scores");
			ValvobexEventLogger.instance.addFeatureViewedEvent("highscores");
		}
		// Paired with unregisterObserver in onDestroy so the controller stops calling back after
		// the activity is gone.
		ValvobexController.registerObserver(this);
		
		ValvobexDisplayUtils.setProgressBar(this, true);
		
		todayButton = findViewById(ValvobexResources.getResourceId("id/valvobexButton1"));
		thisWeekButton = findViewById(ValvobexResources.getResourceId("id/valvobexButton2"));
		allTimesButton = findViewById(ValvobexResources.getResourceId("id/valvobexButton3"));
		
		todayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTab(v);
			}
		});
		thisWeekButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTab(v);
			}
		});
		allTimesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTab(v);
			}
		});
		
		listView = (ListView)findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		adapter = new ValvobexScoresAdapter(this);
		listView.setAdapter(adapter);

		// selectedTab is still null here, so this always goes through and sends the first request,
		// for interval 1.
		setTab(todayButton);
    }
    
    private void clearTabs() {
    	todayButton.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_title_bar_no_ribbon_bg"));
    	thisWeekButton.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_title_bar_no_ribbon_bg"));
    	allTimesButton.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_title_bar_no_ribbon_bg"));
    }
    
    final void setTab(View v) {
    	// Tapping the tab that is already selected sends no new request.
    	if (v == selectedTab) {
    		return;
    	}
    	clearTabs();
    	v.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_title_bar_no_ribbon_bg_pressed"));
		// Setting a background can apply the drawable's own padding to the view, so all three tabs
		// are reset to zero padding afterwards.
		todayButton.setPadding(0, 0, 0, 0);
    	thisWeekButton.setPadding(0, 0, 0, 0);
    	allTimesButton.setPadding(0, 0, 0, 0);
    	selectedTab = v;
    	// Interval types: 1 = today, 2 = this week, 3 = all time
    	if (v == thisWeekButton) {
    		getScores(2);
    	} else if (v == todayButton) {
    		getScores(1);
    	} else {
    		getScores(3);
    	}
    }
    
    final void getScores(final int intervalType) {
		ValvobexDisplayUtils.setProgressBar(this, true);
		// The list is emptied before the request so rows from the previous interval are not shown
		// while waiting.
		adapter.setScores(null, null);
		adapter.notifyDataSetChanged();
		requestedIntervalType = intervalType;
		
    	new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotScores(final List topScores, final List userArea) {
				// This callback may run off the UI thread, so the scores are set on it. A slower
				// earlier request that answers after a later one is dropped.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// For example, tapping this week (2) and then all time (3) sets
						// requestedIntervalType to 3. A later answer for 2 then returns here and
						// leaves the list empty and the progress bar showing until the answer for
						// 3 arrives.
						if (intervalType != requestedIntervalType) {
							return;
						}
						// The progress bar is hidden only for an accepted answer.
						lastIntervalType = intervalType;
						adapter.setScores(topScores, userArea);
						adapter.notifyDataSetChanged();
						ValvobexDisplayUtils.setProgressBar(ValvobexScoresActivity.this, false);
					}
				});
			}
		}).getScores(level, intervalType);
    }


	@Override
	public void gotUserData(boolean isNew) {
		// isNew is ignored; the refresh is posted to the UI thread because getScores updates the
		// adapter and the progress bar.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getScores(lastIntervalType); // Refresh
			}
		});
	}

	/**
	 * The remaining observer callbacks have no effect in this screen.
	 */
	@Override
	public void userCreated() {
	}

	@Override
	public void userScoreCoinsUpdated() {
	}

	@Override
	public void gotApplicationData() {
	}

	@Override
	public void closeButtonClicked() {
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	ValvobexController.unregisterObserver(this);
    }

}
