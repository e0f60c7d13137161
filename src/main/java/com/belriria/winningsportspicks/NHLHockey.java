/*
 * Shows NHL games with generated line and totals picks, alternating row shading, and like and
 * comment buttons attached through Valvobex. onCreate sets the layout and initialises Valvobex and
 * analytics. It starts an NhlHockeyOddsLoader only when a network is connected, hides the odds
 * column, and wires the back button and odds toggle. Each call to addNhlPicks takes one game's
 * text fields, builds that game's views and appends them to three columns declared in the layout.
 * rowCount, oddsTitleShown and resultCount carry over from call to call. addNhlPicks builds
 * buttons on context, which only onCreate sets, so it must run after onCreate.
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
import com.valvobex.ValvobexCommentButton.ValvobexCommentObjectType;
import com.valvobex.ValvobexLikeButton;
import com.valvobex.ValvobexLikeButton.ValvobexLikeObjectType;

import java.util.Calendar;

public class NHLHockey extends Activity {

    /**
     * Assigned this activity in onCreate and passed to every Valvobex button built in addNhlPicks;
     * it is null until onCreate runs.
     */
    Context context;
    /**
     * Initialised in onCreate; onStart, onStop and Back are forwarded to it, and every like and
     * comment button is bound to it.
     */
    Valvobex valvobex = new Valvobex(this);
	/**
	 * Drives row shading: starting at 2 makes the first game dark, the second light and so on,
	 * since an even count selects box_dark.
	 */
	int rowCount=2;
	Button backButton;
	ToggleButton oddsToggle;
	/**
	 * Incremented only after a game's views are built without any exception, so a failed game
	 * leaves it unchanged.
	 */
	int resultCount=0;
	Calendar calendar = Calendar.getInstance();
	/**
	 * Makes the odds title text be set once, on the first game that reaches it, not again on later
	 * calls.
	 */
	boolean oddsTitleShown=false;
	
    /**
     * Lets Valvobex consume Back first, for example to close its own panel, before the activity
     * finishes.
     */
    public void onBackPressed(){
		if (!valvobex.onBackPressed())
			super.onBackPressed();
	}
	
	// check for network connection //
	private boolean isNetworkConnected() {
		  // Returns true only when an active network exists and reports itself connected; a null
		  // NetworkInfo, as with no active network, gives false.
		  ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		  if (networkInfo != null && networkInfo.isConnected()) 
		      return true;
		      return false;
		}
	
	// add nhl picks //
	final boolean addNhlPicks(String game,String away,String home,String total,String over,String under,String homeMoneyline,String awayMoneyline){
        try {
        	// The headers are set before any parsing, so they change even when this game then
        	// fails.
        	TextView textViewNhlhockeyPicksTitle = (TextView) findViewById(R.id.textViewNhlhockeyPicksTitle);
        	textViewNhlhockeyPicksTitle.setText("Winning Picks:");
        	TextView textViewNhlhockeyOddsTitle = (TextView) findViewById(R.id.nhlhockeyOddsTitle);
        	if (oddsTitleShown == false) {
        		textViewNhlhockeyOddsTitle.setText("Spread, Totals:");
        		oddsTitleShown=true;
        	}
        	TextView textViewNhlhockeyGameTitle = (TextView) findViewById(R.id.textViewNhlhockeyGameTitle);
        	String newGameTitle = "   Game:";
        	textViewNhlhockeyGameTitle.setText(newGameTitle);
        	
        	String linePick = "";
        	String totalsPick = "";
              
                // Every game gets its own four like buttons and one comment button, all built on
                // context.
                ValvobexLikeButton awayTeamNhlhockeyLikeButton = new ValvobexLikeButton(context,null);
                awayTeamNhlhockeyLikeButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));  
                ValvobexLikeButton homeTeamNhlhockeyLikeButton = new ValvobexLikeButton(context,null);
                homeTeamNhlhockeyLikeButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));      
                ValvobexLikeButton overNhlhockeyLikeButton = new ValvobexLikeButton(context,null);
                overNhlhockeyLikeButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));                
                ValvobexLikeButton underNhlhockeyLikeButton = new ValvobexLikeButton(context,null);
                underNhlhockeyLikeButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));                  
                ValvobexCommentButton nhlhockeyCommentButton = new ValvobexCommentButton(context,null);
                nhlhockeyCommentButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                TextView nhlhockeyGameDateAwayHomeView = new  TextView(this);
                TextView nhlhockeyGameOddsAwayHomeView = new  TextView(this);
                TextView nhlhockeyPicksView = new TextView(this);
                // Long lines scroll sideways instead of wrapping.
                nhlhockeyGameDateAwayHomeView.setHorizontallyScrolling(true);
                nhlhockeyGameOddsAwayHomeView.setHorizontallyScrolling(true);
                nhlhockeyPicksView.setHorizontallyScrolling(true);

                
                // "even" is rewritten to "+100" (a moneyline to "100", signed below) before the
                // parity tests read its third character, which would otherwise be a letter and throw.
                if(over.equalsIgnoreCase("even")) {
        	            over = "+100";
                }
                if(under.equalsIgnoreCase("even")) {
        	            under = "+100";
                }
                if(awayMoneyline.equalsIgnoreCase("even")) {awayMoneyline = "100";}
                if(homeMoneyline.equalsIgnoreCase("even")) {homeMoneyline = "100";}
                nhlhockeyGameDateAwayHomeView.setText("   " + game  + "\n   "  + away  + " \n   " + home + " ");
                // An unsigned partner of a negative moneyline gets a leading plus. With away -150
                // and home 130, home becomes +130, so its third character, read below, is 3 rather
                // than 0.
                if(awayMoneyline.contains("-") == true && !homeMoneyline.contains("-")) {
                	homeMoneyline = "+" + homeMoneyline;
            }

            if(homeMoneyline.contains("-") == true && !awayMoneyline.contains("-")) {
            	awayMoneyline = "+" + awayMoneyline;
            }
                       
                 // Built after the sign fix-up, so the odds text shows the signed moneylines.
                 nhlhockeyGameOddsAwayHomeView.setText("\n    Moneyline (" + awayMoneyline + ")" +  "  Over " + total +" (" + over + ") \n" + "    Moneyline (" + homeMoneyline + ")" +   "  Under " + total + " (" + under + ") ");
          		
                // picks depend on the parity of the game's tenth character, name lengths and odds digits //
                if(Integer.parseInt(game.substring(9,10))%2!=0) {
            		if(home.length() % 2 == 0 && Integer.parseInt(awayMoneyline.substring(2,3))%2==0 || away.length() % 2 != 0 && Integer.parseInt(homeMoneyline.substring(2,3))%2==0) {
        	            linePick = away + " (" + awayMoneyline +")";
        		}
        		else {
        			linePick = home + " (" + homeMoneyline + ")";
        		}

        	    // Reads the third character of over and under. With away 6 letters, home 7 and
        	    // both prices -110, each digit read is 1, which is odd, so both halves fail and
        	    // Under is picked.
        	    if(away.length() % 2 == 0 && Integer.parseInt(over.substring(2,3))%2==0 || home.length() % 2 != 0 && Integer.parseInt(under.substring(2,3))%2==0) {
        		           totalsPick = "Over " + total;
        		}
        	    else {
        			totalsPick = "Under " + total;
        		} 
                }
                else {
                 		// With an even tenth character the same two tests run but their outcomes
                 		// swap: a true line test picks home, and a true totals test picks Under.
                 		if(home.length() % 2 == 0 && Integer.parseInt(awayMoneyline.substring(2,3))%2==0 || away.length() % 2 != 0 && Integer.parseInt(homeMoneyline.substring(2,3))%2==0) {
                			linePick = home + " (" + homeMoneyline + ")";
                		}
                		else {
                         	linePick = away + " (" + awayMoneyline +")";
                		}
                		
            	          if(away.length() % 2 == 0 && Integer.parseInt(over.substring(2,3))%2==0 || home.length() % 2 != 0 && Integer.parseInt(under.substring(2,3))%2==0) {
            		                 totalsPick = "Under " + total;
            		}
            	          else {
            			totalsPick = "Over " + total;
               	}
                }
                		 
        	    // Both picks go into one view for the picks column.
        	    nhlhockeyPicksView.setText("  \n   Line: " + linePick +  "  \n" + "   Totals: " + totalsPick);
                 
                // Every like key and title embeds the first ten characters of game, so this needs
                // game to be that long as well.
                awayTeamNhlhockeyLikeButton.setLikeObject(valvobex, away + "ATS " + "(" + game.substring(0, 10) + ")", ValvobexLikeObjectType.OTHER, away + " " + awayMoneyline +  " (" + game.substring(0, 10) + ")"); 
                homeTeamNhlhockeyLikeButton.setLikeObject(valvobex, home + " ATS " + "(" + game.substring(0, 10) + ")", ValvobexLikeObjectType.OTHER, home + " " + homeMoneyline +  " (" + game.substring(0, 10) + ")");
                overNhlhockeyLikeButton.setLikeObject(valvobex, home + " " + away + " Over (" + game.substring(0,10) +")", ValvobexLikeObjectType.OTHER, home + " " + away + " Over " + total +  " (" + game.substring(0, 10) + ")"); 
                underNhlhockeyLikeButton.setLikeObject(valvobex, home + " " + away + " Under (" + game.substring(0,10) +")", ValvobexLikeObjectType.OTHER, home + " " + away + " Under " + total + " (" + game.substring(0, 10) + ")");
                nhlhockeyCommentButton.setCommentObject(valvobex, home + " vs " + away + " (" + game.substring(0,10) +")", ValvobexCommentObjectType.IMAGE, home + " vs " + away + " (" + game.substring(0, 10) + ")");


                // These three columns come from activity_nhlhockey, so each call appends below the
                // views of earlier games.
                LinearLayout teamsDateNhlhockeyLinearLayout = (LinearLayout) findViewById(R.id.linearLayoutNhlhockeyResultsTeamsDate);
                LinearLayout oddsNhlhockeyLinearLayout = (LinearLayout) findViewById(R.id.linearLayoutNhlhockeyResultsOdds); 
                LinearLayout picksNhlhockeyLinearLayout = (LinearLayout) findViewById(R.id.linearLayoutNhlhockeyResultsPicks);  
                // Holds the comment button in its own centred row beneath the game text in the
                // teams column.
                LinearLayout buttonNhlhockeyLinearLayout = new LinearLayout(this);

                buttonNhlhockeyLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                buttonNhlhockeyLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                buttonNhlhockeyLinearLayout.setGravity(Gravity.CENTER);
                buttonNhlhockeyLinearLayout.setPadding(0, 4, 0, 4);
              
                LinearLayout awayHomeNhlhockeyLinearLayout = new LinearLayout(this);
                awayHomeNhlhockeyLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                awayHomeNhlhockeyLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                awayHomeNhlhockeyLinearLayout.setPadding(0, 4, 0, 4);

                LinearLayout overUnderNhlhockeyLinearLayout = new LinearLayout(this);
                overUnderNhlhockeyLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                overUnderNhlhockeyLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                overUnderNhlhockeyLinearLayout.setPadding(0, 4, 0, 4);

    	        nhlhockeyGameDateAwayHomeView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));       
                nhlhockeyGameDateAwayHomeView.setGravity(Gravity.LEFT);
                nhlhockeyGameOddsAwayHomeView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));       
                nhlhockeyGameOddsAwayHomeView.setGravity(Gravity.LEFT);
                
                        	    nhlhockeyPicksView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

                nhlhockeyPicksView.setGravity(Gravity.LEFT);

                // The two tests are exclusive, so each view gets exactly one background, and all
                // six views of a game share the same shade.
                if (rowCount % 2 == 0) {
                	nhlhockeyGameDateAwayHomeView.setBackgroundResource(R.drawable.box_dark);
                	nhlhockeyGameOddsAwayHomeView.setBackgroundResource(R.drawable.box_dark);
                	nhlhockeyPicksView.setBackgroundResource(R.drawable.box_dark);
                	awayHomeNhlhockeyLinearLayout.setBackgroundResource(R.drawable.box_dark);
                	overUnderNhlhockeyLinearLayout.setBackgroundResource(R.drawable.box_dark);
                	buttonNhlhockeyLinearLayout.setBackgroundResource(R.drawable.box_dark);
                }
                if (rowCount % 2 != 0 ){
                	nhlhockeyGameDateAwayHomeView.setBackgroundResource(R.drawable.box_light);
                	nhlhockeyGameOddsAwayHomeView.setBackgroundResource(R.drawable.box_light);
                	nhlhockeyPicksView.setBackgroundResource(R.drawable.box_light);
                	awayHomeNhlhockeyLinearLayout.setBackgroundResource(R.drawable.box_light);
                	overUnderNhlhockeyLinearLayout.setBackgroundResource(R.drawable.box_light);
                	buttonNhlhockeyLinearLayout.setBackgroundResource(R.drawable.box_light);
                } 
                // Advanced once per game, so the next game gets the other shade.
                ++rowCount;
                  
                awayHomeNhlhockeyLinearLayout.setGravity(Gravity.CENTER);
                overUnderNhlhockeyLinearLayout.setGravity(Gravity.CENTER);
                TextView awayNhlhockeyMoneyline = new TextView(this);
                awayNhlhockeyMoneyline.setText(awayMoneyline + " ");
                TextView overNhlhockeyTotalTitle = new TextView(this);
                overNhlhockeyTotalTitle.setText("Over "); 
                TextView homeNhlhockeyMoneyline = new TextView(this);
                homeNhlhockeyMoneyline.setText(" " + homeMoneyline);
                TextView underNhlhockeyTotalTitle = new TextView(this);
                underNhlhockeyTotalTitle.setText(" Under");      

                // The picks column gets one row of away moneyline, both team like buttons and home
                // moneyline. The odds column gets the Over and Under like buttons between their
                // labels.
                awayHomeNhlhockeyLinearLayout.addView(awayNhlhockeyMoneyline);
                awayHomeNhlhockeyLinearLayout.addView(awayTeamNhlhockeyLikeButton);  
                awayHomeNhlhockeyLinearLayout.addView(homeTeamNhlhockeyLikeButton);  
                awayHomeNhlhockeyLinearLayout.addView(homeNhlhockeyMoneyline);
                awayNhlhockeyMoneyline.setSingleLine(true);
                homeNhlhockeyMoneyline.setSingleLine(true);
                overUnderNhlhockeyLinearLayout.addView(overNhlhockeyTotalTitle);
                overUnderNhlhockeyLinearLayout.addView(overNhlhockeyLikeButton);  
                overUnderNhlhockeyLinearLayout.addView(underNhlhockeyLikeButton);
                overUnderNhlhockeyLinearLayout.addView(underNhlhockeyTotalTitle);
                buttonNhlhockeyLinearLayout.addView(nhlhockeyCommentButton);
                // Each column receives its text view first and then its button row, so every game
                // shows as a text block followed by its buttons.
                teamsDateNhlhockeyLinearLayout.addView(nhlhockeyGameDateAwayHomeView); 
                teamsDateNhlhockeyLinearLayout.addView(buttonNhlhockeyLinearLayout); 
                oddsNhlhockeyLinearLayout.addView(nhlhockeyGameOddsAwayHomeView);
                oddsNhlhockeyLinearLayout.addView(overUnderNhlhockeyLinearLayout);
                picksNhlhockeyLinearLayout.addView(nhlhockeyPicksView);
                picksNhlhockeyLinearLayout.addView(awayHomeNhlhockeyLinearLayout);
                
        } // end try
        catch (Exception e) {
        	return false;
        }
        ++resultCount;
        return true;
    } // end addNhlPicks	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below and in addNhlPicks.
        setContentView(R.layout.activity_nhlhockey);
        valvobex.init();
        Valvobex.setGoogleAppPublicKey("YOUR_GOOGLE_APP_PUBLIC_KEY");
		// Assigned before the loader is started.
		context=this;
	    EasyTracker.getInstance().activityStart(this);
		// Keeps the screen on while this activity's window is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Without a connection no loader runs and only a short toast appears, but the rest of
		// setup still runs, so Back and the toggle are wired either way.
		if (isNetworkConnected() == true) { 		
		   new NhlHockeyOddsLoader(this).execute();
		} // end if
		else {
			Toast.makeText(context, "Error: No data loaded. Please check your internet connection and try again.", Toast.LENGTH_SHORT).show();
		} // end else
		     // The odds column starts hidden, and the toggle's listener is given this activity.
		     LinearLayout oddsNhlhockeyLinearLayout = (LinearLayout) findViewById(R.id.linearLayoutNhlhockeyResultsOdds); 
		     oddsNhlhockeyLinearLayout.setVisibility(View.GONE);
			 backButton = (Button) findViewById(R.id.nhlhockeyBack);  
			 oddsToggle = (ToggleButton) findViewById(R.id.nhlhockeyToggleOdds);
			 oddsToggle.setOnCheckedChangeListener(new OddsToggleListener(this));
			 backButton.setOnClickListener(new FinishActivityListener(this));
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
