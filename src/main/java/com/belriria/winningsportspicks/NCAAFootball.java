/*
 * Shows college football games as striped rows in three side-by-side columns: game and date, lines
 * with odds, and a pick. onCreate starts LoadNcaaOddsTask when a network is up, hides the odds
 * column, and attaches the toggle and back listeners. Each addPickRow call builds one row, and
 * gameCount, rowIndex and oddsTitleSet carry state from call to call. The side and total picked
 * depend only on the parity of the team-name lengths, whether the total has a decimal point, and
 * the parity of the date's tenth character. The lifecycle methods and the back press are passed on
 * to Valvobex and EasyTracker.
 */
package com.belriria.winningsportspicks;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.valvobex.Valvobex;

import java.util.Calendar;

public class NCAAFootball extends Activity{
	/**
	 * Created with this activity during field initialization; onCreate calls init() on it before
	 * any other method here uses it.
	 */
	Valvobex valvobex = new Valvobex( this );
	Context context;
	ToggleButton oddsToggle;
	Button backButton;
	/**
	 * Starting at 2 makes the first added row box_dark, the second box_light, and so on.
	 */
	int rowIndex = 2;  // for alternate color stripes
	/**
	 * Incremented only when a row is added without an exception; LoadNcaaOddsTask reads it.
	 */
	int gameCount = 0; // counts the added rows
	Calendar calendar = Calendar.getInstance();
	/**
	 * Nothing shown resets this flag, so it stays true for the life of the activity.
	 */
	boolean oddsTitleSet = false;
	// tests whether there is an internet connection
		private boolean isNetworkConnected() {
			// getActiveNetworkInfo returns null when there is no default network, which counts as
			// offline.
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni == null) {
				return false;
			} else
				return ni.isConnected();
		}

	//  creates row in table with add_rowPicks
	final boolean addPickRow(String date, String team1, String team2, String team1Odds, String team2Odds, String totalPoints, 
			String overOdds, String underOdds, String team2Line, String team1Line){
		// Returns true only when the whole row was built and added. Any exception returns false
		// without counting the row, such as a date shorter than ten characters, a non-digit tenth
		// character, or a null team, odds or line argument.
		try { 
			//  process the title strings
			TextView NcaafootballPicksTitle = (TextView)findViewById(R.id.textViewNcaafootballPicksTitle); 
			// The three column headings are rewritten on every call; only the odds heading is
			// guarded by oddsTitleSet.
			NcaafootballPicksTitle.setText("Winning Picks:");

			TextView NcaafootballOddsTitle = (TextView)findViewById(R.id.ncaafootballOddsTitle); 

			// prevents multiple resetting of the OddsTitle
			if(!oddsTitleSet){
				NcaafootballOddsTitle.setText("Spread, Totals:");
				oddsTitleSet = true;
			}

			TextView NcaafootballGameTitle = (TextView)findViewById(R.id.textViewNcaafootballGameTitle); 
			NcaafootballGameTitle.setText("   Game:");

			LinearLayout ll_gameDate=(LinearLayout)findViewById(R.id.linearLayoutNcaafootballResultsTeamsDate);
			LinearLayout ll_odds=(LinearLayout)findViewById(R.id.linearLayoutNcaafootballResultsOdds);
			LinearLayout ll_picks=(LinearLayout)findViewById(R.id.linearLayoutNcaafootballResultsPicks);
			TextView gameDate = new TextView(this);
			TextView odds = new TextView(this);
			TextView picks = new TextView(this);

			gameDate.setHorizontallyScrolling(true);
			odds.setHorizontallyScrolling(true);
			picks.setHorizontallyScrolling(true);
			
			// convert "even" odds -->  "+100"
			if(team1Odds.equalsIgnoreCase("even")){
				team1Odds = "+100";
			}
			if(team2Odds.equalsIgnoreCase("even")){
				team2Odds = "+100";
			}
			if(overOdds.equalsIgnoreCase("even")){
				overOdds = "+100";
			}
			if(underOdds.equalsIgnoreCase("even")){
				underOdds = "+100";
			}
			
			// The whole date is displayed, but only its tenth character affects which side and
			// total are picked.
			gameDate.setText("   "+date+"\n"+"   "+team1+" \n"+"   "+team2+" ");
			// prefix the opposite line with "+" when one line is negative
			if(team1Line.contains("-")){
				// Example: team1Line "-3.5" and team2Line "3.5" make team2Line "+3.5"; the next
				// check finds no minus in team2Line, so team1Line stays as it is.
				team2Line = "+"+team2Line;
			}
			if(team2Line.contains("-")){
				team1Line = "+"+team1Line;
			}
				
			odds.setText("\n"+"   "+team1Line+" ("+team1Odds+")"+"  Over "
						+totalPoints+" ("+overOdds+")" + " \n" 
						+"   "+team2Line+" ("+team2Odds+")"+"  Under "
						+totalPoints+" ("+underOdds+")"+" ");

			String pick;
			String over_under;
			
				// substring(9, 10) is the tenth character; a non-digit makes parseInt throw, and
				// the row is rejected. Example with an odd digit: team2 of length 6 and
				// totalPoints "47.5" make the first clause true, so the pick is team2 with its
				// line. A team1 of length 7 with a decimal total makes both over/under clauses
				// false, giving "Under 47.5".
				if(Integer.parseInt(date.substring(9, 10))%2 != 0){  //  odd tenth character of the date

					// The choice depends only on team name lengths, whether totalPoints contains
					// a decimal point, and the date digit. The else branch uses the same
					// conditions with the outcomes swapped.
					pick = (team2.length()%2 == 0 && totalPoints.contains(".")) ||
							(team1.length()%2 != 0 && !totalPoints.contains("."))	 ?	
							team2+" ("+team2Line+")" :
								team1+" ("+team1Line+")";
					
					over_under = (team1.length()%2 == 0 && totalPoints.contains(".")) ||
							(team2.length()%2 != 0 && !totalPoints.contains(".")) ?
							"Over "+totalPoints : "Under "+totalPoints;

				} else {    // even tenth character of the date
					// With the same lengths and total but an even digit, the pick becomes team1
					// and the total becomes "Over 47.5".
					pick = (team2.length()%2 == 0 && totalPoints.contains(".")) ||
							(team1.length()%2 != 0 && !totalPoints.contains("."))	?	
							team1+" ("+team1Line+")" :
								team2+" ("+team2Line+")";
					
					over_under = (team1.length()%2 == 0 && totalPoints.contains(".")) ||
							(team2.length()%2 != 0 && !totalPoints.contains(".")) ?
							"Under "+totalPoints : "Over "+totalPoints;
				}

				picks.setText("   \n"+"   Pick: "+pick+"  \n"+"   Totals: "+over_under);
				
			gameDate.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ));
			gameDate.setGravity(Gravity.LEFT);

			odds.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ));
			odds.setGravity(Gravity.LEFT);

			picks.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ));
			picks.setGravity(Gravity.LEFT);

			//  add color to stripes
			if(rowIndex%2 == 0){
				gameDate.setBackgroundResource(R.drawable.box_dark);
				odds.setBackgroundResource(R.drawable.box_dark);
				picks.setBackgroundResource(R.drawable.box_dark);
			}
			if(rowIndex%2 != 0){
				gameDate.setBackgroundResource(R.drawable.box_light);		
				odds.setBackgroundResource(R.drawable.box_light);
				picks.setBackgroundResource(R.drawable.box_light);
			}
			rowIndex++;

			// Each call appends one view to each of the three column layouts, which keeps the
			// columns aligned row for row.
			ll_gameDate.addView(gameDate);
			ll_odds.addView(odds);
			ll_picks.addView(picks);	
		} catch (Exception e) {
			return false;
		}
		gameCount++;
		return true;		
	}
	@Override
	public void onBackPressed(){
		// Valvobex gets the back press first; the activity closes only when Valvobex does not
		// consume it.
		if ( !valvobex.onBackPressed() )
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call, here or in addPickRow.
		setContentView(R.layout.activity_ncaafootball);
		valvobex.init();
		Valvobex.setGoogleAppPublicKey("YOUR_GOOGLE_APP_PUBLIC_KEY");
		this.context = this;
		EasyTracker.getInstance().activityStart(this);

		// Keeps the screen on for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// When offline, only a short toast is shown and no loading task is started.
		if (isNetworkConnected()) {
			LoadNcaaOddsTask loadOddspage = new LoadNcaaOddsTask(this);
			loadOddspage.execute();
		} else {
			Toast.makeText(context, "Error: No data loaded. Please check your internet connection and try again.",
					Toast.LENGTH_SHORT).show();
		}
		
		// The odds column starts hidden; the toggle listener is attached after this.
		LinearLayout ll_ncaaGameOdds=(LinearLayout)findViewById(R.id.linearLayoutNcaafootballResultsOdds);
		ll_ncaaGameOdds.setVisibility(View.GONE);
		
		backButton = (Button)findViewById(R.id.ncaafootballBack);
		
		oddsToggle = (ToggleButton)findViewById(R.id.ncaafootballToggleOdds);
		oddsToggle.setOnCheckedChangeListener(new NcaaOddsToggleListener(this));
		
		backButton.setOnClickListener(new NcaaBackClickListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the options menu has no entries.
		return true;
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();

	    // Valvobex and the tracker are started alongside the activity; onStop stops them in the
	    // same order.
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
