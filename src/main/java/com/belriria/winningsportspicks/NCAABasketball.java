/*
 * Shows NCAA basketball games as rows spread across three column layouts: teams and date, odds,
 * and picks. onCreate loads the layout and starts Valvobex and the analytics tracker. When a
 * network connection is up, it also runs an NcaaBasketballTask built with this activity. Each
 * addGameRow call appends one game: it formats the lines, derives a pick from name lengths, one
 * date character and the spread, and attaches Valvobex like and comment buttons. addGameRow relies
 * on the context field set in onCreate, while rowCount and gameCount carry across calls to
 * alternate row shading and count added games.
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

public class NCAABasketball extends Activity {
	/**
	 * Valvobex is built at field initialisation with this activity. init() is called only after
	 * setContentView in onCreate.
	 */
	Valvobex valvobex = new Valvobex(this);
	Button backButton;
	ToggleButton oddsToggle;
	/**
	 * Assigned to this in onCreate; addGameRow builds its like and comment buttons with it, so
	 * rows can only be built after onCreate has run.
	 */
	Context context;
	
	/**
	 * Its parity picks each row's background, and it advances once per row that reaches the
	 * shading step in either layout; starting at 2, the first row is dark, the second light, and
	 * so on.
	 */
	int rowCount = 2;
	/**
	 * Advanced only when addGameRow reaches its end, so rows that fail are not counted.
	 */
	int gameCount = 0;
	Calendar calendar = Calendar.getInstance();
	
	/**
	 * Once true, later calls leave the odds title text as it is.
	 */
	boolean oddsTitleShown = false;
	
	/**
	 * True only when the system reports an active network that is connected; getActiveNetworkInfo
	 * returns null when there is no default network, which yields false instead of a
	 * NullPointerException.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Appends one game to the three columns and returns true, or returns false when anything
	 * inside the try throws. Examples are a null moneyline or spread, a dateTime shorter than ten
	 * characters, a non-digit at index 9, or, in the totals layout, a spread Double.parseDouble
	 * rejects. In both branches the addView calls onto the three column layouts come last, so such
	 * failures leave the columns unchanged.
	 */
	final boolean addGameRow(String dateTime, String homeTeam, String awayTeam, String strHomeTeamML, String strAwayTeamML, String strPointsOU, String strOverML, String strUnderML, String strAwayTeamSpread, String strHomeTeamSpread) {
		
		// The headers are set before the try, so they appear even when this row then fails.
		TextView oddsTitle = (TextView) findViewById(R.id.ncaabasketballOddsTitle);
		if (!oddsTitleShown) {
			oddsTitle.setText("Odds: ");
			oddsTitleShown = true;
		}
		((TextView) findViewById(R.id.textViewNcaabasketballGameTitle)).setText("   Game:");
		((TextView) findViewById(R.id.textViewNcaabasketballPicksTitle)).setText("Winning Picks:");
		
		LinearLayout ll_table_teams_date = (LinearLayout) findViewById(R.id.linearLayoutNcaabasketballResultsTeamsDate);
		LinearLayout ll_table_odds = (LinearLayout) findViewById(R.id.linearLayoutNcaabasketballResultsOdds);
		LinearLayout ll_table_picks = (LinearLayout) findViewById(R.id.linearLayoutNcaabasketballResultsPicks);
		
		// Three per-game strips: ll_row_comment ends up under the teams/date text,
		// ll_row_home_team_posts under the odds text and ll_row_away_team_posts under the picks
		// text.
		LinearLayout ll_row_comment = new LinearLayout( this );
	   	ll_row_comment.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    ll_row_comment.setOrientation( LinearLayout.HORIZONTAL );
	    ll_row_comment.setGravity(Gravity.CENTER);
	    ll_row_comment.setPadding(0,4,0,4);
		
	    LinearLayout ll_row_home_team_posts = new LinearLayout( this );
	    ll_row_home_team_posts.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    ll_row_home_team_posts.setOrientation( LinearLayout.HORIZONTAL );
	    ll_row_home_team_posts.setPadding(0,4,0,4);
		
	    LinearLayout ll_row_away_team_posts = new LinearLayout( this );
	    ll_row_away_team_posts.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    ll_row_away_team_posts.setOrientation( LinearLayout.HORIZONTAL );
	    ll_row_away_team_posts.setPadding(0,4,0,4);
	    
		// All four like buttons and the comment button are built for every game, but the
		// spread-only layout attaches only the two team likes and comment buttons.
		ValvobexLikeButton awayTeamLike = new ValvobexLikeButton(context,null);
		awayTeamLike.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
	    ValvobexLikeButton homeTeamLike = new ValvobexLikeButton(context,null);
	    homeTeamLike.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    
	    ValvobexLikeButton overLike = new ValvobexLikeButton(context,null);
	    overLike.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    
		ValvobexLikeButton underLike = new ValvobexLikeButton(context,null);
		underLike.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		ValvobexCommentButton comments = new ValvobexCommentButton(context,null);
		comments.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

	    TextView teamsDate = new TextView( this );
	    TextView odds = new TextView( this );
	    TextView picks = new TextView( this );

	    // Lines are not wrapped to the view width, so each team, odds or pick line stays on one
	    // line.
	    teamsDate.setHorizontallyScrolling(true);
	    odds.setHorizontallyScrolling(true);
	    picks.setHorizontallyScrolling(true);
	  try{
	    // Only a missing (null) over/under line selects the spread-only layout
	    boolean teamIsEmpty = false;
	    // The result is discarded; the call is there only to throw on null. Any non-null value,
	    // the empty string included, leaves the flag false.
	    try{
		    strPointsOU.equals("");
		} catch (Exception e){
		    teamIsEmpty = true;
		}
	    
	    // Spread-only layout: a moneyline of "even" in any case becomes "+100", and the odds text
	    // shows each spread with its moneyline, home first.
	    if (teamIsEmpty) {
	    	
	    	//SPREAD
	    	if(strHomeTeamML.equalsIgnoreCase("even")) {strHomeTeamML = "+100";}
	    	if (strAwayTeamML.equalsIgnoreCase("even"))  {strAwayTeamML = "+100";}
	    	teamsDate.setText( "   " + dateTime + "\n   " + homeTeam + " \n   " + awayTeam + " " );
	    	// At most one side gains a "+". A minus on the home spread marks the away spread,
	    	// checked first; then a minus on the possibly updated away spread marks the home one.
	    	// For example, home "-3.5" and away "3.5" give away "+3.5" with home unchanged, while
	    	// home "4" and away "-4" give home "+4".
	    	if (strHomeTeamSpread.contains("-")) {strAwayTeamSpread = "+" + strAwayTeamSpread;}
	    	if (strAwayTeamSpread.contains("-")) {strHomeTeamSpread = "+" + strHomeTeamSpread;}
	    	odds.setText("\n   " + strHomeTeamSpread + " (" + strHomeTeamML + ")" + "\n   " + strAwayTeamSpread + " (" + strAwayTeamML + ")");
	    	{
	    		String prediction;
	    		// The single character at index 9 of dateTime is read as a digit, and its parity
	    		// decides which side a true test below favours; a non-digit throws
	    		// NumberFormatException and the row fails.
	    		int day = Integer.parseInt(dateTime.substring(9, 10));
	    		
	    		// The test is true when the away name has odd length and its spread has no decimal
	    		// point, or when the away spread has one and the home name has even length. On an
	    		// odd digit, true picks the away side. For example, away "Duke", home "Kansas" and
	    		// away spread "+3.5" make it true through the dot and the six letters, giving
	    		// "Duke (+3.5)".
	    		if (day % 2 != 0) {
		    		if (awayTeam.length() % 2 != 0 && !strAwayTeamSpread.contains(".") || strAwayTeamSpread.contains(".") && homeTeam.length() % 2 == 0) {
		    			prediction = awayTeam + " (" + strAwayTeamSpread + ")";
		    		}
		    		else {
		    			prediction = homeTeam + " (" + strHomeTeamSpread + ")";
		    		}
	    		}
	    		else {
	    			// On an even digit the same test maps the other way: true picks the home side.
	    			if (awayTeam.length() % 2 != 0 && !strAwayTeamSpread.contains(".") || strAwayTeamSpread.contains(".") && homeTeam.length() % 2 == 0) {
		    			prediction = homeTeam + " (" + strHomeTeamSpread + ")";
		    		}
		    		else {
		    			prediction = awayTeam + " (" + strAwayTeamSpread + ")";
		    		}
	    		}
	    		picks.setText( "    \n     Pick: " + prediction + "    \n  ");
	    	}
	    	// In this layout each like id joins a team name straight to "ATS" and the first ten
	    	// characters of dateTime, while the label shows the spread instead. The same team with
	    	// the same ten characters gives the same id string.
	    	awayTeamLike.setLikeObject(valvobex, (homeTeam + "ATS (" +  dateTime.substring(0, 10) + ")"), ValvobexLikeButton.ValvobexLikeObjectType.OTHER, homeTeam + " " + strHomeTeamSpread + " (" +  dateTime.substring(0, 10) + ")");
	    	homeTeamLike.setLikeObject(valvobex, (awayTeam + "ATS (" +  dateTime.substring(0, 10) + ")"), ValvobexLikeButton.ValvobexLikeObjectType.OTHER, awayTeam + " " + strAwayTeamSpread + " (" +  dateTime.substring(0, 10) + ")");
	    	// A second comment button with the same object id goes into the odds-column strip, so
	    	// this layout shows a comment button under both the teams/date and odds texts.
	    	ValvobexCommentButton comments2 = new ValvobexCommentButton(context,null);
	    	comments2.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    	comments.setCommentObject(valvobex, awayTeam + " vs " + homeTeam + " (" +  dateTime.substring(0, 10) + ")", ValvobexCommentButton.ValvobexCommentObjectType.IMAGE, awayTeam + " vs " + homeTeam + " (" +  dateTime.substring(0, 10) + ")");
	    	comments2.setCommentObject(valvobex, awayTeam + " vs " + homeTeam + " (" +  dateTime.substring(0, 10) + ")", ValvobexCommentButton.ValvobexCommentObjectType.IMAGE, awayTeam + " vs " + homeTeam + " (" +  dateTime.substring(0, 10) + ")");
	    	
	    	ll_row_away_team_posts.setGravity(Gravity.CENTER);
			ll_row_home_team_posts.setGravity(Gravity.CENTER);	    	
		    teamsDate.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				      LayoutParams.WRAP_CONTENT));
	  		teamsDate.setGravity(Gravity.LEFT);
		    odds.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				      LayoutParams.WRAP_CONTENT));
	  		odds.setGravity(Gravity.LEFT);
		    picks.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				      LayoutParams.WRAP_CONTENT));
	  		picks.setGravity(Gravity.LEFT);
				
			// Even rowCount shades all six views of the row with box_dark and odd with box_light,
			// so adjacent games alternate.
			if (rowCount % 2 == 0) {
				teamsDate.setBackgroundResource(R.drawable.box_dark);
				odds.setBackgroundResource(R.drawable.box_dark);
				picks.setBackgroundResource(R.drawable.box_dark);
				ll_row_away_team_posts.setBackgroundResource(R.drawable.box_dark);
				ll_row_home_team_posts.setBackgroundResource(R.drawable.box_dark);
				ll_row_comment.setBackgroundResource(R.drawable.box_dark);
			}
			if (rowCount % 2 != 0) {
				teamsDate.setBackgroundResource(R.drawable.box_light);
				odds.setBackgroundResource(R.drawable.box_light);
				picks.setBackgroundResource(R.drawable.box_light);
				ll_row_away_team_posts.setBackgroundResource(R.drawable.box_light);
				ll_row_home_team_posts.setBackgroundResource(R.drawable.box_light);
				ll_row_comment.setBackgroundResource(R.drawable.box_light);
			}
			// Advancing here sets the shade for the next call.
			rowCount++;
			
	    	// The two spreads flank the pair of team like buttons in the picks-column strip;
	    	// single-line keeps them from wrapping beside the buttons.
	    	TextView homeEquals = new TextView(this);
	    	homeEquals.setText(strHomeTeamSpread + " ");
	    	
	    	TextView awayEquals = new TextView(this);
	    	awayEquals.setText(" " + strAwayTeamSpread);
	    	
	    	ll_row_away_team_posts.addView(homeEquals);
	    	ll_row_away_team_posts.addView(awayTeamLike);
	    	ll_row_away_team_posts.addView(homeTeamLike);
	    	ll_row_away_team_posts.addView(awayEquals);
	    	
	    	homeEquals.setSingleLine(true);
	    	awayEquals.setSingleLine(true);
	    	
	    	ll_row_comment.addView(comments);
	    	ll_row_home_team_posts.addView(comments2);
	    	
	    	ll_table_teams_date.addView( teamsDate );
	    	ll_table_teams_date.addView( ll_row_comment );
	    	ll_table_odds.addView( odds );
	    	ll_table_odds.addView( ll_row_home_team_posts );
	    	ll_table_picks.addView( picks );
	    	ll_table_picks.addView( ll_row_away_team_posts );
	    	
	    } else {
    		
    		// Totals layout: the over and under moneylines also turn "even" into "+100", and the
    		// odds text adds Over and Under with the same total on both lines.
    		if(strHomeTeamML.equalsIgnoreCase("even")) {strHomeTeamML = "+100";}
	    	if (strAwayTeamML.equalsIgnoreCase("even"))  {strAwayTeamML = "+100";}
	    	if (strOverML.equalsIgnoreCase("even"))  {strOverML = "+100";}
	    	if (strUnderML.equalsIgnoreCase("even"))  {strUnderML = "+100";}
	    	teamsDate.setText( "   " + dateTime + "\n   " + homeTeam + " \n   " + awayTeam + " " );
	    	// Same one-sided "+" rule as the spread-only layout.
	    	if (strHomeTeamSpread.contains("-")) {strAwayTeamSpread = "+" + strAwayTeamSpread;}
	    	if (strAwayTeamSpread.contains("-")) {strHomeTeamSpread = "+" + strHomeTeamSpread;}
	    	odds.setText("\n   " + strHomeTeamSpread + " (" + strHomeTeamML + ")" + "  Over " + strPointsOU + " (" + strOverML + ") " + "\n   " + strAwayTeamSpread + " (" + strAwayTeamML + ")" + "  Under " + strPointsOU + " (" + strUnderML + ") ");
	    	{
	    		String prediction;
	    		String totals;
	    		// Same digit rule as above. The pick uses the same side test, and the totals pick
	    		// tests the spread's size against 5 together with a name length.
	    		int day = Integer.parseInt(dateTime.substring(9, 10));
	    		
	    		if (day % 2 != 0) {
		    		if (awayTeam.length() % 2 != 0 && !strAwayTeamSpread.contains(".") || strAwayTeamSpread.contains(".") && homeTeam.length() % 2 == 0) {
		    			prediction = awayTeam + " (" + strAwayTeamSpread + ")";
		    		}
		    		else {
		    			prediction = homeTeam + " (" + strHomeTeamSpread + ")";
		    		}
		    		// The spread's size is compared, without the sign that the checks above may have
		    		// added. For example, "+3.5" gives 3.5, which is below 5. A value of exactly 5
		    		// matches neither comparison and falls to the else branch. A pick'em "0" gives 0.
		    		if ((Math.abs(Double.parseDouble(strAwayTeamSpread)) > 5 && homeTeam.length() % 2 == 0) || (Math.abs(Double.parseDouble(strAwayTeamSpread)) < 5 && awayTeam.length() % 2 == 0)) {
		    			// On an odd digit a true totals test picks Over. For example, away spread
		    			// "+7" with home "Kansas" passes through 7 > 5 and six letters.
		    			totals = "Over " + strPointsOU;
		    		}
		    		else {
		    			totals = "Under " + strPointsOU;
		    		}
	    		}
	    		else {
	    			if (awayTeam.length() % 2 != 0 && !strAwayTeamSpread.contains(".") || strAwayTeamSpread.contains(".") && homeTeam.length() % 2 == 0) {
		    			prediction = homeTeam + " (" + strHomeTeamSpread + ")";
		    		}
		    		else {
		    			prediction = awayTeam + " (" + strAwayTeamSpread + ")";
		    		}
	    			// On an even digit the totals test maps the other way: true picks Under.
	    			if ((Math.abs(Double.parseDouble(strAwayTeamSpread)) > 5 && homeTeam.length() % 2 == 0) || (Math.abs(Double.parseDouble(strAwayTeamSpread)) < 5 && awayTeam.length() % 2 == 0)) {
		    			totals = "Under " + strPointsOU;
		    		}
		    		else {
		    			totals = "Over " + strPointsOU;
		    		}
	    		}
	    		// The pick and the totals pick go on separate lines of the picks column.
	    		picks.setText( "   \n   Pick: " + prediction + "  \n" + "   Totals: " + totals);
	    	}
	    	
	    	// Here each team like id includes a space and the spread and equals its label. The
	    	// over and under ids join the away and home names with Over or Under and the total, so
	    	// the two totals buttons of a game get different ids.
	    	awayTeamLike.setLikeObject(valvobex, (homeTeam + " " + strHomeTeamSpread + " (" +  dateTime.substring(0, 10) + ")"), ValvobexLikeButton.ValvobexLikeObjectType.OTHER, homeTeam + " " + strHomeTeamSpread + " (" +  dateTime.substring(0, 10) + ")");
	    	homeTeamLike.setLikeObject(valvobex, (awayTeam + " " + strAwayTeamSpread + " (" +  dateTime.substring(0, 10) + ")"), ValvobexLikeButton.ValvobexLikeObjectType.OTHER, awayTeam + " " + strAwayTeamSpread + " (" +  dateTime.substring(0, 10) + ")");
	    	overLike.setLikeObject(valvobex, awayTeam + " " + homeTeam + " Over " + strPointsOU + " (" +  dateTime.substring(0, 10) + ")", ValvobexLikeButton.ValvobexLikeObjectType.OTHER, awayTeam + " " + homeTeam + " Over " + strPointsOU + " (" +  dateTime.substring(0, 10) + ")");
	    	underLike.setLikeObject(valvobex, awayTeam + " " + homeTeam + " Under " + strPointsOU + " (" +  dateTime.substring(0, 10) + ")", ValvobexLikeButton.ValvobexLikeObjectType.OTHER, awayTeam + " " + homeTeam  + " Under " + strPointsOU + " (" +  dateTime.substring(0, 10) + ")");
	    	comments.setCommentObject(valvobex, awayTeam + " vs " + homeTeam + " (" +  dateTime.substring(0, 10) + ")", ValvobexCommentButton.ValvobexCommentObjectType.IMAGE, awayTeam + " vs " + homeTeam + " (" +  dateTime.substring(0, 10) + ")");
	    	
			ll_row_away_team_posts.setGravity(Gravity.CENTER);
			ll_row_home_team_posts.setGravity(Gravity.CENTER);	    	
		    teamsDate.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				      LayoutParams.WRAP_CONTENT));
	  		teamsDate.setGravity(Gravity.LEFT);
		    odds.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				      LayoutParams.WRAP_CONTENT));
	  		odds.setGravity(Gravity.LEFT);
		    picks.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				      LayoutParams.WRAP_CONTENT));
	  		picks.setGravity(Gravity.LEFT);
		    
			if (rowCount % 2 == 0) {
				teamsDate.setBackgroundResource(R.drawable.box_dark);
				odds.setBackgroundResource(R.drawable.box_dark);
				picks.setBackgroundResource(R.drawable.box_dark);
				ll_row_away_team_posts.setBackgroundResource(R.drawable.box_dark);
				ll_row_home_team_posts.setBackgroundResource(R.drawable.box_dark);
				ll_row_comment.setBackgroundResource(R.drawable.box_dark);
			}
			if (rowCount % 2 != 0) {
				teamsDate.setBackgroundResource(R.drawable.box_light);
				odds.setBackgroundResource(R.drawable.box_light);
				picks.setBackgroundResource(R.drawable.box_light);
				ll_row_away_team_posts.setBackgroundResource(R.drawable.box_light);
				ll_row_home_team_posts.setBackgroundResource(R.drawable.box_light);
				ll_row_comment.setBackgroundResource(R.drawable.box_light);
			}
			rowCount++;
			
	    	TextView homeEquals = new TextView(this);
	    	homeEquals.setText(strHomeTeamSpread + " ");
	    	
	    	TextView awayEquals = new TextView(this);
	    	awayEquals.setText(" " + strAwayTeamSpread);
	    	
	    	ll_row_away_team_posts.addView(homeEquals);
	    	ll_row_away_team_posts.addView(awayTeamLike);
	    	ll_row_away_team_posts.addView(homeTeamLike);
	    	ll_row_away_team_posts.addView(awayEquals);
	    	
	    	homeEquals.setSingleLine(true);
	    	awayEquals.setSingleLine(true);
	    	
	    	// Over and Under labels flank the two totals like buttons in the odds-column strip.
	    	TextView overEquals = new TextView(this);
	    	overEquals.setText( "Over " );
	    	
	    	TextView underEquals = new TextView(this);
	    	underEquals.setText( " Under" );
	    	
	    	ll_row_home_team_posts.addView(overEquals);
	    	ll_row_home_team_posts.addView(overLike);
	    	ll_row_home_team_posts.addView(underLike);
	    	ll_row_home_team_posts.addView(underEquals);
	    	
	    	// Only one comment button in this layout, under the teams/date text.
	    	ll_row_comment.addView(comments);
	    	
	    	ll_table_teams_date.addView( teamsDate );
	    	ll_table_teams_date.addView( ll_row_comment );
	    	ll_table_odds.addView( odds );
	    	ll_table_odds.addView( ll_row_home_team_posts );
	    	ll_table_picks.addView( picks );
	    	ll_table_picks.addView( ll_row_away_team_posts );
    		
	    }
	  } catch (Exception e) {
			// Returning here skips the gameCount increment below.
			return false;
		}
	   gameCount++;
	   return true;
	}
	
	@Override
	public void onBackPressed() {
		// Valvobex gets the first chance at the back key. The activity closes only when Valvobex
		// does not consume it.
		if (valvobex.onBackPressed()) {
			
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must come before valvobex.init and every findViewById lookup, here and in
		// addGameRow.
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ncaabasketball);
        
        valvobex.init();
        
        Valvobex.setGoogleAppPublicKey("YOUR_GOOGLE_APP_PUBLIC_KEY");
        
    	// Assigned before the task starts, since addGameRow builds its buttons with this context.
    	context = this;
    	EasyTracker.getInstance().activityStart(this);

        // Keeps the screen on while this activity's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Without a connection only a short toast appears and no task is started, so no rows are
        // added.
        if (isNetworkAvailable()) {
        	NcaaBasketballTask ncaaBasketballTask =  new NcaaBasketballTask(this);
        	ncaaBasketballTask.execute();
        } else {
        	Toast.makeText(context, 
        			"Error: No data loaded. Please check your internet connection and try again.", 
        			Toast.LENGTH_SHORT).show();
        }
        ((LinearLayout) findViewById(R.id.linearLayoutNcaabasketballResultsOdds)).setVisibility(View.GONE);
        // The odds column has just been set GONE, so it starts hidden; the toggle and back button
        // get listeners that receive this activity.
        backButton = (Button) findViewById(R.id.ncaabasketballBack);
        oddsToggle = (ToggleButton) findViewById(R.id.ncaabasketballToggleOdds);
        oddsToggle.setOnCheckedChangeListener(new NcaaBasketballToggleListener(this));
        backButton.setOnClickListener(new NcaaBasketballFinishListener(this));
        
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returning true with nothing added lets an empty options menu be shown.
		return true;
	}

	@Override
	public void onStart() {
	   super.onStart();
	   // Valvobex and the tracker are started and stopped alongside the activity's visible
	   // lifecycle.
	   valvobex.onStart();
	   EasyTracker.getInstance().activityStart(this);
	}
	
    @Override
    public void onStop() {
       super.onStop();
       // Stops Valvobex and the tracker after super.onStop, mirroring onStart.
       valvobex.onStop();
       EasyTracker.getInstance().activityStop(this);
    }
}
