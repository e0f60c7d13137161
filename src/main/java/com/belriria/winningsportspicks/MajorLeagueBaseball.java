/*
 * Builds an MLB picks screen. onCreate inflates the layout, starts Valvobex, and launches a
 * BaseballOddsLoader when a network is connected; otherwise it shows a toast. Each successful
 * addGameRow call appends one text view to each of three column layouts and bumps gameCount. The
 * picks come from parity tests on the game string, team-name lengths and single price digits, not
 * from the odds' values. rowCount and oddsTitleShown carry over between calls, so shading
 * alternates and the odds title is written once.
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

/**
 * Activity that shows MLB games as three parallel columns (date and teams, moneyline and totals,
 * picks); each game adds one view to each column through addGameRow.
 */
public class MajorLeagueBaseball extends Activity {

    Context context;
    /**
     * Built with this activity when the field initialises; onCreate calls init after
     * setContentView, and the lifecycle and back-key methods forward to it.
     */
    Valvobex valvobex = new Valvobex(this);
	/**
	 * Counts games whose rows were added; a game that throws inside addGameRow leaves it
	 * unchanged.
	 */
	int gameCount=0;
    Button backButton;
    ToggleButton oddsToggle;
	/**
	 * Starts at 2, so the first row gets the dark box; each added row flips the shading.
	 */
	int rowCount=2;
	/**
	 * Set on the first addGameRow call, so the odds title text is written only once.
	 */
	boolean oddsTitleShown=false;

	/**
	 * True only when an active network exists and reports itself connected; a null NetworkInfo
	 * gives false.
	 */
	private boolean isNetworkConnected() {
		  ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		  if (networkInfo != null && networkInfo.isConnected()) 
		      return true;
		      return false;
		}
	
	// add baseball picks //
	// The run line and its prices are read from the feed but not shown; the screen shows moneyline
	// and totals.
	final boolean addGameRow(String game,String away,String home,String total,String overPrice,String underPrice,
			String line,String awayTeamPrice,String homeTeamPrice,String awayMoneyline,String homeMoneyline){
        try {
        	// The game and picks titles are rewritten on every call; after the first row this
        	// changes nothing visible.
        	TextView textViewPicksTitle = (TextView) findViewById(R.id.textViewPicksTitle);
        	textViewPicksTitle.setText("Winning Picks:");
        	TextView textViewOddsTitle = (TextView) findViewById(R.id.majorLeagueBaseballOddsTitle);
        	if (oddsTitleShown == false) {
        		textViewOddsTitle.setText("Moneyline, Totals:");
        		oddsTitleShown=true;
        	}
        	TextView textViewGameTitle = (TextView) findViewById(R.id.textViewGameTitle);
        	String newGameTitle = "   Game:";
        	textViewGameTitle.setText(newGameTitle);

            LinearLayout teamsDateBaseballLinearLayout = (LinearLayout) findViewById(R.id.linearLayoutMajorLeagueBaseballResultsTeamsDate);
            LinearLayout oddsBaseballLinearLayout = (LinearLayout) findViewById(R.id.linearLayoutMajorLeagueBaseballResultsOdds);
            LinearLayout picksBaseballLinearLayout = (LinearLayout) findViewById(R.id.linearLayoutMajorLeagueBaseballResultsPicks);
            // Three new views per game, one per column; horizontal scrolling keeps each multi-line
            // cell from wrapping.
            TextView baseballGameDateAwayHomeView = new  TextView(this);
            TextView baseballGameOddsAwayHomeView = new  TextView(this);
            TextView baseballPicksView = new TextView(this);
            baseballGameDateAwayHomeView.setHorizontallyScrolling(true);
            baseballGameOddsAwayHomeView.setHorizontallyScrolling(true);
            baseballPicksView.setHorizontallyScrolling(true);

            // "even" is rewritten to "+100" (a moneyline to "100", signed below) before the
            // parity tests read its third character, which would otherwise be a letter and throw.
            if(overPrice.equalsIgnoreCase("even")) {overPrice = "+100";}
            if(underPrice.equalsIgnoreCase("even")) {underPrice = "+100";}
            if(awayMoneyline.equalsIgnoreCase("even")) {awayMoneyline = "100";}
            if(homeMoneyline.equalsIgnoreCase("even")) {homeMoneyline = "100";}

            baseballGameDateAwayHomeView.setText("   " + game + "\n   " + away + " \n   " + home + " ");
            // prefix the other moneyline with "+" when one is negative and the other has no sign yet
            if(awayMoneyline.contains("-") == true && !homeMoneyline.startsWith("+") && !homeMoneyline.contains("-")) {
            	homeMoneyline = "+" + homeMoneyline;
            }
            if(homeMoneyline.contains("-") == true && !awayMoneyline.startsWith("+") && !awayMoneyline.contains("-")) {
            	awayMoneyline = "+" + awayMoneyline;
            }

            // The same total appears on both lines, with the over price beside the away moneyline
            // and the under price beside the home one.
            baseballGameOddsAwayHomeView.setText("\n    Moneyline (" + awayMoneyline + ")" +  "  Over " + total +" (" + overPrice + ") \n" + "    Moneyline (" + homeMoneyline + ")" +   "  Under " + total + " (" + underPrice + ") ");

            String linePick = "";
            String totalsPick = "";

            // picks depend on the parity of the game's tenth character, name lengths and odds digits //
            if(Integer.parseInt(game.substring(9,10))%2!=0) {
            	// && binds tighter than ||. Away "Mets" (4) and home "Cubs" (4) with away
            	// moneyline "-150" read "5", which is odd, so the first clause fails; the second
            	// needs an odd away length and also fails, so the home team is picked. A moneyline
            	// under three characters, such as "95", throws whenever its clause is evaluated.
            	if(home.length() % 2 == 0 && Integer.parseInt(awayMoneyline.substring(2,3))%2==0 || away.length() % 2 != 0 && Integer.parseInt(homeMoneyline.substring(2,3))%2==0) {
            		linePick = away + " (" + awayMoneyline +")";
            	}
            	else {
            		linePick = home + " (" + homeMoneyline + ")";
            	}
            	// Same pattern on the prices: "-110" reads "1" (odd), and "+100" from an even
            	// price reads "0" (even).
            	if(away.length() % 2 == 0 && Integer.parseInt(overPrice.substring(2,3))%2==0 || home.length() % 2 != 0 && Integer.parseInt(underPrice.substring(2,3))%2==0) {
            		totalsPick = "Over " + total;
            	}
            	else {
            		totalsPick = "Under " + total;
            	}
            }
            else {
            	// Same condition as the odd branch, with the two outcomes swapped.
            	if(home.length() % 2 == 0 && Integer.parseInt(awayMoneyline.substring(2,3))%2==0 || away.length() % 2 != 0 && Integer.parseInt(homeMoneyline.substring(2,3))%2==0) {
            		linePick = home + " (" + homeMoneyline + ")";
            	}
            	else {
            		linePick = away + " (" + awayMoneyline +")";
            	}
            	if(away.length() % 2 == 0 && Integer.parseInt(overPrice.substring(2,3))%2==0 || home.length() % 2 != 0 && Integer.parseInt(underPrice.substring(2,3))%2==0) {
            		totalsPick = "Under " + total;
            	}
            	else {
            		totalsPick = "Over " + total;
            	}
            }

            baseballPicksView.setText("  \n   Line: " + linePick +  "  \n" + "   Totals: " + totalsPick);

                baseballGameDateAwayHomeView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));       
                baseballGameDateAwayHomeView.setGravity(Gravity.LEFT);
                baseballGameOddsAwayHomeView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));       
                baseballGameOddsAwayHomeView.setGravity(Gravity.LEFT);
                baseballPicksView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                baseballPicksView.setGravity(Gravity.LEFT);
                // Both checks read rowCount before its increment, so exactly one background is
                // applied to all three cells.
                if (rowCount % 2 == 0) {
                	baseballGameDateAwayHomeView.setBackgroundResource(R.drawable.box_dark);
                	baseballGameOddsAwayHomeView.setBackgroundResource(R.drawable.box_dark);
                	baseballPicksView.setBackgroundResource(R.drawable.box_dark);
                }
                if (rowCount % 2 != 0 ){
                	baseballGameDateAwayHomeView.setBackgroundResource(R.drawable.box_light);
                	baseballGameOddsAwayHomeView.setBackgroundResource(R.drawable.box_light);
                	baseballPicksView.setBackgroundResource(R.drawable.box_light);
                }  
                // Incremented before the views are attached; games that fail parsing never get
                // here because every parse comes earlier.
                ++rowCount;

                // Each column gets exactly one child per game, so the three layouts line up by
                // index.
                teamsDateBaseballLinearLayout.addView(baseballGameDateAwayHomeView); 
                oddsBaseballLinearLayout.addView(baseballGameOddsAwayHomeView);
                picksBaseballLinearLayout.addView(baseballPicksView);

        } // end try
        catch (Exception e) {
        	// Any failure, such as a date or price too short for a substring, skips this game
        	// without counting it.
        	return false;
        } // end catch
        // Reached only when the try block completed, so gameCount equals the number of rows added.
        ++gameCount;
        return true;
    } // end addGameRow

    /**
     * Valvobex gets the back key first; the activity finishes only if Valvobex returns false.
     */
    public void onBackPressed(){
		if (!valvobex.onBackPressed())
			super.onBackPressed();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_majorleaguebaseball);
        valvobex.init();
        Valvobex.setGoogleAppPublicKey("YOUR_GOOGLE_APP_PUBLIC_KEY");
		context=this;
		// Keeps the display on while this activity is in the foreground.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Without a connection no loader starts and the columns stay empty; the titles keep their
		// layout text because only addGameRow rewrites them.
		if (isNetworkConnected() == true) { 		
			new BaseballOddsLoader(this).execute();
		} // end if
		else {
			Toast.makeText(context, "Error: No data loaded. Please check your internet connection and try again.", Toast.LENGTH_SHORT).show();
		} // end else
		    // The odds column starts hidden whether or not data loads; BaseballOddsToggleListener
		    // and BaseballCloseListener each receive this activity.
		    LinearLayout oddsBaseballLinearLayout = (LinearLayout) findViewById(R.id.linearLayoutMajorLeagueBaseballResultsOdds); 
		    oddsBaseballLinearLayout.setVisibility(View.GONE);
	    	backButton = (Button) findViewById(R.id.majorLeagueBaseballBack);
	    	oddsToggle = (ToggleButton) findViewById(R.id.majorLeagueBaseballToggleOdds);
	    	oddsToggle.setOnCheckedChangeListener(new BaseballOddsToggleListener(this));
	    	backButton.setOnClickListener(new BaseballCloseListener(this));
	} // end onCreate
 
    /**
     * Forwards the visible lifecycle to Valvobex and starts analytics tracking for this activity;
     * onStop undoes both in the same order.
     */
    public void onStart(){
    	super.onStart();
    	valvobex.onStart();
	    EasyTracker.getInstance().activityStart(this);
    }
    
    public void onStop(){
    	super.onStop();
    	valvobex.onStop();
	    EasyTracker.getInstance().activityStop(this);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

} // end activity
