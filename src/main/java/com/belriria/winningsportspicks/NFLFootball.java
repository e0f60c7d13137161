/*
 * Shows NFL games as striped rows in three columns and adds, under each game, Valvobex like
 * buttons for each side's spread and for the over and under, plus a comment button. addPickRow
 * skips dates containing "-08-" and shortens one long team name. It then formats lines and odds,
 * picks a side and a total from name-length parity, the total's decimal point and the date's tenth
 * character, and appends a text view and a button strip to each column. stripeIndex, rowCount and
 * oddsTitleSet persist across calls, and the buttons use the context field that onCreate assigns.
 * The lifecycle methods and the back press are passed to Valvobex and EasyTracker.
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
import com.valvobex.ValvobexCommentButton;
import com.valvobex.ValvobexLikeButton;

import java.util.Calendar;

/**
 * Activity that shows NFL games in three columns, with extra Valvobex like and comment buttons
 * under each game.
 */
public class NFLFootball extends Activity{
	/**
	 * Created with this activity during field initialization; onCreate calls init() on it before
	 * any other method here uses it.
	 */
	Valvobex valvobex = new Valvobex( this );
	Context context;
	ToggleButton oddsToggle;
	Button backButton;
	/**
	 * Counts only rows actually added; dates skipped by the "-08-" check and rows that throw leave
	 * it unchanged.
	 */
	int rowCount = 0;
	/**
	 * Starting at 2 makes the first added row dark, the second light, and so on.
	 */
	int stripeIndex = 2; // for alternate color stripes
	Calendar calendar = Calendar.getInstance();
	boolean oddsTitleSet = false;

	// tests whether there is an internet connection
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// offline.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		} else
			return ni.isConnected();
	}
	// creates row in table with add_rowPicks
	final boolean addPickRow(String date, String vTeam, String hTeam, String vOdds, String hOdds, String totalPoints, 
			String overOdds, String underOdds, String hLine, String vLine){
		// A date containing "-08-" adds no views and is not counted, but the method returns true.
		// In a "yyyy-MM-dd" form this is every August game.
		if(!date.contains("-08-")){  // skip dates containing "-08-"
			// Any exception returns false, such as a date shorter than ten characters (both
			// substring(0, 10) and substring(9, 10) need that length), a non-digit tenth
			// character, or a null team, odds or line argument.
			try { 
				// process the title strings

				TextView NflfootballPicksTitle = (TextView)findViewById(R.id.textViewNflfootballPicksTitle); 

				// The column headings are rewritten on every row; only the odds heading is guarded
				// by oddsTitleSet.
				NflfootballPicksTitle.setText("Winning Picks:");

				TextView NflfootballOddsTitle = (TextView)findViewById(R.id.nflfootballOddsTitle); 

				if(!oddsTitleSet){
					NflfootballOddsTitle.setText("Spread, Totals:");
					oddsTitleSet = true;
				}
				TextView NflfootballGameTitle = (TextView)findViewById(R.id.textViewNflfootballGameTitle); 
				NflfootballGameTitle.setText("   Game:");

				LinearLayout ll_gameDate=(LinearLayout)findViewById(R.id.linearLayoutNflfootballResultsTeamsDate);
				LinearLayout ll_odds=(LinearLayout)findViewById(R.id.linearLayoutNflfootballResultsOdds);
				LinearLayout ll_picks=(LinearLayout)findViewById(R.id.linearLayoutNflfootballResultsPicks);

				// A per-row horizontal strip holding the game's comment button; it is appended
				// under the date text in the first column.
				LinearLayout ll_myLayoutTeams = new LinearLayout(this);
				ll_myLayoutTeams.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ));
				ll_myLayoutTeams.setOrientation(LinearLayout.HORIZONTAL);
				
				ll_myLayoutTeams.setGravity(Gravity.CENTER);
				ll_myLayoutTeams.setPadding(0, 4, 0, 4);

				// Holds the two spread lines with the two team like buttons, and is appended to
				// the picks column.
				LinearLayout ll_myLayoutOdds = new LinearLayout(this);
				ll_myLayoutOdds.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ));
				ll_myLayoutOdds.setOrientation(LinearLayout.HORIZONTAL);
				ll_myLayoutOdds.setPadding(0, 4, 0, 4);

				// Holds the Over and Under labels with their like buttons, and is appended to the
				// odds column.
				LinearLayout ll_myLayoutPicks = new LinearLayout(this);
				ll_myLayoutPicks.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ));
				ll_myLayoutPicks.setOrientation(LinearLayout.HORIZONTAL);
				ll_myLayoutPicks.setPadding(0, 4, 0, 4);

				// Every button here is built with the context field, which is assigned in
				// onCreate.
				ValvobexLikeButton sButtonV = new ValvobexLikeButton(context,null);
				sButtonV.setLayoutParams(new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ));
				ValvobexLikeButton sButtonH = new ValvobexLikeButton(context,null);
				sButtonH.setLayoutParams(new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ));
				ValvobexLikeButton sButtonOver = new ValvobexLikeButton(context,null);
				sButtonOver.setLayoutParams(new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ));
				ValvobexLikeButton sButtonUnder = new ValvobexLikeButton(context,null);
				sButtonUnder.setLayoutParams(new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ));
				ValvobexCommentButton sButtonComment = new ValvobexCommentButton(context,null);
				sButtonComment.setLayoutParams(new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ));

				TextView gameDate = new TextView(this);
				TextView odds = new TextView(this);
				TextView picks = new TextView(this);

				gameDate.setHorizontallyScrolling(true);
				odds.setHorizontallyScrolling(true);
				picks.setHorizontallyScrolling(true);
		
							// convert "even" odds -->  "+100"
				if(vOdds.equalsIgnoreCase("even")){
					vOdds = "+100";
				}
				if(hOdds.equalsIgnoreCase("even")){
					hOdds = "+100";
				}
				if(overOdds.equalsIgnoreCase("even")){
					overOdds = "+100";
				}
				if(underOdds.equalsIgnoreCase("even")){
					underOdds = "+100";
				}
				
				// shorten the "Tampa Bay Buccaneers" team name
				if(vTeam.equalsIgnoreCase("Tampa Bay Buccaneers")){
					// The name is shortened before the pick is chosen, so the length parity uses
					// the short form, and the like and comment labels carry it too.
					vTeam = "Tampa Bay Bucs";
				}
				if(hTeam.equalsIgnoreCase("Tampa Bay Buccaneers")){
					hTeam = "Tampa Bay Bucs";
				}
				
				
				// prefix the opposite line with "+" when one line is negative
				if(vLine.contains("-")){
					// Example: vLine "-7" and hLine "7" make hLine "+7", which both the odds text
					// and hLineView then show.
					hLine = "+"+hLine;
				}
				if(hLine.contains("-")){
					vLine = "+"+vLine;
				}

				// The full date string is displayed; only its first ten characters go into the
				// Valvobex labels.
				gameDate.setText("   "+date+"\n"+"   "+vTeam+" \n"+"   "+hTeam+" ");
				odds.setText("\n"+"   "+vLine+" ("+vOdds+")"+"  Over "
							+totalPoints+" ("+overOdds+")" + " \n" 
							+"   "+hLine+" ("+hOdds+")"+"  Under "
							+totalPoints+" ("+underOdds+")"+" ");

				String pick;
				String over_under;

				// Example with an odd digit: an hTeam of length 10 and totalPoints "44.5" make the
				// first pick clause true, so the pick is hTeam with hLine. A vTeam of length 8
				// with a decimal total makes the first over/under clause true, giving "Over 44.5".
				if(Integer.parseInt(date.substring(9, 10))%2 != 0){  //  odd tenth character of the date
									
					pick = (hTeam.length()%2 == 0 && totalPoints.contains(".")) ||
							( vTeam.length()%2 != 0 && !totalPoints.contains("."))	 ?	
									hTeam+" ("+hLine+")" :
										vTeam+" ("+vLine+")";
									
					
					over_under = (vTeam.length()%2 == 0 && totalPoints.contains(".")) ||
							(hTeam.length()%2 != 0 && !totalPoints.contains(".")) ?
							"Over "+totalPoints : "Under "+totalPoints;
				} else {    // even tenth character of the date
					// The conditions are the same with the outcomes swapped: the values above with
					// an even digit give vTeam with vLine and "Under 44.5".
					pick = (hTeam.length()%2 == 0 && totalPoints.contains(".")) ||
							( vTeam.length()%2 != 0 && !totalPoints.contains("."))	?	
									vTeam+" ("+vLine+")" :
										hTeam+" ("+hLine+")";

					
					over_under = (vTeam.length()%2 == 0 && totalPoints.contains(".")) ||
							(hTeam.length()%2 != 0 && !totalPoints.contains(".")) ?
							"Under "+totalPoints : "Over "+totalPoints;

				}

				picks.setText("  \n"+"   Pick: "+pick+"  \n"+"   Totals: "+over_under);	
				
				// Valvobex Like
				sButtonV.setLikeObject(valvobex, vTeam+" ATS ("+date.substring(0, 10)+")", ValvobexLikeButton.ValvobexLikeObjectType.OTHER, vTeam+" "+vLine+" ("+date.substring(0, 10)+")");
				sButtonH.setLikeObject(valvobex, hTeam+" ATS ("+date.substring(0, 10)+")", ValvobexLikeButton.ValvobexLikeObjectType.OTHER, hTeam+" "+hLine+" ("+date.substring(0, 10)+")");
				// The Over and Under labels list hTeam before vTeam, the reverse of the displayed
				// row order.
				sButtonOver.setLikeObject(valvobex, hTeam+" "+vTeam+ " Over ("+date.substring(0, 10)+")", ValvobexLikeButton.ValvobexLikeObjectType.OTHER, hTeam+" "+vTeam+ " Over "+totalPoints+ " ("+date.substring(0, 10)+")");
				sButtonUnder.setLikeObject(valvobex, hTeam+" "+vTeam+" Under ("+date.substring(0, 10)+")", ValvobexLikeButton.ValvobexLikeObjectType.OTHER, hTeam+" "+vTeam+" Under "+totalPoints+" ("+date.substring(0, 10)+")");
				
				//  Valvobex Comment
				sButtonComment.setCommentObject(valvobex, hTeam+" vs "+vTeam+" ("+date.substring(0, 10)+")", ValvobexCommentButton.ValvobexCommentObjectType.IMAGE, hTeam+" vs "+vTeam+" ("+date.substring(0, 10)+")");
				
				gameDate.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ));
				gameDate.setGravity(Gravity.LEFT);

				odds.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ));
				odds.setGravity(Gravity.LEFT);

				picks.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ));
				picks.setGravity(Gravity.LEFT);

				//  add color to stripes by adding to stripe index
				if(stripeIndex%2 == 0){
					gameDate.setBackgroundResource(R.drawable.box_dark);
					odds.setBackgroundResource(R.drawable.box_dark);
					picks.setBackgroundResource(R.drawable.box_dark);
	
					ll_myLayoutOdds.setBackgroundResource(R.drawable.box_dark);
					ll_myLayoutPicks.setBackgroundResource(R.drawable.box_dark);
					ll_myLayoutTeams.setBackgroundResource(R.drawable.box_dark);
				}
				if(stripeIndex%2 != 0){
					gameDate.setBackgroundResource(R.drawable.box_light);		
					odds.setBackgroundResource(R.drawable.box_light);
					picks.setBackgroundResource(R.drawable.box_light);
					
					ll_myLayoutOdds.setBackgroundResource(R.drawable.box_light);
					ll_myLayoutPicks.setBackgroundResource(R.drawable.box_light);
					ll_myLayoutTeams.setBackgroundResource(R.drawable.box_light);
				}


				// Only the stripe counter is advanced here; rowCount is advanced after the try,
				// only for rows that were added.
				stripeIndex++;
				// The odds and picks strips are centred here; the teams strip was centred when it
				// was built.
				ll_myLayoutOdds.setGravity(Gravity.CENTER);
				ll_myLayoutPicks.setGravity(Gravity.CENTER);			

				// vLineView shows vLine and hLineView shows hLine; this keeps
				// the same order as the odds text above.
				TextView vLineView = new TextView(this);  // spread lines
				vLineView.setText(vLine+" ");
				TextView hLineView = new TextView(this);
				hLineView.setText(" "+hLine);

				ll_myLayoutOdds.addView(vLineView);
				ll_myLayoutOdds.addView(sButtonV);
				ll_myLayoutOdds.addView(sButtonH);
				ll_myLayoutOdds.addView(hLineView);

				vLineView.setSingleLine(true); //  forces horizontal display
				hLineView.setSingleLine(true);
			
				TextView overView = new TextView(this);  // pick over/under points
				overView.setText("Over ");
				TextView underView = new TextView(this);
				underView.setText(" Under");

				// The strip order is Over label, Over button, Under button, Under label, matching
				// the spread strip's visitor-then-home order.
				ll_myLayoutPicks.addView(overView);
				ll_myLayoutPicks.addView(sButtonOver);
				ll_myLayoutPicks.addView(sButtonUnder);
				ll_myLayoutPicks.addView(underView);
				
				// add comment button to teams display
				ll_myLayoutTeams.addView(sButtonComment);

				// add the row views to the result columns
				ll_gameDate.addView(gameDate);
				// Each column gets two children per row, a text view and then a strip, which keeps
				// the three columns in step.
				ll_gameDate.addView(ll_myLayoutTeams);
				
				ll_odds.addView(odds);
				ll_odds.addView(ll_myLayoutPicks);
				
				ll_picks.addView(picks);
				ll_picks.addView(ll_myLayoutOdds);	
				
			} catch (Exception e) {
				return false;
			}
			// Reached only when the date passed the "-08-" check and no exception was thrown.
			rowCount++;
		}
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
		setContentView(R.layout.activity_nflfootball);
		
		valvobex.init();
		Valvobex.setGoogleAppPublicKey("YOUR_GOOGLE_APP_PUBLIC_KEY");
	
		this.context = this;
		EasyTracker.getInstance().activityStart(this);

		// Keeps the screen on for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// When offline, only a short toast is shown and no loading task is started.
		if (isNetworkConnected()) {
			LoadNflOddsTask loadOddspage = new LoadNflOddsTask(this);
			loadOddspage.execute();
		} else {
			Toast.makeText(context, "Error: No data loaded. Please check your internet connection and try again.",
					Toast.LENGTH_SHORT).show();
		}
		
		// Hiding the odds column also hides the Over/Under button strips that addPickRow puts in
		// it.
		LinearLayout ll_nflGameOdds=(LinearLayout)findViewById(R.id.linearLayoutNflfootballResultsOdds);
		ll_nflGameOdds.setVisibility(View.GONE);
		
		backButton = (Button)findViewById(R.id.nflfootballBack);
		
		oddsToggle = (ToggleButton)findViewById(R.id.nflfootballToggleOdds);
		oddsToggle.setOnCheckedChangeListener(new NflOddsToggleListener(this));
		
		backButton.setOnClickListener(new NflBackClickListener(this));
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
