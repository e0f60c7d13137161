/*
 * Shows soccer games with a generated moneyline pick among away, home and draw, in three columns
 * with alternating shading. onCreate sets the layout and initialises Valvobex and analytics. It
 * starts a SoccerOddsLoader only when a network is connected, hides the odds column, and wires the
 * back button and odds toggle. Each call to addSoccerPicks takes one game's team names and three
 * prices and picks by which price is negative, how long it is and the parity of its digits. It
 * appends one text view to each column, and rowCount, oddsTitleShown and resultCount carry over
 * from call to call.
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

public class Soccer extends Activity {

    /**
     * Assigned this activity in onCreate and used for the no-connection toast.
     */
    Context context;
    Valvobex valvobex = new Valvobex(this);
	/**
	 * Incremented only after a game is added without any exception.
	 */
	int resultCount=0;
    Button backButton;
    ToggleButton oddsToggle;
	/**
	 * Starting at 2 makes the first game dark and alternates from there, since an even count
	 * selects box_dark.
	 */
	int rowCount=2;
	Calendar calendar = Calendar.getInstance();
	/**
	 * Makes the odds title text be set only on the first game that reaches it.
	 */
	boolean oddsTitleShown=false;

	/**
	 * Returns true only when an active network exists and reports itself connected.
	 */
	private boolean isNetworkConnected() {
		  ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		  if (networkInfo != null && networkInfo.isConnected()) 
		      return true;
		      return false;
		}
	
	// add soccer picks //
	final boolean addSoccerPicks(String game,String awayTeam,String homeTeam,String awayOdds,String drawOdds,String homeOdds){
        try {
        	TextView textViewSoccerPicksTitle = (TextView) findViewById(R.id.textViewSoccerPicksTitle);
        	textViewSoccerPicksTitle.setText("Winning Picks:");
        	TextView textViewSoccerOddsTitle = (TextView) findViewById(R.id.soccerOddsTitle);
        	if (oddsTitleShown == false) {
        		textViewSoccerOddsTitle.setText("Moneyline:");
        		oddsTitleShown=true;
        	}
        	TextView textViewSoccerGameTitle = (TextView) findViewById(R.id.textViewSoccerGameTitle);
        	String newGameTitle = "   Game:";
        	textViewSoccerGameTitle.setText(newGameTitle);
        	
            LinearLayout teamsDateSoccerLinearLayout = (LinearLayout) findViewById(R.id.linearLayoutSoccerResultsTeamsDate);
            LinearLayout oddsSoccerLinearLayout = (LinearLayout) findViewById(R.id.linearLayoutSoccerResultsOdds);
            LinearLayout picksSoccerLinearLayout = (LinearLayout) findViewById(R.id.linearLayoutSoccerResultsPicks);
            TextView soccerGameDateAwayHomeView = new  TextView(this);
            TextView soccerGameOddsAwayHomeView = new  TextView(this);
            TextView soccerPicksView = new TextView(this);
            soccerGameDateAwayHomeView.setHorizontallyScrolling(true);
            soccerGameOddsAwayHomeView.setHorizontallyScrolling(true);
            soccerPicksView.setHorizontallyScrolling(true);
      	    // Rewritten so the sign and digit tests below find a sign, then digits.
      	    if(awayOdds.equalsIgnoreCase("even")) {
      	    	awayOdds = "+100";
            }

      	    if(drawOdds.equalsIgnoreCase("even")) {
      	    	drawOdds = "+100";
            }

      	    if(homeOdds.equalsIgnoreCase("even")) {
      	    	homeOdds = "+100";
            }

            // drop anything from the first parenthesis on //
            if(awayTeam.contains("(")) {
            	// Example: "Team (3)" becomes "Team " with the trailing space kept, and the
            	// trimmed names are what is shown and compared below.
            	awayTeam = awayTeam.substring(0, awayTeam.indexOf("("));
            }
            if(homeTeam.contains("(")) {
            	homeTeam = homeTeam.substring(0, homeTeam.indexOf("("));
            }

            soccerGameDateAwayHomeView.setText("   " + game + "\n   " + awayTeam + " \n   " + homeTeam + " ");
            // The odds text lists draw first, then away, then home.
            soccerGameOddsAwayHomeView.setText("   Draw (" + drawOdds + ")\n   Moneyline (" + awayOdds + ")\n   Moneyline (" + homeOdds + ")");

            // favoured outcome is the one with negative odds //
             String favorite = "";
             String favoriteOdds = "";
             String opponentOdds = "";
             int favoriteFound=0;
            
              // The tests run draw, away, home, so a later negative price overwrites an earlier
              // one: with away and home both negative, home is the favourite.
              if(drawOdds.substring(0, 1).equalsIgnoreCase("-")) {
            	  favoriteFound = 1;
            	  favorite = "Draw";
            	  favoriteOdds = drawOdds;
              }
              if(awayOdds.substring(0, 1).equalsIgnoreCase("-")) {
            	  favoriteFound = 1;
            	  opponentOdds = homeOdds;
            	  favoriteOdds = awayOdds;
            	  favorite = awayTeam;
              }
               
              if(homeOdds.substring(0, 1).equalsIgnoreCase("-")) {
            	  favoriteFound = 1;
            	  opponentOdds = awayOdds;
            	  favoriteOdds = homeOdds;
            	  favorite = homeTeam;
              }
              
            // a favourite with odds of five or more characters is picked outright //
            String outrightPick = "";
            boolean pickedOutright = false;
              // Example: -1200 has five characters and is picked outright, while -350 has four and
              // falls through to the tests below.
              if(favorite.equalsIgnoreCase("Draw") && drawOdds.length()>=5 ) {
            	  pickedOutright = true;
            	  outrightPick = favorite;
              }
              if(favorite.equalsIgnoreCase(awayTeam) && awayOdds.length()>=5 ) {
            	  pickedOutright = true;
            	  outrightPick = favorite;
              }
              if(favorite.equalsIgnoreCase(homeTeam) && homeOdds.length()>=5 ) {
            	  pickedOutright = true;
            	  outrightPick = favorite;
              }

              if(pickedOutright == true) {
            	  soccerPicksView.setText("   \n   Moneyline:\n   " + outrightPick);
              }
              else if(favoriteFound != 0 && (Integer.parseInt(favoriteOdds.substring(1, 2)) >= 3 || Integer.parseInt(opponentOdds.substring(1, 2)) >= 4)) {
            	  soccerPicksView.setText("   \n   Moneyline:\n   " + favorite);
              }
              else if(favoriteFound != 0) {
            	  if(Integer.parseInt(drawOdds.substring(1, 2)) % 2 == Integer.parseInt(awayOdds.substring(1, 2)) % 2) {
            		  soccerPicksView.setText("   \n   Moneyline:\n   " + favorite);
            	  }
            	  else if(Integer.parseInt(homeOdds.substring(2, 3)) % 2 == 0 && favorite.equalsIgnoreCase(homeTeam)) {
            		  soccerPicksView.setText("   \n   Moneyline:\n   " + awayTeam);
            	  }
            	  else if(Integer.parseInt(homeOdds.substring(1, 2)) % 2 == 0 && favorite.equalsIgnoreCase(awayTeam)) {
            		  soccerPicksView.setText("   \n   Moneyline:\n   " + homeTeam);
            	  }
            	  else {
            		  soccerPicksView.setText("   \n   Moneyline:\n   Draw");
            	  }
              }
              else if(Integer.parseInt(awayOdds.substring(1, 2)) % 2 != Integer.parseInt(homeOdds.substring(2, 3)) % 2
            		  && Integer.parseInt(awayOdds.substring(1, 2)) % 2 != Integer.parseInt(homeOdds.substring(1, 2)) % 2) {
            	  if(Integer.parseInt(drawOdds.substring(2, 3)) % 2 == 0) {
            		  soccerPicksView.setText("   \n   Moneyline:\n   Draw");
            	  }
            	  else {
            		  soccerPicksView.setText("   \n   Moneyline:\n   " + awayTeam);
            	  }
              }
              else {
            	  soccerPicksView.setText("   \n   Moneyline:\n   " + homeTeam);
              }

                // Every view fills the column width and wraps its height.
                soccerGameDateAwayHomeView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));       
                soccerGameDateAwayHomeView.setGravity(Gravity.LEFT);
                soccerGameOddsAwayHomeView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));       
                soccerGameOddsAwayHomeView.setGravity(Gravity.LEFT);
                soccerPicksView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                soccerPicksView.setGravity(Gravity.LEFT);
                // The two tests are exclusive, so each of the three views gets one shade, the same
                // for the whole game.
                if (rowCount % 2 == 0) {
                	soccerGameDateAwayHomeView.setBackgroundResource(R.drawable.box_dark);
                	soccerGameOddsAwayHomeView.setBackgroundResource(R.drawable.box_dark);
                	soccerPicksView.setBackgroundResource(R.drawable.box_dark);
                }
                if (rowCount % 2 != 0 ){
                	soccerGameDateAwayHomeView.setBackgroundResource(R.drawable.box_light);
                	soccerGameOddsAwayHomeView.setBackgroundResource(R.drawable.box_light);
                	soccerPicksView.setBackgroundResource(R.drawable.box_light);
                }  
                // Advanced once per game, so the next game gets the other shade.
                ++rowCount;

                            // Each column gets one view per game in the same order, so the nth
                            // view of every column belongs to the nth game added.
                            teamsDateSoccerLinearLayout.addView(soccerGameDateAwayHomeView); 
                oddsSoccerLinearLayout.addView(soccerGameOddsAwayHomeView);
               picksSoccerLinearLayout.addView(soccerPicksView);
                
        } // end try
        catch (Exception e) {
        	// Any failure, such as a non-digit or a too-short price, returns false before
        	// resultCount is incremented and before any view is appended.
        	return false;
        } // end catch
        ++resultCount;
        return true;
    } // end addSoccerPicks	

    /**
     * Valvobex gets Back first, and the activity only handles it when Valvobex returns false.
     */
    public void onBackPressed(){
		if (!valvobex.onBackPressed())
			super.onBackPressed();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below and in addSoccerPicks.
        setContentView(R.layout.activity_soccer);
        valvobex.init();
        Valvobex.setGoogleAppPublicKey("YOUR_GOOGLE_APP_PUBLIC_KEY");
		context=this;
	    EasyTracker.getInstance().activityStart(this);
		// Keeps the screen on while this activity's window is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Without a connection no loader runs and only a short toast appears, but Back and the
		// toggle are still wired.
		if (isNetworkConnected() == true) { 		
			new SoccerOddsLoader(this).execute();
		} // end if
		else {
			Toast.makeText(context, "Error: No data loaded. Please check your internet connection and try again.", Toast.LENGTH_SHORT).show();
		} // end else
		   // The odds column starts hidden, and the toggle's listener is given this activity.
		   LinearLayout oddsSoccerLinearLayout = (LinearLayout) findViewById(R.id.linearLayoutSoccerResultsOdds); 
		    oddsSoccerLinearLayout.setVisibility(View.GONE);
	    	backButton = (Button) findViewById(R.id.soccerBack);
	    	oddsToggle = (ToggleButton) findViewById(R.id.soccerToggleOdds);
	    	oddsToggle.setOnCheckedChangeListener(new SoccerOddsToggleListener(this));
	    	backButton.setOnClickListener(new SoccerCloseListener(this));
	} // end onCreate
 
    public void onStart(){
    	super.onStart();
    	valvobex.onStart();
	    EasyTracker.getInstance().activityStart(this);
    }
    
    /**
     * Forwards the stop to Valvobex and ends the analytics session for this activity.
     */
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
